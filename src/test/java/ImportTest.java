/*
 * Tests OBJ import. Holding 'y' builds a spring mesh from the OBJ grid, holding 'o' turns OBJ
 * vertices into particles, and the panel button imports a hand-written file from a temporary
 * folder. The 21 x 21 fixed grid fills particle slots 0 to 440, so imported particles start at
 * index 441. The system field is read from the driver's sketch once, and the tests then watch the
 * object the sketch changes.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ImportTest {

    SketchDriver d = new SketchDriver();
    SpringTool_newparticles_19class_Imp.ParticleASystem system = d.sketch.model.system;

    @After
    public void stop(){
        d.stop();
    }

    @Test
    public void holdingYImportsTheObjGridAsAHangingMesh(){
        // holdUntil returns the number of frames the key was down. The import must not happen
        // before the key has been held 11 frames.
        int held = d.holdUntil('y', () -> system.mshCounter == 1);
        assertTrue("acts only when held: " + held, held >= 11);
        assertEquals(441 + 25, system.nParticlesA);
        SpringTool_newparticles_19class_Imp.Mesh mesh = system.mshA[0];
        assertEquals(5, mesh.pnumX);
        assertEquals(5, mesh.pnumY);
        SpringTool_newparticles_19class_Imp.ParticleA corner = mesh.gridParticle[0][0], middle = mesh.gridParticle[2][2];
        // Mesh nodes follow the grid row by row, so [2][3] is 2 * 5 + 3 = 13 places past 441.
        assertSame(system.particlesA[441], corner);
        assertSame(system.particlesA[441 + 13], mesh.gridParticle[2][3]);
        // Spring [i][j][0] joins a node to the next column and [i][j][1] to the next row.
        assertSame(mesh.gridParticle[2][2], mesh.gridSpring[2][2][0].a);
        assertSame(mesh.gridParticle[2][3], mesh.gridSpring[2][2][0].b);
        assertSame(mesh.gridParticle[3][2], mesh.gridSpring[2][2][1].b);
        assertEquals(50 * 1.5f, mesh.gridSpring[2][2][0].restLength, 0.001f);
        // The corner spring spans sqrt(50² + 100²) ≈ 111.8, times 1.5 ≈ 167.7.
        assertEquals((float)Math.sqrt(50 * 50 + 100 * 100) * 1.5f, mesh.gridSpring[0][0][0].restLength, 0.001f);
        d.frames(100);
        // The corner is held fixed, so it stays exactly at y = -100 while the middle sags toward
        // +y.
        assertEquals(-100f, corner.pos[1], 0f);
        assertTrue("the middle falls: " + middle.pos[1], middle.pos[1] > 20);

        // Importing again through the button adds a second mesh of 25 nodes: 441 + 50.
        d.click(770, 45);
        assertEquals(2, system.mshCounter);
        assertEquals(441 + 50, system.nParticlesA);
    }

    @Test
    public void holdingOTurnsTheObjVerticesIntoParticles(){
        d.holdUntil('o', () -> system.nParticlesA > 441);
        assertEquals(5, d.sketch.impModel.getVertexsize());
        float[][] file = {{-100, 0, -100}, {100, 0, -100}, {100, 0, 100}, {-100, 0, 100}, {0, -150, 0}};
        for (int i = 0; i < 5; i++){
            float[] pos = system.particlesA[441 + i].pos;
            assertEquals(file[i][0], pos[0], 0f);
            assertEquals(file[i][2], pos[2], 0f);
            // Only gravity acts and it points along y, so x and z must match the file exactly
            // while y may only grow.
            assertTrue("free, so it may have started to fall", pos[1] >= file[i][1]);
        }
    }

    @Test
    public void columnsComeFromTheVtLinesAndRowsFromIntegerDivision() throws Exception {
        File dir = Files.createTempDirectory("obj").toFile();
        new File(dir, "data").mkdir();
        // The test expects 3 columns from the vt lines and 8 / 3 = 2 rows by integer division,
        // while all 8 vertices still become particles.
        Files.writeString(new File(dir, "data/test10.obj").toPath(), String.join("\n",
            "# 8 vertices, 3 columns",
            "v 0 -10 0", "v 10 -10 0", "v 20 -10 0",
            "v 0 0 10", "v 10 0 10", "v 20 0 10",
            "v 0 0 20", "v 10 0 20",
            "vt 0.5 0", "vt 0.5 1", "vt 0 1", "vt 0 1", "vt 1 1", ""));
        // Redirecting sketchPath makes the sketch load data/test10.obj from the temporary folder.
        d.sketch.sketchPath = dir.getPath();
        d.click(770, 45);
        SpringTool_newparticles_19class_Imp.Mesh mesh = system.mshA[0];
        assertEquals(3, mesh.pnumX);
        assertEquals(2, mesh.pnumY);
        assertEquals(441 + 8, system.nParticlesA);
        // The first row spring runs from (0, -10, 0) to (0, 0, 10): sqrt(100 + 100) = sqrt(200) ≈
        // 14.14, times 1.5 ≈ 21.2.
        assertEquals((float)Math.sqrt(200) * 1.5f, mesh.gridSpring[0][0][1].restLength, 0.001f);
        d.frames(30);
        // The first row stays fixed at y = -10, while the node below it falls past 0.
        assertEquals(-10f, mesh.gridParticle[0][1].pos[1], 0f);
        assertTrue(mesh.gridParticle[1][1].pos[1] > 0);
    }
}
