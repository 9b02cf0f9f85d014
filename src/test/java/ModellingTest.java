/*
 * Tests shape building from picks and keys: a string hung from one pick, a four-pick mesh,
 * dropping a pick, wind, supports, and cycling the extrude modes. Tests that pick tilt the view
 * first, because pick() clicks where a particle was last drawn, and the grid starts edge-on.
 * model.clicks counts the picks of the shape under construction and is back to 0 once a shape is
 * built or dropped.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Test;

public class ModellingTest {

    SketchDriver d = new SketchDriver();
    SpringTool_newparticles_19class_Imp.Model model = d.sketch.model;
    SpringTool_newparticles_19class_Imp.ParticleASystem system = model.system;

    @After
    public void stop(){
        d.stop();
    }

    @Test
    public void enterAfterOnePickHangsAStringStraightDown(){
        d.tilt();
        d.hold('5', 2);
        SpringTool_newparticles_19class_Imp.ParticleA a = d.grid(2, 3);
        d.pick(a);
        // Enter with a single pick hangs a string from that particle. Its 5 nodes come from the
        // '5' pressed above.
        d.hold('\n', 2);
        assertEquals(1, system.strCounter);
        assertEquals(0, model.clicks);
        SpringTool_newparticles_19class_Imp.Stringit s = system.strA[0];
        assertSame(a, s.sPart[0]);
        // the free end started 5 * 10 * 1.5 = 75 below the pick: rest length 75 / 4 * 1.5
        assertEquals(75f / 4 * 1.5f, s.sSprings[0].restLength, 0.001f);
        d.frames(100);
        SpringTool_newparticles_19class_Imp.ParticleA end = s.sPart[4];
        // grid(2, 3) sits at x = 100, z = 150. The hanging end keeps those coordinates and only
        // moves down in y.
        assertEquals(100f, end.pos[0], 0.01f);
        assertEquals(150f, end.pos[2], 0.01f);
        assertTrue(end.pos[1] > 75);
    }

    @Test
    public void fourPicksInMeshModeHangAMesh(){
        d.tilt();
        // The button at (475, 45) switches to mesh mode, where four picks make a mesh.
        d.click(475, 45);
        d.hold('5', 2);
        // The corners are 200 apart on each side. With 5 nodes per side the spacing is 50, so the
        // rest length is 50 * 1.5 = 75.
        SpringTool_newparticles_19class_Imp.ParticleA[] corners = {d.grid(-2, -2), d.grid(2, -2), d.grid(-2, 2), d.grid(2, 2)};
        for (SpringTool_newparticles_19class_Imp.ParticleA c : corners) d.pick(c);
        assertEquals(1, system.mshCounter);
        assertEquals(0, model.clicks);
        SpringTool_newparticles_19class_Imp.Mesh mesh = system.mshA[0];
        assertEquals(5, mesh.pnumX);
        assertEquals(5, mesh.pnumY);
        // Picks fill gridParticle[row][col] in the order [0][0], [0][4], [4][0], [4][4].
        assertSame(corners[0], mesh.gridParticle[0][0]);
        assertSame(corners[1], mesh.gridParticle[0][4]);
        assertSame(corners[2], mesh.gridParticle[4][0]);
        assertSame(corners[3], mesh.gridParticle[4][4]);
        assertEquals(50 * 1.5f, mesh.gridSpring[1][2][0].restLength, 0.001f);
        assertEquals(50 * 1.5f, mesh.gridSpring[2][1][1].restLength, 0.001f);
        d.frames(100);
        assertTrue(mesh.gridParticle[2][2].pos[1] > 20);
        // The picked corners stay fixed at y = 0 while the middle sags.
        assertEquals(0f, corners[3].pos[1], 0f);
    }

    @Test
    public void spaceDropsAStartedPick(){
        d.tilt();
        d.pick(d.grid(0, 0));
        assertEquals(1, model.clicks);
        d.hold(' ', 2);
        assertEquals(0, model.clicks);
    }

    @Test
    public void holdingEBlowsWindUntilReleased(){
        // The key is pressed without a release, because hold() would release it before the check.
        d.key(KeyEvent.KEY_PRESSED, 'e');
        d.frames(3);
        assertTrue(system.gX != 0 && system.gZ != 0);
        d.key(KeyEvent.KEY_RELEASED, 'e');
        d.frames(3);
        assertEquals(0f, system.gX, 0f);
        assertEquals(0f, system.gZ, 0f);
        // After the release, wind is cleared and gravity is back to (0, 1, 0).
        assertEquals(1f, system.gY, 0f);
    }

    @Test
    public void bPlacesSupportsThatStayOnTheirColumns(){
        d.hold('b', 2);
        d.frames(150);
        // betweenFrames reads the support positions on the sketch's thread, so no frame is half
        // drawn.
        d.betweenFrames(() -> {
            // The four supports must sit at x = ±500, z = ±100 and y = 400 after 150 frames.
            float[][] columns = {{-500, -100}, {-500, 100}, {500, -100}, {500, 100}};
            for (int i = 0; i < 4; i++){
                float[] pos = d.sketch.bpar[i].pos;
                assertEquals(columns[i][0], pos[0], 0f);
                assertEquals(columns[i][1], pos[2], 0f);
                assertEquals(400f, pos[1], 0f);
            }
        });
    }

    @Test
    public void everyExtrudeModeDrawsStringsAndMeshes(){
        d.tilt();
        d.pick(d.grid(-6, -4));
        d.pick(d.grid(-2, -4));
        d.hold('2', 2);
        d.pick(d.grid(-6, -6));
        d.pick(d.grid(-2, -6));
        d.click(475, 45);
        d.hold('4', 2);
        for (int[] c : new int[][]{{2, -4}, {6, -4}, {2, 0}, {6, 0}}) d.pick(d.grid(c[0], c[1]));
        assertEquals(2, system.strCounter);
        assertEquals(1, system.mshCounter);
        // Starting from loft 1, 'l' and the button at (700, 45) take turns stepping the mode
        // forward, so the cycle runs 1→2→3→4→0→1 and wraps after 4.
        int[] cycle = {2, 3, 4, 0, 1};
        for (int i = 0; i < cycle.length; i++){
            int next = cycle[i];
            if (i % 2 == 0) d.holdUntil('l', () -> d.sketch.loft == next);
            else d.click(700, 45);
            assertEquals(next, d.sketch.loft);
            // Ten frames draw each mode, and frames() fails if drawing throws.
            d.frames(10);
        }
        // section sizes and mesh offsets grow with the force each spring carries
        d.betweenFrames(() -> {
            float[] f = system.strA[0].sSprings[1].F;
            assertTrue(Math.abs(f[0]) > 1 && Math.abs(f[1]) > 1);
            // alignedForce is 1.3 times the length of F. For example, F = (3, 4, 0) gives 1.3 * 5
            // = 6.5.
            assertEquals(1.3f * (float)Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]), system.strA[0].sSprings[1].alignedForce, 0.001f);
        });
    }
}
