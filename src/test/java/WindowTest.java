/*
 * Covers the standalone window in two ways. One test starts a second VM that runs main() through a
 * full initWindow() life and checks its exit status. The others build an AppletFrame directly,
 * push synthetic AWT events at its canvas, and read the game's fields afterwards.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import org.junit.Assert;
import org.junit.Test;

// The standalone window: initWindow() and AppletFrame, with the AWT events
// that a person's keys, clicks and close box make.
public class WindowTest
{
    // Closing the window ends the VM, so the window runs in a VM of its own,
    // from main() below, as its user runs it.
    @Test
    public void windowRunsTheLoopUntilItIsClosed() throws Exception
    {
        String path = "";
        // The class path is built from where GameApplet, this test and Assert were loaded, so the
        // child VM finds the main classes, the test classes and JUnit.
        for (Class<?> type : new Class<?>[] { GameApplet.class, WindowTest.class, Assert.class })
        {
            path += new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator;
        }
        Process vm = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", path, "WindowTest")
            .inheritIO().start();
        // Status 0 can come only from the closing path; a failed assertion or a wait that runs out
        // in main() ends with 1.
        assertTrue(vm.waitFor(60, SECONDS));
        assertEquals(0, vm.exitValue());
    }

    public static void main(String args[])
    {
        try
        {
            System.setProperty("codebase", new File("no-such-data").toURI().toString());
            TestGame game = new TestGame();
            game.initWindow(512, 344, "", false);
            AppletFrame window = GameApplet.frame;
            // initWindow() must publish the game's code base in Config.codeBase.
            assertEquals(game.getCodeBase(), Config.codeBase);
            // Component 0 is the canvas, and its size must be exactly 512x344 whatever insets the
            // frame gets.
            assertEquals(new Dimension(512, 344), window.getComponent(0).getSize());
            assertTrue(game.created.await(10, SECONDS));
            Thread.sleep(500);
            assertTrue(game.ticks > 0 && game.renders > 0);
            assertEquals(1, game.creates);

            // shutdown() ends the VM with status 0 and does not return
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        }
        catch (Throwable failure)
        {
            failure.printStackTrace();
        }
        // This line is reached only if closing returned or something failed, so the status signals
        // failure either way.
        System.exit(1);
    }

    @Test
    public void keysSetFlagsAndEditTheText()
    {
        TestGame game = new TestGame();
        AppletFrame window = new AppletFrame(game, 512, 344, "", false, false);
        Component screen = window.getComponent(0);
        try
        {
            // The events go to the canvas, which has no listeners of its own. AWT therefore posts
            // them as old-style events up to AppletFrame.handleEvent(), which hands them to the
            // game.
            key(screen, KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
            key(screen, KeyEvent.KEY_PRESSED, KeyEvent.VK_N, 'n');
            assertTrue(game.leftPressed && game.mPressed);
            assertEquals('n', game.lastKeyCode);
            key(screen, KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
            key(screen, KeyEvent.KEY_RELEASED, KeyEvent.VK_N, 'n');
            assertFalse(game.leftPressed || game.mPressed);
            assertEquals(0, game.lastKey);

            game.typedText = "ab";
            // Backspace drops the last typed character, and Enter copies the remaining text into
            // submittedText.
            key(screen, KeyEvent.KEY_PRESSED, KeyEvent.VK_BACK_SPACE, '\b');
            assertEquals("a", game.typedText);
            key(screen, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
            assertEquals("a", game.submittedText);
        }
        finally
        {
            window.dispose();
        }
    }

    @Test
    public void clicksGiveTheButtonAndThePosition()
    {
        TestGame game = new TestGame();
        AppletFrame window = new AppletFrame(game, 512, 344, "", false, false);
        Component screen = window.getComponent(0);
        try
        {
            // The coordinates come back unchanged because AppletFrame subtracts the canvas offset
            // that AWT added on the way up.
            screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 20, 1, false, MouseEvent.BUTTON1));
            assertArrayEquals(new int[] { 1, 10, 20 }, game.pressed);
            screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 20, 1, false, MouseEvent.BUTTON1));
            assertEquals(0, game.mouseButton);

            // The right button is reported as 2, both to onMousePressed() and in lastButton.
            screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 30, 40, 1, false, MouseEvent.BUTTON3));
            assertArrayEquals(new int[] { 2, 30, 40 }, game.pressed);
            assertEquals(2, game.lastButton);
        }
        finally
        {
            window.dispose();
        }
    }

    private static void key(Component target, int id, int code, char c)
    {
        target.dispatchEvent(new KeyEvent(target, id, 0, 0, code, c));
    }
}
