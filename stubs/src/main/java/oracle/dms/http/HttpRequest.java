// Stand-in for the outside monitoring library's HTTP helpers (oracle.dms.http.HttpRequest).
package oracle.dms.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpRequest
{
    /** Reads a body of the given length, or up to its end when the length is unknown (< 0). */
    public static byte[] read(InputStream in, int len) throws IOException
    {
        if (len < 0)
            return in.readAllBytes();
        byte[] b = new byte[len];
        new DataInputStream(in).readFully(b);
        return b;
    }
}
