/*
 * Holds the shared code-base URL and two readers. openResource() fetches a named resource over the
 * code base's protocol, and decode() picks one entry out of an in-memory ZIP archive.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// ---------------------------------------------------------------------------
// Config - the code base that the resources are read from, and the archives
// (ZIP) that hold their entries.
// ---------------------------------------------------------------------------

public class Config
{
    public static URL codeBase;             // set by init() and initWindow()

    // Opens resource name, resolved against the code base.
    public static InputStream openResource(String name)
        throws IOException
    {
        // A relative name replaces the last path segment of the code base, so file:/d/logo.dat
        // with name stored gives file:/d/stored.
        return new URL(codeBase, name).openStream();
    }

    // Returns the bytes of entry name of the archive that starts at offset,
    // or null when the archive has no such entry.
    public static byte[] decode(String name, int offset, byte archive[])
    {
        try
        {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive, offset, archive.length - offset));
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
            {
                if (entry.getName().equals(name))
                {
                    // Entries are scanned in order and the first equal name wins, and
                    // readAllBytes() reads only to the end of that entry. A malformed archive
                    // lands in the catch and gives null, like a missing entry.
                    return zip.readAllBytes();
                }
            }
        }
        catch (IOException ignored)
        {
        }
        return null;
    }
}
