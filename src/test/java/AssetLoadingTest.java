/*
 * Writes resources into a temporary folder in the format that resource() builds, points the code
 * base at them, and reads them back through GameApplet.loadResource(), ImageLoader and the loading
 * screen. One test checks openSocket() against a local server.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Loading from the code base, with a temporary folder as the code base.
public class AssetLoadingTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadResourceReadsStoredAndPackedResources() throws Exception
    {
        // The text is 48 bytes long, so each header starts 0, 0, 48. The cut short copy keeps the
        // 6 header bytes and 14 data bytes while its header still claims 48, and it must read as
        // null, just like a missing file.
        byte data[] = "the bytes of a resource, the bytes of a resource".getBytes();
        write("stored", resource(data, false));
        write("packed", resource(data, true));
        write("cut short", Arrays.copyOf(resource(data, false), 20));
        Config.codeBase = folder.getRoot().toURI().toURL();
        TestGame game = new TestGame();
        assertArrayEquals(data, game.loadResource("stored", "", 0));
        assertArrayEquals(data, game.loadResource("packed", "", 0));
        assertNull(game.loadResource("missing", "", 0));
        assertNull(game.loadResource("cut short", "", 0));
    }

    @Test
    public void loadingScreenShowsTheLogoOfTheDataFile() throws Exception
    {
        // an 8-bit colour-mapped TGA, 130 x 2, bottom row first: red over blue
        byte tga[] = new byte[786 + 260];
        tga[1] = 1;
        tga[2] = 1;
        tga[6] = 1;
        tga[7] = 24;
        tga[12] = (byte)130;
        tga[14] = 2;
        tga[16] = 8;
        tga[18 + 3 + 2] = (byte)255;        // entry 1 red, stored blue, green, red
        tga[18 + 6] = (byte)255;            // entry 2 blue
        Arrays.fill(tga, 786, 786 + 130, (byte)2);
        Arrays.fill(tga, 786 + 130, 786 + 260, (byte)1);
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(archive);
        zip.putNextEntry(new ZipEntry(""));     // the logo's entry name is a blank hidden string
        zip.write(tga);
        zip.close();
        File data = write("logo.dat", resource(archive.toByteArray(), true));
        // The property is set rather than Config.codeBase, because init() takes the code base from
        // the property.
        System.setProperty("codebase", data.toURI().toString());
        GameApplet.frame = null;
        TestGame game = new TestGame()
        {
            protected void onCreate()
            {
                // still loading: an expose draws the loading screen again
                Graphics g = screen.getGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, 512, 344);
                paint(g);
                super.onCreate();
            }
        };
        game.screen = new BufferedImage(512, 344, BufferedImage.TYPE_INT_RGB);
        game.init();
        assertTrue(game.created.await(10, SECONDS));
        // Columns 115 and 244 are the two ends of the 130-pixel logo. Red at row 98 over blue at
        // row 99 shows that the top row, stored last, is drawn above.
        assertEquals(0xff0000, game.screen.getRGB(115, 98) & 0xffffff);
        assertEquals(0xff0000, game.screen.getRGB(244, 98) & 0xffffff);
        assertEquals(0x0000ff, game.screen.getRGB(115, 99) & 0xffffff);
        assertEquals(0x848484, game.screen.getRGB(115, 186) & 0xffffff);
        assertEquals(0, game.screen.getRGB(5, 5) & 0xffffff);
    }

    @Test
    public void imageLoaderKeepsTheDecodedImage() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        write("image", resource(png.toByteArray(), false));
        Config.codeBase = folder.getRoot().toURI().toURL();
        // The fresh TestGame serves only as the MediaTracker's component and needs no window.
        ImageLoader.load("image", 3, new TestGame());
        assertEquals(3, ImageLoader.images[3].getWidth(null));
        assertEquals(2, ImageLoader.images[3].getHeight(null));
    }

    @Test
    public void openSocketConnectsToTheCodeBaseHost() throws Exception
    {
        // The host localhost is written into the URL, so the socket reaches the local server even
        // though the name given to openSocket() cannot resolve.
        System.setProperty("codebase", "file://localhost" + new File(folder.getRoot(), "no-such-data").toURI().getPath());
        GameApplet.frame = null;
        TestGame game = new TestGame();
        game.screen = new BufferedImage(512, 344, BufferedImage.TYPE_INT_RGB);
        game.init();
        // Port 0 takes any free port. accept() runs after openSocket() returns, so the backlog of
        // 1 holds the pending connection until then.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
            Socket socket = game.openSocket("no-such-host.invalid", server.getLocalPort());
            Socket accepted = server.accept())
        {
            assertTrue(socket.getTcpNoDelay());
            assertEquals(30000, socket.getSoTimeout());
        }
    }

    // A resource as the code base serves it: a 6-byte header with the unpacked
    // and the stored size, then the stored bytes, zlib when packed.
    private static byte[] resource(byte data[], boolean packed)
    {
        byte stored[] = data;
        if (packed)
        {
            Deflater deflater = new Deflater();
            deflater.setInput(data);
            deflater.finish();
            // The 64 spare bytes leave room for the zlib header and checksum when the data does
            // not shrink. The array is then cut to the count that deflate() returns.
            stored = new byte[data.length + 64];
            stored = Arrays.copyOf(stored, deflater.deflate(stored));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each size takes three bytes, high byte first. write() keeps only the low 8 bits of each
        // shifted value, so 48 gives 0, 0, 48.
        out.write(data.length >> 16);
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(stored.length >> 16);
        out.write(stored.length >> 8);
        out.write(stored.length);
        out.write(stored, 0, stored.length);
        return out.toByteArray();
    }

    private File write(String name, byte data[]) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }
}
