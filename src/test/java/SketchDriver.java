import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import processing.core.PApplet;

/**
 * Starts the sketch as its main() does, in a window under the X display, and drives it with the
 * AWT mouse and key events a user makes. The sketch handles them after its next draw().
 */
public class SketchDriver {

    static volatile Throwable failure;
    volatile Runnable atFrameEnd;

    final SpringTool_newparticles_19class_Imp sketch;

    SketchDriver(){
        this("SpringTool_newparticles_19class_Imp");
    }

    SketchDriver(String sketchClass){
        failure = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> failure = e);
        PApplet.main(new String[]{sketchClass});
        sketch = find();
        sketch.registerDraw(this);
        frames(3);
    }

    /** Called by the sketch after each frame's draw(). */
    public void draw(){
        Runnable r = atFrameEnd;
        atFrameEnd = null;
        try {
            if (r != null) r.run();
        } catch (Throwable e){
            failure = e;
        }
    }

    /** Runs r on the sketch's thread between two frames, where no frame is half drawn. */
    void betweenFrames(Runnable r){
        atFrameEnd = r;
        while (atFrameEnd != null) frames(1);
        if (failure != null) throw new AssertionError("a check between frames failed", failure);
    }

    static SpringTool_newparticles_19class_Imp find(){
        for (int tries = 0; tries < 2000; tries++){
            for (Frame f : Frame.getFrames()){
                if (f.isDisplayable() && f.getComponentCount() > 0 && f.getComponent(0) instanceof SpringTool_newparticles_19class_Imp) {
                    return (SpringTool_newparticles_19class_Imp)f.getComponent(0);
                }
            }
            pause();
        }
        throw new AssertionError("the sketch window did not open");
    }

    static void pause(){
        try {
            Thread.sleep(5);
        } catch (InterruptedException e){
            throw new AssertionError(e);
        }
    }

    /** Waits until n more frames have been drawn; fails on an exception in the sketch. */
    void frames(int n){
        int end = sketch.frameCount + n;
        long deadline = System.currentTimeMillis() + 20000 + 200L * n;
        while (sketch.frameCount < end){
            if (failure != null) throw new AssertionError("the sketch stopped", failure);
            if (System.currentTimeMillis() > deadline) throw new AssertionError("frames stopped at " + sketch.frameCount);
            pause();
        }
    }

    void mouse(int id, int x, int y){
        int down = id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_MASK;
        sketch.dispatchEvent(new MouseEvent(sketch, id, System.currentTimeMillis(), down, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** The sketch takes a move in after a draw(), so the third frame is the first sure to see it. */
    void move(float x, float y){
        mouse(MouseEvent.MOUSE_MOVED, (int)x, (int)y);
        frames(3);
    }

    void click(float x, float y){
        move(x, y);
        mouse(MouseEvent.MOUSE_PRESSED, (int)x, (int)y);
        mouse(MouseEvent.MOUSE_RELEASED, (int)x, (int)y);
        frames(2);
    }

    /** Presses at (x, y), sends a drag event to each further point in turn, releases at the last. */
    void drag(int x, int y, int... points){
        move(x, y);
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        for (int i = 0; i < points.length; i += 2) mouse(MouseEvent.MOUSE_DRAGGED, points[i], points[i + 1]);
        frames(2);
        mouse(MouseEvent.MOUSE_RELEASED, points[points.length - 2], points[points.length - 1]);
        frames(2);
    }

    void key(int id, char c){
        int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_UNDEFINED;
        sketch.dispatchEvent(new KeyEvent(sketch, id, System.currentTimeMillis(), 0, code, c));
    }

    /** Holds a key for n frames, then lets it go. */
    void hold(char c, int n){
        key(KeyEvent.KEY_PRESSED, c);
        frames(n);
        key(KeyEvent.KEY_RELEASED, c);
        frames(2);
    }

    /** Holds a key until the sketch has done what is asked, then lets it go; returns the frames. */
    int holdUntil(char c, BooleanSupplier done){
        key(KeyEvent.KEY_PRESSED, c);
        int start = sketch.frameCount;
        while (!done.getAsBoolean()) frames(1);
        int held = sketch.frameCount - start;
        key(KeyEvent.KEY_RELEASED, c);
        frames(2);
        return held;
    }

    /** Tilts the grid, seen edge-on at the start, by 45 degrees: a drag on the empty canvas. */
    void tilt(){
        drag(600, 600, 600, 500);
    }

    /** The grid particle at (50 i, 0, 50 j), i and j in -10..10. */
    SpringTool_newparticles_19class_Imp.ParticleA grid(int i, int j){
        return sketch.model.view1.grid.grid[i + 10][j + 10];
    }

    /** Clicks on a particle where it was last drawn. */
    void pick(SpringTool_newparticles_19class_Imp.ParticleA p){
        move(p.snap[0], p.snap[1]);
        click(p.snap[0], p.snap[1]);
    }

    void stop(){
        sketch.stop();
        sketch.frame.dispose();
    }
}
