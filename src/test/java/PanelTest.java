/*
 * Tests the top panel and the bottom line through drags, clicks and keys. The sketch runs as the
 * Recording subclass, which stores link() arguments in static fields instead of opening a browser.
 * view is the sketch's first view, whose zoom, pan, rotation and length factor the drags change.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PanelTest {

    /** The sketch with link() recording its call in place of asking the desktop for a browser. */
    public static class Recording extends SpringTool_newparticles_19class_Imp {
        static String url, target;

        public void link(String url, String target){
            Recording.url = url;
            Recording.target = target;
        }
    }

    SketchDriver d = new SketchDriver("PanelTest$Recording");
    SpringTool_newparticles_19class_Imp.View view = d.sketch.model.view1;

    @After
    public void stop(){
        d.stop();
    }

    @Test
    public void dragsZoomPanOrTurnTheView(){
        // Each pixel dragged in the zoom box moves zoom by 5: -250 + 20 * 5 = -150.
        d.drag(250, 45, 270, 45);
        assertEquals(-250f + 20 * 5, view.zoom, 0f);
        d.drag(345, 45, 355, 55);
        assertEquals(600f + 10 * 5, view.transx, 0f);
        assertEquals(400f + 10 * 5, view.transy, 0f);
        // Dragging the empty canvas 50 right and 50 up turns the view by 50/800 of a full turn ≈
        // 0.393 rad on each axis.
        d.drag(600, 600, 650, 550);
        assertEquals(50f / 800 * 2 * (float)Math.PI, view.mapx, 1e-5f);
        assertEquals(-50f / 800 * 2 * (float)Math.PI, view.mapy, 1e-5f);
        assertEquals(-150f, view.zoom, 0f);
        // Releasing the mouse clears every drag flag.
        assertFalse(view.zoomflag || view.transflag || view.rotflag || view.factorflag || view.nodesflag);
    }

    @Test
    public void theCountBoxStepsAndWraps(){
        d.click(440, 45);
        assertEquals("40 wraps to 2", 2, d.sketch.selection);
        // the press steps 2 to 3, and the drag events left 3 to 2, then 2 round to 40
        d.drag(440, 45, 435, 45, 430, 45);
        assertEquals("2 wraps to 40", 40, d.sketch.selection);
        assertEquals("the view does not turn", 0f, view.mapx, 0f);
        assertEquals("the view does not turn", 0f, view.mapy, 0f);
        // The '7' key sets the count directly. After '2', five presses of '-' leave it at 2.
        d.hold('7', 2);
        assertEquals(7, d.sketch.selection);
        d.hold('2', 2);
        d.hold('-', 5);
        assertEquals("'-' stops at 2", 2, d.sketch.selection);
    }

    @Test
    public void theLengthFactorBarMovesAHundredthAPixelWithinZeroToThree(){
        // the first drag event starts on the bar; the bar keeps the drag when the mouse leaves it
        d.drag(560, 45, 600, 45, 620, 45);
        // 60 pixels at 0.01 each move the factor from 1.5 to 2.1.
        assertEquals(2.1f, view.currentFactor, 1e-5f);
        d.drag(560, 45, 570, 45, 700, 45);
        // 2.1 + 1.4 = 3.5 is clamped to 3. In the next drag, 3 - 3.7 = -0.7 is clamped to 0.
        assertEquals(3f, view.currentFactor, 0f);
        d.drag(560, 45, 550, 45, 200, 45);
        assertEquals(0f, view.currentFactor, 0f);
    }

    @Test
    public void holdingIShowsTheTracingImageAndTheButtonTogglesIt(){
        // 'i' loads the tracing image, and the button at (840, 45) then flips bgImage on each
        // click.
        d.holdUntil('i', () -> d.sketch.trace != null);
        assertTrue(view.bgImage);
        assertTrue(d.sketch.trace.width > 0);
        d.click(840, 45);
        assertFalse(view.bgImage);
        d.click(840, 45);
        assertTrue(view.bgImage);
    }

    @Test
    public void theBottomLineOpensTheInfoPage(){
        // A click on the bottom line calls link() with the info page and the "_new" target.
        d.click(600, 770);
        assertEquals("http://modeler.example/projectpages/info.html", Recording.url);
        assertEquals("_new", Recording.target);
    }
}
