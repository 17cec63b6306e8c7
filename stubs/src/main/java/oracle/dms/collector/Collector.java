// Stand-in for the outside monitoring library's collector (oracle.dms.collector.Collector): gathers the metrics of every
// Spy in its address book, and holds the log writer of the property oracle.dms.collector.logfile.
package oracle.dms.collector;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.core.ojdl.FileLogWriter;
import oracle.dms.address.AddressBook;
import oracle.dms.address.AddressEntry;
import oracle.dms.http.HttpRequest;
import oracle.dms.instrument.Level;
import oracle.dms.instrument.Logger;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.Sensor;
import oracle.dms.util.DMSNLSupport;
import oracle.dms.util.DMSProperties;
import oracle.dms.util.DMSUtil;
import oracle.dms.util.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Collector
{
    private static AddressBook s_book;
    private static FileLogWriter s_writer;
    private static Logger s_logger = Logger.create(DMSUtil.genCompNounPath("logger/Collector"), null);

    /** Starts the collector under a name, with the settings of a properties file if one is given. */
    public static void init(String name, String propertiesFile) throws IOException
    {
        if (propertiesFile != null)
            try (InputStream in = new FileInputStream(propertiesFile))
            {
                Properties p = new Properties();
                p.load(in);
                for (String k : p.stringPropertyNames())
                    DMSProperties.setProperty(k, p.getProperty(k));
            }
        s_logger = Logger.create(DMSUtil.genCompNounPath("logger/" + name), DMSNLSupport.getString("COL_logger"));
    }

    /** The writer of the collector's log file, or null when none is set or it can't be opened. */
    public static synchronized FileLogWriter getLogWriter()
    {
        String f = DMSProperties.getProperty("oracle.dms.collector.logfile");
        if (s_writer == null && f != null && f.length() > 0)
            try
            {
                s_writer = new FileLogWriter(f);
            }
            catch (IOException e)
            {
                System.err.println(f + ": " + e);
            }
        return s_writer;
    }

    public static synchronized AddressBook getAddressBook()
    {
        if (s_book == null)
            s_book = new AddressBook();
        return s_book;
    }

    public static synchronized void shutdown()
    {
        if (s_writer != null)
            s_writer.close();
        s_writer = null;
        getAddressBook().cleanup();
    }

    /** The metrics of every Spy, each process as a noun "name:pid@host" below a root of their own. */
    public static Noun collect()
    {
        Noun root = new Noun(null, "", null);
        getAddressBook().discoverAddresses(true);
        for (AddressEntry a : getAddressBook().getAddresses())
        {
            DMSConnector c = DMSConnector.getConnector(a, "format=pdml&units=true&description=true&value=true");
            try
            {
                Element e = XmlUtil.parse(c.connect());
                read(new Noun(root, DMSUtil.getProcessName(e.getAttribute("name"), Integer.parseInt(e.getAttribute("id")), a.getGroup()) + '@' + e.getAttribute("host"), "process"),
                    XmlUtil.getChildByName(e, "statistics"));
            }
            catch (Exception e)
            {
                s_logger.log(Level.NOTIFICATION, a.toString(false) + ": " + e);
            }
            finally
            {
                c.close();
            }
        }
        return root;
    }

    private static void read(Noun noun, Element parent)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
                continue;
            Element e = (Element)n;
            if (e.getTagName().equals("noun"))
                read(new Noun(noun, e.getAttribute("name"), e.getAttribute("type")), e);
            else if (e.getTagName().equals("metric"))
            {
                Element v = XmlUtil.getChildByName(e, "value"), d = XmlUtil.getChildByName(e, "description");
                noun.sensor(new Sensor.Value(e.getAttribute("name"), e.getAttribute("units"), d == null ? "" : XmlUtil.getText(d), v == null ? "" : XmlUtil.getText(v)));
            }
        }
    }

    /** Sends the query to every Spy; their answers, each after a line "address?query". */
    public static String forward(String query)
    {
        StringBuilder sb = new StringBuilder();
        getAddressBook().discoverAddresses(true);
        for (AddressEntry a : getAddressBook().getAddresses())
        {
            DMSConnector c = DMSConnector.getConnector(a, query);
            sb.append(a.toString(false)).append('?').append(query).append('\n');
            try
            {
                sb.append(new String(HttpRequest.read(c.connect(), c.getContentLength()), "UTF-8"));
            }
            catch (Exception e)
            {
                sb.append(e).append('\n');
            }
            finally
            {
                c.close();
            }
        }
        return sb.toString();
    }
}
