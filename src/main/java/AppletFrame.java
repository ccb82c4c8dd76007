/*
 * Wraps a GameApplet in a Frame whose only child is an anonymous Canvas. The canvas forwards its
 * painting to the applet, getGraphics() hands out the canvas's graphics, and handleEvent() passes
 * every old-style event except the close event to the applet in canvas coordinates. The applet
 * field is set before the canvas is added and shown, since all of these read it.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;

// ---------------------------------------------------------------------------
// AppletFrame - the standalone window of a GameApplet (see initWindow()).
//
// Its inner area is a canvas of the applet's size: the applet draws on it,
// its paint and update go to the applet, and the old-style AWT events go to
// the applet relative to it. The close box destroys the applet, whose
// shutdown() disposes this frame.
// ---------------------------------------------------------------------------

public class AppletFrame extends Frame
{
    private GameApplet applet;

    // The inner area: a window of its own, so that it keeps its place while
    // the window manager settles the frame's insets.
    private Canvas screen = new Canvas()
    {
        public void paint(Graphics g)
        {
            applet.paint(g);
        }

        public void update(Graphics g)
        {
            applet.update(g);
        }
    };

    public AppletFrame(GameApplet applet, int width, int height, String title, boolean fullscreen, boolean b)
    {
        super(title);
        this.applet = applet;
        screen.setPreferredSize(new Dimension(width, height));
        add(screen);
        if (fullscreen)
        {
            setUndecorated(true);
            // Becoming the device's full-screen window shows the frame, so pack() and setVisible()
            // are skipped.
            getGraphicsConfiguration().getDevice().setFullScreenWindow(this);
            return;
        }
        pack();
        setVisible(true);
    }

    public Graphics getGraphics()
    {
        return screen.getGraphics();
    }

    // Events of the inner area reach here in the frame's coordinates.
    public boolean handleEvent(Event evt)
    {
        if (evt.id == Event.WINDOW_DESTROY)
        {
            applet.destroy();
            return true;
        }
        // On its way up from the canvas, AWT shifts an event by the canvas position, and this line
        // undoes that. For example, a click at (10,20) on a canvas at (8,31) arrives as (18,51)
        // and goes on as (10,20).
        evt.translate(-screen.getX(), -screen.getY());
        return applet.handleEvent(evt);
    }
}
