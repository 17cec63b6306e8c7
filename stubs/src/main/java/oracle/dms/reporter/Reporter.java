// Stand-in for the outside monitoring library's reporter (oracle.dms.reporter.Reporter): prints a metric tree for a Spy
// request as raw text, PDML (nested nouns and metrics) or XML (tables: the nouns of one type),
// or resets it.
package oracle.dms.reporter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dms.http.DmsServletRequest;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.Sensor;
import oracle.dms.spy.Spy;
import oracle.dms.util.DMSUtil;

import static oracle.dms.util.XmlUtil.escape;

public class Reporter
{
    /** Version of the PDML written. */
    public static final int[] VERSION_NUMS = {1, 0};

    private DmsServletRequest m_req;
    private Noun m_root;
    private String m_text;
    private boolean m_units, m_desc, m_value;

    /** A report of the tree, or of text already made when the text is not null. */
    Reporter(DmsServletRequest req, Noun root, String text)
    {
        m_req = req;
        m_root = root;
        m_text = text;
        m_units = req.getFlag("units", false);
        m_desc = req.getFlag("description", false);
        m_value = req.getFlag("value", true);
    }

    public String getContentType()
    {
        return (m_text == null && !m_req.isReset() && !m_req.getFormat().equals("raw") ? "text/xml" : "text/plain") + ";charset=UTF-8";
    }

    /** The attributes of the root element: version, process id and name, host, time. */
    private static String head()
    {
        return "version=\"" + VERSION_NUMS[0] + '.' + VERSION_NUMS[1] + "\" id=\"" + ProcessHandle.current().pid() + "\" name=\"" + escape(Spy.getProcessName())
            + "\" host=\"" + escape(DMSUtil.getLocalHostname()) + "\" timestamp=\"" + System.currentTimeMillis() + "\">";
    }

    public void printResponse(PrintWriter pw)
    {
        if (m_text != null)
            pw.print(m_text);
        else if (m_req.isReset())
            pw.println("reset " + reset(m_root) + " sensors");
        else if (m_req.getFormat().equals("pdml"))
        {
            pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pdml " + head() + "\n<statistics>");
            for (Noun c : m_root.getChildren())
                printPdml(c, pw);
            pw.println("</statistics>\n</pdml>");
        }
        else if (m_req.getFormat().equals("xml"))
        {
            Map<String, List<Noun>> tables = new TreeMap<>();
            rows(m_root, tables);
            pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tables " + head());
            for (Map.Entry<String, List<Noun>> t : tables.entrySet())
            {
                pw.println("<table name=\"" + escape(t.getKey()) + "\">");
                for (Noun n : t.getValue())
                {
                    pw.print("<row><column name=\"Name\">" + escape(n.getPath()) + "</column><column name=\"Host\">" + escape(DMSUtil.getLocalHostname())
                        + "</column><column name=\"Process\">" + escape(Spy.getProcessName()) + "</column>");
                    for (String[] m : metrics(n, true))
                        pw.print("<column name=\"" + escape(m[0]) + '"' + (m_units ? " units=\"" + escape(m[2]) + '"' : "")
                            + (m_desc ? " description=\"" + escape(m[3]) + '"' : "") + '>' + (m_value ? escape(m[1]) : "") + "</column>");
                    pw.println("</row>");
                }
                pw.println("</table>");
            }
            pw.println("</tables>");
        }
        else
            printRaw(m_root, pw);
    }

    public void clear()
    {
        m_req = null;
        m_root = null;
        m_text = null;
    }

    /** Whether the request asks for all of the noun's metrics, or for the one given (path/name). */
    private boolean wanted(Noun n, String metric)
    {
        List<String> names = m_req.getNames(), tables = m_req.getTables();
        if (!tables.isEmpty() && !tables.contains(n.getType()))
            return false;
        String p = n.getPath();
        for (String s : names)
            if (p.equals(s) || p.startsWith(s.endsWith("/") ? s : s + '/') || s.equals(metric))
                return true;
        return names.isEmpty();
    }

    /** Whether something at or below the noun can be wanted. */
    private boolean leads(Noun n)
    {
        for (String s : m_req.getNames())
            if (s.startsWith(n.getPath() + '/'))
                return true;
        return m_req.getNames().isEmpty() || wanted(n, null);
    }

    /** The noun's metrics that the request asks for (all of them if all). */
    private List<String[]> metrics(Noun n, boolean all)
    {
        List<String[]> out = new ArrayList<>(), ms = new ArrayList<>();
        for (Sensor s : n.getSensors())
            s.addMetrics(ms);
        for (String[] m : ms)
            if (all || wanted(n, n.getPath() + '/' + m[0]) || wanted(n, n.getPath() + '/' + m[4]))
                out.add(m);
        return out;
    }

    private void printRaw(Noun n, PrintWriter pw)
    {
        List<String[]> ms = metrics(n, false);
        if (!ms.isEmpty())
            pw.println(n.getPath() + (n.getType() != null && n.getType().length() > 0 ? " [type=" + n.getType() + ']' : ""));
        for (String[] m : ms)
            pw.println("    " + m[0] + ':' + (m_value ? "\t" + m[1] : "") + (m_units && m[2].length() > 0 ? "\t" + m[2] : "") + (m_desc ? "\t" + m[3] : ""));
        for (Noun c : n.getChildren())
            if (leads(c))
                printRaw(c, pw);
    }

    private void printPdml(Noun n, PrintWriter pw)
    {
        if (!leads(n))
            return;
        pw.println("<noun name=\"" + escape(n.getName()) + "\" type=\"" + escape(n.getType()) + "\">");
        for (String[] m : metrics(n, false))
            pw.println("<metric name=\"" + escape(m[0]) + '"' + (m_units ? " units=\"" + escape(m[2]) + '"' : "") + '>'
                + (m_value ? "<value>" + escape(m[1]) + "</value>" : "") + (m_desc ? "<description>" + escape(m[3]) + "</description>" : "") + "</metric>");
        for (Noun c : n.getChildren())
            printPdml(c, pw);
        pw.println("</noun>");
    }

    /** The nouns of a type, as table rows. */
    private void rows(Noun n, Map<String, List<Noun>> tables)
    {
        if (n.getType() != null && n.getType().length() > 0 && wanted(n, null))
            tables.computeIfAbsent(n.getType(), k -> new ArrayList<>()).add(n);
        for (Noun c : n.getChildren())
            rows(c, tables);
    }

    /** Resets the sensors the request names; the number reset. */
    private int reset(Noun n)
    {
        int count = 0;
        for (Sensor s : n.getSensors())
        {
            String p = n.getPath() + '/' + s.getName();
            if (wanted(n, p) || m_req.getNames().stream().anyMatch(x -> x.startsWith(p + '.')))
            {
                s.reset();
                count++;
            }
        }
        for (Noun c : n.getChildren())
            if (leads(c))
                count += reset(c);
        return count;
    }
}
