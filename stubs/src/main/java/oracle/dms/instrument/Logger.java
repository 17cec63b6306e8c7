// Stand-in for the outside monitoring library's logger (oracle.dms.instrument.Logger): writes messages up to its level to
// the Collector's log file, or to standard error when there is none.
package oracle.dms.instrument;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import oracle.core.ojdl.FileLogWriter;
import oracle.core.ojdl.LogMessage;
import oracle.dms.collector.Collector;

public class Logger
{
    private final String m_path;
    private Level m_level = Level.NOTIFICATION;

    private Logger(String path)
    {
        m_path = path;
    }

    public static Logger create(String path, String desc)
    {
        return new Logger(path);
    }

    public void setLogLevel(Level level)
    {
        m_level = level;
    }

    public void log(Level level, String msg)
    {
        log(level, msg, null);
    }

    public void log(Level level, String msg, Throwable t)
    {
        if (level.m_value > m_level.m_value)
            return;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        LogMessage.InstanceId id = CorrelationContext.getInstanceId();
        pw.print(new Date() + " [" + m_path + "] [" + level.m_name + "] " + (id != null ? "[" + id + "] " : "") + msg);
        if (t != null)
        {
            pw.println();
            t.printStackTrace(pw);
        }
        FileLogWriter w = Collector.getLogWriter();
        if (w != null)
            w.write(sw.toString());
        else
            System.err.println(sw);
    }
}
