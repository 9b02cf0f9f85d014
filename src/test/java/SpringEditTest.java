import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SpringEditTest {

    SketchDriver d = new SketchDriver();
    SpringTool_newparticles_19class_Imp.Stringit string;

    @After
    public void stop(){
        d.stop();
    }

    /** Tilts the view and hangs a string of the present node count between two grid particles. */
    void hang(SpringTool_newparticles_19class_Imp.ParticleA a, SpringTool_newparticles_19class_Imp.ParticleA b){
        d.tilt();
        d.pick(a);
        d.pick(b);
        string = d.sketch.model.system.strA[0];
    }

    /** The point at fraction t along the spring's screen line. */
    void moveAlong(SpringTool_newparticles_19class_Imp.SpringA s, float t){
        d.move(s.a.snap[0] + t * (s.b.snap[0] - s.a.snap[0]), s.a.snap[1] + t * (s.b.snap[1] - s.a.snap[1]));
    }

    /** The point inside the spring's box, near its corner across from the line. */
    void moveOffTheLine(SpringTool_newparticles_19class_Imp.SpringA s){
        d.move(s.a.snap[0] + 0.9f * (s.b.snap[0] - s.a.snap[0]), s.a.snap[1] + 0.1f * (s.b.snap[1] - s.a.snap[1]));
    }

    @Test
    public void plusChangesTheHoveredSpringInsteadOfTheCount(){
        hang(d.grid(-6, 0), d.grid(6, 0));
        d.frames(300);
        // the spring with the widest box still inside the window
        SpringTool_newparticles_19class_Imp.SpringA spring = null;
        float best = 0;
        for (SpringTool_newparticles_19class_Imp.SpringA s : string.sSprings){
            float w = Math.min(Math.abs(s.b.snap[0] - s.a.snap[0]), Math.abs(s.b.snap[1] - s.a.snap[1]));
            if (Math.max(s.a.snap[1], s.b.snap[1]) < 790 && w > best){
                best = w;
                spring = s;
            }
        }
        float before = spring.restLength;
        moveAlong(spring, 0.5f);
        assertSame(string, d.sketch.model.view1.currentString);
        d.hold('+', 10);
        assertTrue(spring.restLength + " after " + before, spring.restLength != before);
        assertEquals(40, d.sketch.selection);

        // empty canvas, outside every spring's box: '+' goes back to the node count
        d.move(1100, 150);
        assertNull(d.sketch.model.view1.currentString);
        d.hold('+', 3);
        assertTrue(d.sketch.selection > 40);
    }

    @Test
    public void aSpringIsHoveredOnlyInsideItsBoxAndNearItsLine(){
        d.hold('2', 2);
        hang(d.grid(-4, -4), d.grid(2, 4));
        SpringTool_newparticles_19class_Imp.SpringA spring = string.sSprings[0];
        moveOffTheLine(spring);
        assertNull("inside the box, far from the line", d.sketch.model.view1.currentString);
        moveAlong(spring, 1.1f);
        assertNull("on the line, past the end dot", d.sketch.model.view1.currentString);
        moveAlong(spring, 0.5f);
        assertSame(string, d.sketch.model.view1.currentString);
        assertFalse(d.sketch.increase);
    }
}
