/*
 * Tests picking when the particle array is exactly full, and that switching from mesh mode to
 * string mode drops the picks of an unfinished mesh.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PickingTest {

    SketchDriver d = new SketchDriver();
    SpringTool_newparticles_19class_Imp.ParticleASystem system = d.sketch.model.system;

    @After
    public void stop(){
        d.stop();
    }

    @Test
    public void framesAndPicksGoOnWithExactlyAThousandParticles(){
        d.tilt();
        // 441 grid particles, then strings of 40 nodes (13 of them), 9, 9, 9, 8 and 4: 1000
        for (int k = 0; k < 18; k++){
            // The node count changes before the 14th, 17th and 18th strings: 13 * 40 + 3 * 9 + 8 +
            // 4 = 559, plus 441 = 1000.
            if (k == 13) d.hold('9', 2);
            if (k == 16) d.hold('8', 2);
            if (k == 17) d.hold('4', 2);
            d.pick(d.grid(k - 9, -1));
            d.pick(d.grid(k - 9, 1));
        }
        assertEquals(1000, system.nParticlesA);
        assertEquals(1000, system.particlesA.length);
        d.frames(5);
        // At full capacity, a pick still registers and frames keep running without an exception.
        d.pick(d.grid(0, 5));
        assertEquals(1, d.sketch.model.clicks);
        d.frames(5);
    }

    @Test
    public void leavingMeshModeDropsAStartedPick(){
        d.tilt();
        d.click(475, 45);
        assertTrue(d.sketch.model.view1.makeMeshs);
        d.pick(d.grid(-2, -2));
        d.pick(d.grid(2, -2));
        assertEquals(2, d.sketch.model.clicks);
        // The button at (405, 45) selects string mode and resets clicks, so the next two picks
        // build a string.
        d.click(405, 45);
        assertTrue(d.sketch.model.view1.makeSprings);
        assertEquals(0, d.sketch.model.clicks);
        d.pick(d.grid(-2, 2));
        d.pick(d.grid(2, 2));
        d.frames(10);
        assertEquals(1, system.strCounter);
        assertEquals(0, d.sketch.model.clicks);
    }
}
