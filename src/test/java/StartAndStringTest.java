/*
 * Tests the starting state and plain strings: the fixed 21 x 21 grid, a string hung between two
 * picks that sags, and a string picked twice at the same point. A string's first and last nodes
 * are the picked grid particles, which stay fixed.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartAndStringTest {

    SketchDriver d = new SketchDriver();

    @After
    public void stop(){
        d.stop();
    }

    @Test
    public void startsWithTheFixedGridAndRunsFrames(){
        SpringTool_newparticles_19class_Imp.ParticleASystem system = d.sketch.model.system;
        // The 21 x 21 grid gives 441 particles. The node count starts at 40.
        assertEquals(441, system.nParticlesA);
        assertEquals(441, system.nParticles);
        assertEquals(40, d.sketch.selection);
        d.frames(60);
        // Grid particles are fixed, so after 60 frames every one is still at y = 0.
        for (int i = 0; i < 441; i++) assertEquals(0f, system.particlesA[i].pos[1], 0f);
        // grid(i, j) sits at (50 i, 0, 50 j), so (-10, 10) is (-500, 0, 500).
        assertEquals(-500f, d.grid(-10, 10).pos[0], 0f);
        assertEquals(500f, d.grid(-10, 10).pos[2], 0f);
    }

    @Test
    public void twoPicksHangAStringThatSags(){
        d.tilt();
        SpringTool_newparticles_19class_Imp.ParticleA a = d.grid(-6, 0), b = d.grid(6, 0);
        d.pick(a);
        assertEquals(1, d.sketch.model.clicks);
        d.pick(b);
        SpringTool_newparticles_19class_Imp.ParticleASystem system = d.sketch.model.system;
        assertEquals(1, system.strCounter);
        SpringTool_newparticles_19class_Imp.Stringit s = system.strA[0];
        assertEquals(40, s.pnum);
        assertSame(a, s.sPart[0]);
        assertSame(b, s.sPart[39]);
        // The ends are 600 apart across 39 springs: 600 / 39 ≈ 15.38, times 1.5 ≈ 23.08.
        assertEquals(600f / 39 * 1.5f, s.sSprings[20].restLength, 0.001f);
        assertEquals(0, d.sketch.model.clicks);
        d.frames(200);
        assertTrue("the middle hangs lower: " + s.sPart[20].pos[1], s.sPart[20].pos[1] > 100);
        assertEquals(-300f, a.pos[0], 0f);
        assertEquals(0f, a.pos[1], 0f);
        assertEquals(0f, b.pos[1], 0f);
        for (int i = 0; i < 40; i++) assertFalse(Float.isNaN(s.sPart[i].pos[1]));
    }

    @Test
    public void theSamePointPickedTwiceHangsAZeroSpanStringWithoutNaN(){
        d.tilt();
        d.pick(d.grid(0, 0));
        // Picking one point twice gives zero-length springs. The middle must still fall under
        // gravity, and no position may become NaN.
        d.pick(d.grid(0, 0));
        SpringTool_newparticles_19class_Imp.Stringit s = d.sketch.model.system.strA[0];
        assertEquals(0f, s.sSprings[0].restLength, 0f);
        d.frames(100);
        assertTrue(s.sPart[20].pos[1] > 50);
        for (int i = 0; i < 40; i++) assertFalse(Float.isNaN(s.sPart[i].pos[1]));
    }
}
