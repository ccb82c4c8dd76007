/*
 * Wraps a one-shot zlib Inflater: the whole input is set at once, and a single inflate() call
 * fills out from index 0.
 */
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

// ---------------------------------------------------------------------------
// ByteArrays - unpacks the stored bytes of a packed (zlib) resource.
// ---------------------------------------------------------------------------

public class ByteArrays
{
    // Inflates inLen bytes of in, from inOffset, into the first outLen bytes of out.
    public static void unpack(byte out[], int outLen, byte in[], int inLen, int inOffset)
    {
        Inflater inflater = new Inflater();
        inflater.setInput(in, inOffset, inLen);
        try
        {
            inflater.inflate(out, 0, outLen);
        }
        catch (DataFormatException ex)
        {
            throw new IllegalArgumentException(ex);
        }
        finally
        {
            // end() in finally frees the inflater's native memory on success and on error alike.
            // Corrupt input leaves as an unchecked IllegalArgumentException.
            inflater.end();
        }
    }
}
