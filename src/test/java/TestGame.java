/*
 * Counters are volatile because the hooks run on the loop's thread while tests read the counters
 * from their own. The two latches let a test wait for onCreate() and onShutdown() instead of
 * sleeping.
 */
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;

// A game as a subclass makes one: it records the hooks that GameApplet calls
// and, when screen is set, draws on that image instead of the display. A loop
// that init() starts runs on a daemon thread until stop() or the end of the run.
public class TestGame extends GameApplet
{
    BufferedImage screen;
    int frameRate;                          // set in onCreate() unless 0
    CountDownLatch created = new CountDownLatch(1);
    CountDownLatch shutDown = new CountDownLatch(1);
    volatile int creates;
    volatile int ticks;
    volatile int renders;
    int pressed[];                          // button, x and y of the last onMousePressed()

    protected void onCreate()
    {
        creates++;
        if (frameRate != 0)
        {
            setFrameRate(frameRate);
        }
        created.countDown();
    }

    /**
     * synchronized turns each read, add and write of the counter into one step, which volatile
     * alone does not.
     */
    protected synchronized void onTick()
    {
        ticks++;
    }

    protected synchronized void onRender()
    {
        renders++;
    }

    protected void onShutdown()
    {
        shutDown.countDown();
    }

    protected void onMousePressed(int button, int x, int y)
    {
        pressed = new int[] { button, x, y };
    }

    public Graphics getGraphics()
    {
        // Without an image, drawing goes to the component's own graphics as usual.
        return screen != null ? screen.getGraphics() : super.getGraphics();
    }
}
