/*
 * Hosts a TestGame as a browser would, in a plain Frame, and checks the loop's start, pace and
 * shutdown through the counters and latches that TestGame records.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

// Applet mode, with the test doing the browser's part.
public class AppletModeTest
{
    @Test
    public void initStartsTheLoopAndStopShutsItDown() throws Exception
    {
        // The code base points at a file that does not exist, so the loop must start even when no
        // data loads.
        System.setProperty("codebase", new File("no-such-data").toURI().toString());
        // frame is static and shared between tests, and resetting it lets the assertion below show
        // that init() opened no window of its own.
        GameApplet.frame = null;
        TestGame game = new TestGame();
        Frame host = new Frame();
        game.setPreferredSize(new Dimension(512, 344));
        host.add(game);
        host.pack();
        host.setVisible(true);
        try
        {
            game.init();
            game.start();
            assertTrue(game.created.await(10, SECONDS));
            Thread.sleep(500);
            assertTrue(game.ticks > 0 && game.renders > 0);
            assertNull(GameApplet.frame);

            game.stop();
            assertTrue(game.shutDown.await(10, SECONDS));
        }
        finally
        {
            host.dispose();
        }
    }

    @Test
    public void loopTicksAtTheFrameRate() throws Exception
    {
        System.setProperty("codebase", new File("no-such-data").toURI().toString());
        TestGame game = new TestGame();
        game.screen = new BufferedImage(512, 344, BufferedImage.TYPE_INT_RGB);
        game.frameRate = 10;
        game.init();
        assertTrue(game.created.await(10, SECONDS));
        int ticks = game.ticks;
        Thread.sleep(1000);
        ticks = game.ticks - ticks;
        // At 10 frames a second about 10 ticks are due, and the range 5 to 15 allows for
        // scheduling delays.
        assertTrue("ticks in a second: " + ticks, ticks >= 5 && ticks <= 15);
    }
}
