// Stand-in for the outside monitoring library's table reader (oracle.dms.collector.TableSpy): fetches the tables of one Spy
// (format=xml) and hands them to a Viewer.
package oracle.dms.collector;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import oracle.dms.address.AddressEntry;
import oracle.dms.query.Viewer;
import oracle.dms.util.XmlUtil;

public class TableSpy
{
    private final DMSConnector m_conn;
    private final Viewer m_viewer;

    /**
     * Reads the named tables (all when null) from the address, with units and descriptions if
     * describe, with the values if values.
     */
    public TableSpy(AddressEntry addr, String[] tables, boolean describe, boolean values) throws Exception
    {
        StringBuilder q = new StringBuilder("format=xml&units=" + describe + "&description=" + describe + "&value=" + values);
        for (String t : tables == null ? new String[0] : tables)
            q.append("&table=").append(URLEncoder.encode(t, StandardCharsets.UTF_8));
        m_conn = DMSConnector.getConnector(addr, q.toString());
        try
        {
            m_viewer = new Viewer(XmlUtil.parse(m_conn.connect()));
        }
        finally
        {
            m_conn.close();
        }
    }

    public Viewer getViewer()
    {
        return m_viewer;
    }

    /** Closes the connection; the tables read stay usable. */
    public void close()
    {
        m_conn.close();
    }
}
