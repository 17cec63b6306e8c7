// Stand-in for the outside monitoring library's table viewer (oracle.dms.query.Viewer): the tables of one Spy's
// format=xml answer.
package oracle.dms.query;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Viewer
{
    private final Map<String, Element> m_tables = new LinkedHashMap<>();

    public Viewer(Element root)
    {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element)n).getTagName().equals("table"))
                m_tables.put(((Element)n).getAttribute("name"), (Element)n);
    }

    public String[] getTableNames()
    {
        return m_tables.keySet().toArray(new String[0]);
    }

    /**
     * The tables of those names, null for each one missing; rows sorted by name if sortRows, units
     * shown in the column heads if withUnits.
     */
    public Table[] getTables(String[] names, boolean sortRows, boolean withUnits)
    {
        Table[] t = new Table[names.length];
        for (int i = 0; i < names.length; i++)
            if (m_tables.containsKey(names[i]))
                t[i] = new Table(m_tables.get(names[i]), sortRows, withUnits);
        return t;
    }
}
