// Stand-in for the outside monitoring library's table (oracle.dms.query.Table): rows of one table, one per noun, columns
// tab-separated.
package oracle.dms.query;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dms.util.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Table
{
    private final String m_name;
    private final List<String> m_columns = new ArrayList<>();
    private final List<Map<String, String>> m_rows = new ArrayList<>();

    Table(Element table, boolean sortRows, boolean withUnits)
    {
        m_name = table.getAttribute("name");
        for (Node r = table.getFirstChild(); r != null; r = r.getNextSibling())
        {
            if (!(r instanceof Element))
                continue;
            Map<String, String> row = new HashMap<>();
            for (Node c = r.getFirstChild(); c != null; c = c.getNextSibling())
            {
                if (!(c instanceof Element))
                    continue;
                Element e = (Element)c;
                String col = e.getAttribute("name") + (withUnits && e.getAttribute("units").length() > 0 ? "(" + e.getAttribute("units") + ")" : "");
                if (!m_columns.contains(col))
                    m_columns.add(col);
                row.put(col, XmlUtil.getText(e));
            }
            m_rows.add(row);
        }
        if (sortRows)
            m_rows.sort((a, b) -> String.valueOf(a.get("Name")).compareTo(String.valueOf(b.get("Name"))));
    }

    public String getName()
    {
        return m_name;
    }

    public static void printTableName(String name, PrintWriter pw)
    {
        pw.println();
        pw.println(name + ':');
    }

    /** Prints the column heads, then each row. */
    public void printTableRows(PrintWriter pw)
    {
        pw.println(String.join("\t", m_columns));
        for (Map<String, String> row : m_rows)
        {
            List<String> v = new ArrayList<>();
            for (String c : m_columns)
                v.add(row.getOrDefault(c, ""));
            pw.println(String.join("\t", v));
        }
    }

    public void close()
    {
        m_rows.clear();
    }
}
