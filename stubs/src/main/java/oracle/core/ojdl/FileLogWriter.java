// Stand-in for the outside diagnostic logging library's file writer (oracle.core.ojdl.FileLogWriter):
// appends log lines to one file.
package oracle.core.ojdl;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FileLogWriter
{
    private final PrintWriter m_out;

    public FileLogWriter(String path) throws IOException
    {
        m_out = new PrintWriter(new FileWriter(path, true));
    }

    public synchronized void write(String line)
    {
        m_out.println(line);
    }

    public synchronized void flush()
    {
        m_out.flush();
    }

    public synchronized void close()
    {
        m_out.close();
    }
}
