/*
 * Hosts a game in a browser applet or a standalone window, loads a logo and assets behind a
 * progress screen, and then runs a loop of fixed-rate logic ticks with one render per loop pass.
 * init() or initWindow() sets up the dimensions and starts a thread on run(), which loads the
 * assets once, calls onCreate(), and then repeats onTick() and onRender(). The AWT input handlers
 * record keys, mouse position and two typed-text buffers in public fields that subclass hooks read
 * during ticks. The field state links start(), stop() and destroy() to the loop, which exits once
 * state goes negative or a stop countdown runs out. Strings come from a table built by two
 * character-XOR helpers.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

// ---------------------------------------------------------------------------
// GameApplet - Base applet for the game.
//
// Runs inside a browser or in its own AppletFrame window (initWindow()).
// run() loads the assets, calls onCreate(), and then drives fixed-rate
// logic ticks (onTick()) and rendering (onRender()).
// ---------------------------------------------------------------------------

public class GameApplet extends Applet
    implements Runnable
{
    // --- Frame / loop configuration ---
    private int width = 512;
    private int height = 384;
    private Thread thread;
    private int frameDelay = 20;            // ms per tick (50 Hz default)
    private int maxSteps = 1000;            // safety cap on catch-up ticks
    /**
     * run() fills this as a ring buffer of loop timestamps; the slot at its current index is the
     * oldest, so now minus that slot spans ten passes, and a zero slot means no timestamp yet.
     */
    private long frameTimes[] = new long[10];  // rolling frame-time history

    public static AppletFrame frame;        // the standalone window (null unless initWindow() was called)

    private boolean inBrowser;              // set by init() in a browser; keeps shutdown() from exiting the VM
    private int state;                      // lifecycle: >0 stop countdown, 0 running, -1 destroying, -2 shut down
    private int counter;                    // raised by 6 when ticks overflow, lowered by 1 each frame
    public int keyCode;
    public int idleTicks;                   // reset to 0 on input
    public int phase = 1;                   // 1=pre-init sentinel, 2=asset loading, 0=running
    public String typedName;
    private boolean paused = false;

    // --- Loading-screen state ---
    private int progress;
    /**
     * Instance initializers can read strings even though it is declared later, because static
     * initializers run when the class loads, before any instance exists.
     */
    private String statusText = strings[4];

    private Font titleFont = new Font(strings[3], Font.PLAIN, 15);
    private Font boldFont = new Font(strings[2], Font.BOLD, 13);
    private Font smallFont = new Font(strings[2], Font.PLAIN, 12);

    // Loading-screen logo image
    private Image logoImage;

    private Graphics drawSurface;           // obtained in run() for drawing loading screen


    // --- Input state flags ---
    public boolean openBracePressed = false;    // { key
    public boolean closeBracePressed = false;   // } key
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean spacePressed;
    public boolean mPressed;                // n / N / m / M
    public int minFrameDelay = 1;           // minimum sleep per frame when running ahead
    public int mouseX;
    public int mouseY;
    public int mouseButton;                 // 0=up, 1=left click, 2=right click
    public int lastButton;
    public int lastKey;
    public int lastKeyCode;
    public boolean toggled = false;         // set when ticks overflow, flipped by F1

    // --- Text input ---
    public String typedText = "";
    public String submittedText = "";
    public String typedLongText = "";
    public String submittedLongText = "";

    public static boolean ready;

    // --- Encoded string table ---
    private static String[] strings = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };

    // Characters accepted for text input
    private static String allowedChars = fromXorChars(toXorChars(""));

    // ======================================================================
    // Hooks for subclasses
    // ======================================================================

    protected void onCreate()
    {
    }

    /**
     * The input handlers and this hook are synchronized on the applet, so a tick and a key or
     * mouse event never run at the same time.
     */
    protected synchronized void onTick()
    {
    }

    protected void onShutdown()
    {
    }

    protected synchronized void onRender()
    {
    }

    protected void onRepaint()
    {
    }

    // ======================================================================
    // Window management
    // ======================================================================

    // Starts the game in its own window.
    public static void main(String args[])
    {
        // Passes false for fullscreen; initWindow() does not itself start any loading, because
        // run() does that on the new thread while phase is 1.
        new GameApplet().initWindow(512, 344, "GameApplet", false);
    }

    // Standalone mode: creates an AppletFrame and starts the main loop.
    protected final void initWindow(int width, int height, String title, boolean fullscreen)
    {
        // Clearing inBrowser means shutdown() ends with System.exit(0).
        inBrowser = false;
        this.width = width;
        this.height = height;
        Config.codeBase = getCodeBase();
        frame = new AppletFrame(this, width, height, title, fullscreen, false);
        phase = 1;
        thread = new Thread(this);
        thread.start();
        thread.setPriority(Thread.MIN_PRIORITY);
    }

    protected final boolean isInBrowser()
    {
        return inBrowser;
    }

    protected final void setFrameRate(int fps)
    {
        // Integer division: 50 fps gives 20 ms and 60 fps gives 16 ms; fps must be 1 to 1000,
        // since 0 throws and anything above 1000 gives a delay of 0, which stop() then divides by.
        frameDelay = 1000 / fps;
    }

    protected final void resetFrameTimes()
    {
        // Zeroed slots make run() reuse the previous tick rate and sleep until real timestamps
        // fill the ring again, so a long pause is not counted as a slow frame.
        for (int i = 0; i < 10; i++)
        {
            frameTimes[i] = 0L;
        }
    }

    // ======================================================================
    // Input events
    // ======================================================================

    public synchronized boolean keyDown(Event evt, int key)
    {
        // The hook runs before lastKey is updated, so the subclass still sees the previous key
        // there.
        onKeyDown(key);
        lastKey = key;
        lastKeyCode = key;
        idleTicks = 0;
        if(key == Event.LEFT)
        {
            leftPressed = true;
        }
        if(key == Event.RIGHT)
        {
            rightPressed = true;
        }
        if(key == Event.UP)
        {
            upPressed = true;
        }
        if(key == Event.DOWN)
        {
            downPressed = true;
        }
        if(key == ' ')
        {
            spacePressed = true;
        }
        if(key == 'n')
        {
            mPressed = true;
        }
        if(key == 'N')
        {
            mPressed = true;
        }
        if(key == 'm')
        {
            mPressed = true;
        }
        if(key == 'M')
        {
            mPressed = true;
        }
        if(key == '{')
        {
            openBracePressed = true;
        }
        if(key == '}')
        {
            closeBracePressed = true;
        }
        if(key == Event.F1)
        {
            toggled = !toggled;
        }
        // Linear scan of allowedChars; only listed characters reach the text buffers, so arrow
        // keys, Backspace and Enter are never appended.
        boolean allowed = false;
        for (int i = 0; i < allowedChars.length(); i++)
        {
            if(key == allowedChars.charAt(i))
            {
                allowed = true;
            }
        }

        // The short buffer is capped at 20 characters and the long one at 80; once a cap is
        // reached further characters are dropped, not shifted in.
        if(allowed)
        {
            if(typedText.length() < 20)
            {
                typedText = typedText + (char)key;
            }
        }
        if(allowed)
        {
            if(typedLongText.length() < 80)
            {
                typedLongText = typedLongText + (char)key;
            }
        }
        // Backspace trims one character from each buffer independently and does nothing on an
        // empty buffer.
        if(key == Event.BACK_SPACE)
        {
            if(typedText.length() > 0)
            {
                typedText = typedText.substring(0, typedText.length() - 1);
            }
        }
        if(key == Event.BACK_SPACE)
        {
            if(typedLongText.length() > 0)
            {
                typedLongText = typedLongText.substring(0, typedLongText.length() - 1);
            }
        }
        // Event.ENTER is the newline key; submitting copies both buffers but does not clear them,
        // so the caller must reset typedText and typedLongText itself.
        if(key == Event.ENTER)
        {
            submittedText = typedText;
            submittedLongText = typedLongText;
            return true;
        }
        // A carriage return (13) submits the same way as Enter.
        if(key == 13)
        {
            submittedText = typedText;
            submittedLongText = typedLongText;
        }
        return true;
    }

    protected void onKeyDown(int key)
    {
    }

    public synchronized boolean keyUp(Event evt, int key)
    {
        // Only lastKey is cleared; lastKeyCode keeps the most recently pressed key after release.
        lastKey = 0;
        if(key == Event.LEFT)
        {
            leftPressed = false;
        }
        if(key == Event.RIGHT)
        {
            rightPressed = false;
        }
        if(key == Event.UP)
        {
            upPressed = false;
        }
        if(key == Event.DOWN)
        {
            downPressed = false;
        }
        if(key == ' ')
        {
            spacePressed = false;
        }
        if(key == 'n')
        {
            mPressed = false;
        }
        if(key == 'N')
        {
            mPressed = false;
        }
        if(key == 'm')
        {
            mPressed = false;
        }
        if(key == 'M')
        {
            mPressed = false;
        }
        if(key == '{')
        {
            openBracePressed = false;
        }
        if(key == '}')
        {
            closeBracePressed = false;
        }
        return true;
    }

    public final synchronized boolean mouseMove(Event evt, int x, int y)
    {
        mouseX = x;
        mouseY = y;
        // Any plain move sets the button back to 0, since no button is held during a move event.
        mouseButton = 0;
        idleTicks = 0;
        return true;
    }
    public final synchronized boolean mouseUp(Event evt, int x, int y)
    {
        mouseX = x;
        mouseY = y;
        mouseButton = 0;
        return true;
    }

    public final synchronized boolean mouseDown(Event evt, int x, int y)
    {
        mouseX = x;
        mouseY = y;
        // In AWT 1.0 events a right click arrives with the meta modifier, which is how 2 is told
        // apart from 1.
        if(evt.metaDown())
        {
            mouseButton = 2;
        } else
        {
            mouseButton = 1;
        }
        // lastButton keeps the button of the latest press after mouseUp() has reset mouseButton to
        // 0.
        lastButton = mouseButton;
        idleTicks = 0;
        onMousePressed(mouseButton, x, y);
        return true;
    }

    protected void onMousePressed(int button, int x, int y)
    {
    }

    /**
     * Updates position and held button during a drag; unlike mouseDown() it neither resets
     * idleTicks nor calls onMousePressed().
     */
    public final synchronized boolean mouseDrag(Event evt, int x, int y)
    {
        mouseX = x;
        mouseY = y;
        if(evt.metaDown())
        {
            mouseButton = 2;
        } else
        {
            mouseButton = 1;
        }
        return true;
    }

    // ======================================================================
    // Applet lifecycle
    // ======================================================================

    // Called once by the browser. Sets up defaults and starts the main loop
    // on a daemon thread; the assets are loaded in run().
    public final void init()
    {
        // Marks browser mode so shutdown() returns instead of exiting the VM that hosts the
        // browser.
        inBrowser = true;
        System.out.println(strings[23]);
        width = 512;
        height = 344;
        phase = 1;
        Config.codeBase = getCodeBase();
        // The loop runs on a daemon thread, and the thread field is not assigned here, so it stays
        // null in browser mode.
        startDaemon(this);
    }

    public final void start()
    {
        // A negative state means destroy or shutdown has begun, and it is not undone; otherwise
        // any stop countdown is cancelled.
        if (state >= 0)
        {
            state = 0;
        }
    }

    public final void stop()
    {
        if (state >= 0)
        {
            // Starts a countdown in loop passes, roughly four seconds: with a 20 ms delay state
            // becomes 200, and run() shuts down when it reaches 0 unless start() resets it first.
            state = 4000 / frameDelay;
        }
    }

    // Browser tears down the applet. Gives the main loop time to notice,
    // then shuts down and stops the loop thread.
    public final void destroy()
    {
        // The loop exits on the next pass once state is negative, and then calls shutdown()
        // itself, which moves state to -2.
        state = -1;
        try
        {
            Thread.sleep(5000L);
        }
        catch (Exception ignored)
        {
        }
        // If the loop already shut down (state -2), or start() reset state during the sleep, there
        // is nothing left to do here.
        if (state != -1)
        {
            return;
        }
        System.out.println(strings[0]);
        shutdown();
        // In browser mode the thread field was never set, so this returns here.
        if (thread == null)
        {
            return;
        }
        thread.stop();
        thread = null;
    }
    
    private final void shutdown()
    {
        // Setting -2 first keeps the loop from running again and tells destroy() that shutdown
        // already happened.
        state = -2;
        System.out.println(strings[1]);
        onShutdown();
        try
        {
            Thread.sleep(1000L);
        }
        catch (Exception ignored) { }
        if (frame != null)
        {
            frame.dispose();
        }
        // In a browser the VM belongs to the browser, so only a standalone window exits the
        // process.
        if (inBrowser)
        {
            return;
        }
        System.exit(0);
    }


    // ======================================================================
    // Main loop
    //
    // Fixed-rate logic ticks are decoupled from rendering. Each iteration:
    //   1. Derive the tick step (limitRate) from the time the last 10 frames took
    //   2. Sleep for remainder ms
    //   3. Fire onTick() until the accumulator reaches 256 (at most maxSteps)
    //   4. Render via onRender()
    //
    // State:
    //   state > 0  : stop() countdown, shutdown when it reaches 0
    //   state = 0  : running
    //   state = -1 : destroy() was called
    //   state = -2 : shutdown() has run
    // ======================================================================

    public final void run()
    {
        // index selects the ring slot holding the oldest timestamp, which is overwritten each
        // pass.
        int index = 0;
        // Assets load only while phase is 1, so running this method again after start-up skips
        // straight to the loop; phase 2 during loading lets paint() show the progress screen.
        if (phase == 1)
        {
            // First-time initialization: load assets, then call onCreate()
            phase = 2;
            drawSurface = getGraphics();
            loadAssets();
            showProgress(0, strings[24]);
            onCreate();
            phase = 0;
        }
        // limitRate is the accumulator gain per tick in 1/256 units: 256 means one tick per pass,
        // 128 means two.
        int limitRate = 256;
        int remainder = 1;
        // Fixed-point accumulator (units of 1/256)
        int elapsedAccum = 0;
        for (int i = 0; i < 10; i++)
        {
            frameTimes[i] = System.currentTimeMillis();
        }

        // --- Main loop ---
        while (state >= 0)
        {
            // Graceful stop in progress: count down and then shutdown
            if (state > 0)
            {
                // Counts one pass per decrement; reaching 0 ends the loop after shutdown().
                state--;
                if (state == 0)
                {
                    shutdown();
                    thread = null;
                    return;
                }
            }
            // Saved so that a zero slot, set by resetFrameTimes(), can reuse the previous rate and
            // sleep.
            int lastRate = limitRate;
            int lastRemainder = remainder;
            limitRate = 300;
            remainder = 1;
            long now = System.currentTimeMillis();
            if (frameTimes[index] == 0L)
            {
                limitRate = lastRate;
                remainder = lastRemainder;
            } else
            if (now > frameTimes[index])
            {
                // The slot is ten passes old, so this is 256 times the target time over the
                // measured time: at 20 ms per frame, 10 passes in 200 ms give 256, and 10 passes
                // in 400 ms give 128, that is two ticks per pass.
                limitRate = (int)(2560 * frameDelay / (now - frameTimes[index]));
            }
            // The floor of 25 limits catch-up to 11 ticks per pass, since 256/25 rounds up to 11.
            if (limitRate < 25)
            {
                limitRate = 25;
            }
            // Running ahead of target: one tick per pass, and sleep the gap instead. Ten passes in
            // 100 ms at a 20 ms delay give 20 - 100/10 = 10 ms; if the clock has not advanced, the
            // limit stays 300 and the sleep is at least frameDelay.
            if (limitRate > 256)
            {
                limitRate = 256;
                remainder = (int)(frameDelay - (now - frameTimes[index]) / 10L);
                if (remainder < minFrameDelay)
                {
                    remainder = minFrameDelay;
                }
            }
            try
            {
                Thread.sleep(remainder);
            }
            catch (InterruptedException ex)
            {
            }
            // Slot index now holds this pass's start time and index moves to the next-oldest slot.
            frameTimes[index] = now;
            index = (index + 1) % 10;

            // Moving the stored timestamps forward by the sleep keeps the sleep out of the next
            // measurement, so the rate reflects only work time; zero slots stay empty.
            if (remainder > 1)
            {
                for (int i = 0; i < 10; i++)
                {
                    if (frameTimes[i] != 0L)
                    {
                        frameTimes[i] += remainder;
                    }
                }
            }

            // Ticks run until a full 256 units has built up; with limitRate 128 and an empty
            // accumulator that is two calls to onTick().
            int steps = 0;
            while (elapsedAccum < 256)
            {
                onTick();
                elapsedAccum += limitRate;
                steps++;
                if (steps > maxSteps)
                {
                    // Lagged: drop the backlog
                    elapsedAccum = 0;
                    counter += 6;
                    if (counter > 25)
                    {
                        counter = 0;
                        toggled = true;
                    }
                    break;
                }
            }
            counter--;
            // The accumulator stays below 256 before its last add and the add is at most 256, so
            // masking subtracts exactly 256 and keeps the fraction for the next pass, e.g. 300
            // becomes 44.
            elapsedAccum &= 0xFF;
            onRender();
        }
        // Reached when destroy() set -1; after shutdown() the state is -2 and no second shutdown
        // runs.
        if (state == -1)
        {
            shutdown();
        }
        thread = null;
    }

    // ======================================================================
    // Rendering - drawing loading screen or game frame
    // ======================================================================

    public final void update(Graphics g)
    {
        // Skips AWT's default clear of the background, leaving all drawing to paint().
        paint(g);
    }

    public final void paint(Graphics g)
    {
        // During loading the screen is redrawn from the stored progress and status; until the logo
        // has loaded, and in phase 1, nothing is drawn.
        if (phase == 2)
        {
            if (logoImage != null)
            {
                // Main loading screen
                showProgress(progress, statusText);
                return;
            }
        }
        if (phase == 0)
        {
            onRepaint();
        }
    }

    // ======================================================================
    // Asset loading
    // ======================================================================

    private final void loadAssets()
    {
        // Blanks the whole surface before anything else, so an early return below still leaves a
        // black screen.
        drawSurface.setColor(Color.black);
        drawSurface.fillRect(0, 0, width, height);

        // Load and decode the logo shown on the loading screen
        byte logoArchive[] = loadResource(strings[13], strings[15], 0);
        // Without the logo, logoImage stays null and none of the other assets are loaded.
        if (logoArchive == null)
        {
            return;
        }
        // The decoded bytes, not the raw resource, are what decodeLogo() parses.
        logoArchive = Config.decode(strings[11], 0, logoArchive);

        logoImage = decodeLogo(logoArchive);

        // Load the remaining assets
        ImageLoader.load(strings[7], 0, this);
        // Each call passes a string-table entry, a slot number from 0 to 7, and this applet.
        ImageLoader.load(strings[14], 1, this);
        ImageLoader.load(strings[10], 2, this);
        ImageLoader.load(strings[12], 3, this);
        ImageLoader.load(strings[9], 4, this);
        ImageLoader.load(strings[17], 5, this);
        ImageLoader.load(strings[16], 6, this);
        ImageLoader.load(strings[8], 7, this);
    }

    // ======================================================================
    // Loading progress display
    // ======================================================================

    // Draws the loading screen with a progress bar.
    // Progress (0-100) determines bar width; status text is drawn on it.
    private final void showProgress(int progress, String status)
    {
        try
        {
            // Centers a 281x148 logo box; for 512x344 that gives x = 115 and y = 98.
            int x = (width - 281) / 2;
            int y = (height - 148) / 2;
            drawSurface.setColor(Color.black);
            drawSurface.fillRect(0, 0, width, height);
            drawSurface.drawImage(logoImage, x, y, this);
            // The bar sits 2 px in and 90 px down inside the logo box, at 117,188 in the 512x344
            // example.
            x += 2;
            y += 90;
            this.progress = progress;
            statusText = status;
            // Storing progress and status lets paint() redraw the same screen after an expose.
            drawSurface.setColor(new Color(132, 132, 132));
            drawSurface.drawRect(x - 2, y - 2, 280, 23);
            // The bar interior is 277 px wide, so 50 percent fills 138 px.
            drawSurface.fillRect(x, y, (277 * progress) / 100, 20);
            drawSurface.setColor(new Color(198, 198, 198));
            // x + 138 is the bar's horizontal middle, so the status is centered over the bar.
            drawCentered(drawSurface, status, titleFont, x + 138, y + 10);
            drawCentered(drawSurface, strings[6], boldFont, x + 138, y + 30);
            drawCentered(drawSurface, strings[5], boldFont, x + 138, y + 44);
        }
        catch (Exception ignored) { }
    }

    // Partial progress update during asset loading - redraws just the bar,
    // not the whole screen.
    protected final void updateProgress(int progress, String status)
    {
        try
        {
            // Same geometry as showProgress(), so the bar lands exactly on the frame that
            // showProgress() drew.
            int x = (width - 281) / 2;
            int y = (height - 148) / 2;
            x += 2;
            y += 90;
            this.progress = progress;
            statusText = status;
            int barWidth = (277 * progress) / 100;
            drawSurface.setColor(new Color(132, 132, 132));
            drawSurface.fillRect(x, y, barWidth, 20);
            drawSurface.setColor(Color.black);
            // Black fill over the rest of the bar, together with the gray part, covers the whole
            // 277x20 interior, erasing the previous status text and any longer bar from before.
            drawSurface.fillRect(x + barWidth, y, 277 - barWidth, 20);
            drawSurface.setColor(new Color(198, 198, 198));
            drawCentered(drawSurface, status, titleFont, x + 138, y + 10);
        }
        catch (Exception ignored) { }
    }

    protected final void drawCentered(Graphics g, String text, Font font, int x, int y)
    {
        // In window mode the metrics come from the frame, which is where drawing happens.
        FontMetrics fm = (frame != null ? frame : this).getFontMetrics(font);
        g.setFont(font);
        // x is the text center; adding a quarter of the line height moves the baseline so the text
        // sits near y vertically.
        g.drawString(text, x - fm.stringWidth(text) / 2, y + fm.getHeight() / 4);
    }



    // ======================================================================
    // Logo image decoder (8-bit indexed image for loading screen)
    //
    // Format layout at byte offset 0:
    //   Bytes 12-13:  width  (low byte first)
    //   Bytes 14-15:  height (low byte first)
    //   Bytes 18+:    256-entry palette (3 bytes each, stored blue, green, red)
    //   Bytes 786+:   pixel indices (1 byte per pixel, row-major, bottom-up)
    //
    // Total header = 786 bytes. Pixel data follows immediately.
    // ======================================================================

    private final Image decodeLogo(byte data[])
    {
        // Two-byte little-endian values: bytes 12 and 13 of 0x19 and 0x01 give 25 + 256 = 281.
        int imageWidth = (data[13] & 0xff) * 256 + (data[12] & 0xff);
        int imageHeight = (data[15] & 0xff) * 256 + (data[14] & 0xff);
        byte reds[] = new byte[256];
        byte greens[] = new byte[256];
        byte blues[] = new byte[256];
        for(int i = 0; i < 256; i++)
        {
            // Each entry is stored blue, green, red, so red is at offset +2 and blue at +0.
            reds[i] = data[20 + i * 3];
            greens[i] = data[19 + i * 3];
            blues[i] = data[18 + i * 3];
        }

        IndexColorModel cm = new IndexColorModel(8, 256, reds, greens, blues);
        byte pixels[] = new byte[imageWidth * imageHeight];
        int pos = 0;
        // Rows are stored bottom-up, so reading from the last row down makes output row 0 the top
        // of the image.
        for(int y = imageHeight - 1; y >= 0; y--)
        {
            for(int x = 0; x < imageWidth; x++)
            {
                // 786 is 18 header bytes plus 256 palette entries of 3 bytes each.
                pixels[pos++] = data[786 + x + y * imageWidth];
            }

        }

        // Scan stride equals the width because the row order was flipped into a packed top-down
        // array.
        return createImage(new MemoryImageSource(imageWidth, imageHeight, cm, pixels, 0, imageWidth));
    }

    // ======================================================================
    // Raw resource loading
    //
    // Reads a 6-byte header holding the unpacked size (first 3 bytes) and
    // the stored size (next 3 bytes), then the stored bytes in 1000-byte
    // chunks, updating the progress bar after each chunk. When the two sizes
    // differ, the data is unpacked with ByteArrays.unpack().
    // ======================================================================

    protected byte[] loadResource(String resourceName, String statusName, int progressOffset)
    {
        byte result[] = null;
        int unpackedLen = 0;
        int packedLen = 0;
        DataInputStream dataStream = null;
        try
        {
            // The bar stays at progressOffset for the whole load; per-stage progress only appears
            // in the status text.
            updateProgress(progressOffset, strings[18] + statusName + strings[22]);
            dataStream = new DataInputStream(Config.openResource(resourceName));

            byte header[] = new byte[6];
            dataStream.readFully(header, 0, 6);
            // Both lengths are 3-byte big-endian: 01 02 03 gives 65536 + 512 + 3 = 66051, and the
            // maximum is 16,777,215.
            unpackedLen = ((header[0] & 0xff) << 16) + ((header[1] & 0xff) << 8) + (header[2] & 0xff);
            packedLen = ((header[3] & 0xff) << 16) + ((header[4] & 0xff) << 8) + (header[5] & 0xff);

            updateProgress(progressOffset, strings[18] + statusName + strings[19]);
            int done = 0;
            // A zero stored size makes an empty array and skips the loop, so the percent division
            // below never runs with 0.
            result = new byte[packedLen];
            while (done < packedLen)
            {
                // Reads in chunks of at most 1000 bytes so the status can update between reads;
                // 2500 bytes read as 1000, 1000, 500.
                int chunk = packedLen - done;
                if (chunk > 1000)
                {
                    chunk = 1000;
                }
                // readFully blocks until the chunk is complete and throws at a premature end,
                // which sends control to the catch.
                dataStream.readFully(result, done, chunk);
                done += chunk;
                // Maps bytes read onto 5 to 100: after 1000 of 2500 bytes that is 5 + 95000/2500 =
                // 43.
                updateProgress(progressOffset, strings[18] + statusName + strings[21] + (5 + (done * 95) / packedLen));
            }
            dataStream.close();
        }
        catch (IOException _ex)
        {
            // Any read failure discards partial data; callers get null.
            result = null;
            if (dataStream != null)
            {
                try
                {
                    dataStream.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        // This final status update runs on success and on failure alike.
        updateProgress(progressOffset, strings[20] + statusName);
        // Equal sizes mean the data was stored unpacked and is returned as read.
        if (result == null || unpackedLen == packedLen)
        {
            return result;
        }
        // The output is sized from the header, so unpack() must fill exactly unpackedLen bytes.
        byte out[] = new byte[unpackedLen];
        
        ByteArrays.unpack(out, unpackedLen, result, packedLen, 0);
        return out;
    }
    
    public Graphics getGraphics()
    {
        // In window mode all drawing goes to the frame rather than to the applet, which has no
        // browser surface.
        if (frame == null)
        {
            return super.getGraphics();
        }
        return frame.getGraphics();
    }

    public Image createImage(int width, int height)
    {
        if (frame == null)
        {
            return super.createImage(width, height);
        }
        return frame.createImage(width, height);
    }

    public URL getCodeBase()
    {
        URL url = null;
        try
        {
            // A malformed base string is swallowed, so this returns null.
            url = new URL(UrlHelper.getBaseUrl());
        }
        catch (MalformedURLException _ex)
        {
        }
        return url;
    }

    public URL getDocumentBase()
    {
        return super.getDocumentBase();
    }

    public String getParameter(String key)
    {
        return super.getParameter(key);
    }

    // Opens a socket with a 30 s read timeout and TCP_NODELAY. When
    // isInBrowser(), connects to the code base host; otherwise to the given host.
    protected Socket openSocket(String host, int port)
        throws IOException
    {
        Socket socket;

        // In a browser the host argument is ignored and the connection always goes to the code
        // base host.
        if(isInBrowser())
        {
            socket = new Socket(InetAddress.getByName(getCodeBase().getHost()), port);
        } else
        {
            socket = new Socket(InetAddress.getByName(host), port);
        }
        // Blocking reads throw SocketTimeoutException after 30 s; TCP_NODELAY turns off Nagle
        // batching so small writes go out at once.
        socket.setSoTimeout(30000);
        socket.setTcpNoDelay(true);
        return socket;
    }
    protected void startDaemon(Runnable runnable)
    {
        Thread daemon = new Thread(runnable);
        // A daemon thread does not keep the VM alive once the other threads end.
        daemon.setDaemon(true);
        daemon.start();
    }

    // String table decoding helpers
    private static char[] toXorChars(String s)
    {
        char chars[] = s.toCharArray();
        // Only a one-character string is changed here, XOR 0x62 on its single char; any other
        // length passes through unchanged.
        if(chars.length == 1)
        {
            chars[0] ^= 0x62;
        }

        return chars;
    }

    private static String fromXorChars(char chars[])
    {
        // XORs each char in place with a key that repeats every five positions: 0x2d, 0x54, 0x3e,
        // 0x07, then 0x62.
        for(int i = 0; i < chars.length; i++)
        {
            // Cases 0 to 3 continue past the shared line below, so only position 4 of each cycle
            // gets the 0x62 XOR.
            switch(i % 5)
            {
            case 0:
                chars[i] ^= 0x2d;
                continue;

            case 1:
                chars[i] ^= 0x54;
                continue;

            case 2:
                chars[i] ^= 0x3e;
                continue;

            case 3:
                chars[i] ^= 7;
                continue;
            }
            chars[i] ^= 0x62;
        }

        // Interning makes equal results share one String instance.
        return (new String(chars)).intern();
    }
}
