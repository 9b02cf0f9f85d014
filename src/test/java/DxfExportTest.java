/*
 * Tests the sketch's DXF export: holding 'w' and clicking the panel button each write output files
 * into the sketch folder, and each file is parsed and checked. Every test drives a running sketch
 * through SketchDriver. newExports keeps a list of the output files it has already seen, so each
 * call returns only the files written since the previous call, and stop() deletes them after the
 * test. Calling newExports before acting sets the baseline, so files left by earlier runs are not
 * counted.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DxfExportTest {

    SketchDriver d = new SketchDriver();
    List<File> made = new ArrayList<File>();

    @After
    public void stop(){
        d.stop();
        for (File f : made) f.delete();
    }

    List<File> newExports(){
        List<File> found = new ArrayList<File>();
        File[] all = new File(d.sketch.sketchPath).listFiles((dir, name) -> name.matches("output\\d+\\.dxf"));
        for (File f : all) if (!made.contains(f)) found.add(f);
        made.addAll(found);
        return found;
    }

    /** Checks the file is a DXF of finite LINE and 3DFACE entities and returns its LINE count. */
    static int lines(File f) throws Exception {
        List<String> dxf = Files.readAllLines(f.toPath());
        assertEquals(Arrays.asList("0", "SECTION", "2", "ENTITIES"), dxf.subList(0, 4));
        assertEquals(Arrays.asList("0", "ENDSEC", "0", "EOF"), dxf.subList(dxf.size() - 4, dxf.size()));
        int count = 0;
        // Lines come in pairs of a group code and a value. The loop skips the four header and four
        // trailer lines. Code 0 starts an entity, and codes 10 and above carry coordinates. Code 8
        // falls below 10, so its value is not parsed as a number.
        for (int i = 4; i < dxf.size() - 4; i += 2){
            int code = Integer.parseInt(dxf.get(i).trim());
            String value = dxf.get(i + 1);
            if (code == 0){
                assertTrue(value, value.equals("LINE") || value.equals("3DFACE"));
                if (value.equals("LINE")) count++;
            }
            else if (code >= 10) assertTrue(value, Float.isFinite(Float.parseFloat(value)));
        }
        return count;
    }

    @Test
    public void wAndTheButtonEachWriteTheNextFrame() throws Exception {
        newExports();
        d.tilt();
        d.pick(d.grid(-6, 0));
        d.pick(d.grid(6, 0));
        d.frames(10);
        d.hold('w', 2);
        d.frames(2);
        List<File> written = newExports();
        assertFalse(written.isEmpty());
        // Holding 'w' for two frames may export more than one frame, so the test only needs at
        // least one file, each with at least 81 LINE entities.
        for (File f : written) assertTrue(lines(f) >= 42 + 39);
        assertEquals(1, d.sketch.dxfMode);

        // The click waits two frames after the release, so the file is finished before newExports
        // reads it. One click must yield exactly one file.
        d.click(640, 45);
        written = newExports();
        assertEquals(1, written.size());
        assertTrue(lines(written.get(0)) >= 42 + 39);
        assertEquals(1, d.sketch.dxfMode);
        // frames() fails on any exception in the sketch, so these frames check that drawing goes
        // on after an export.
        d.frames(5);
    }
}
