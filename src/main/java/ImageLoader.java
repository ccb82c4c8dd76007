/*
 * Fetches image bytes through GameApplet.loadResource() and lets the AWT toolkit decode them. It
 * then blocks on a MediaTracker until decoding is done, so the images in the shared array are
 * ready to draw.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

// ---------------------------------------------------------------------------
// ImageLoader - loads the game's images (PNG, GIF or JPEG) from the code base.
// ---------------------------------------------------------------------------

public class ImageLoader
{
    public static Image images[] = new Image[8];    // by index, for the game's code

    // Reads resource name (the loading screen shows it), decodes it, waits
    // until it is ready and keeps it at index.
    public static void load(String name, int index, GameApplet applet)
    {
        byte data[] = applet.loadResource(name, name, 10 + index * 10);
        // On a null result nothing is stored, and the slot keeps whatever it held.
        if (data == null)
        {
            return;
        }
        Image image = Toolkit.getDefaultToolkit().createImage(data);
        // The tracker ID is the slot index, so waitForID() waits for this image only. An interrupt
        // ends the wait, and the image is stored anyway.
        MediaTracker tracker = new MediaTracker(applet);
        tracker.addImage(image, index);
        try
        {
            tracker.waitForID(index);
        }
        catch (InterruptedException ignored)
        {
        }
        images[index] = image;
    }
}
