/*
 * Puts the applet into a plain Frame as its only component. pack() sizes the frame from the
 * applet's preferred size plus the window insets. The window listener runs the shutdown calls on
 * the event thread when the close box is used.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// ---------------------------------------------------------------------------
// AppletHost - does a browser's part for GameApplet in applet mode: shows the
// applet in a window with a 512x344 inner area and calls init() and start();
// closing the window calls stop() and destroy() and disposes the window.
//
//   java -cp target/classes examples/AppletHost.java
// ---------------------------------------------------------------------------

public class AppletHost
{
    public static void main(String args[])
    {
        final GameApplet applet = new GameApplet();
        final Frame host = new Frame("AppletHost");
        applet.setPreferredSize(new Dimension(512, 344));
        host.add(applet);
        host.pack();
        host.setVisible(true);
        // The frame is packed and shown first, so the applet is already displayable when init()
        // may draw on it.
        applet.init();
        applet.start();
        host.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                applet.stop();
                applet.destroy();
                host.dispose();
            }
        });
    }
}
