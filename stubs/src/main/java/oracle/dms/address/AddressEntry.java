// Stand-in for the outside monitoring library's Spy address (oracle.dms.address.AddressEntry): [opmn://]host[:port][path],
// port 80 and path /Spy by default. The stand-in reaches an opmn:// address over HTTP as well, as a
// process of the group "opmn".
package oracle.dms.address;

public class AddressEntry
{
    private final String m_url;
    private final boolean m_opmn;

    public AddressEntry(String spec)
    {
        m_opmn = spec.startsWith("opmn://");
        String s = m_opmn ? spec.substring(7) : spec;
        int p = s.indexOf('/');
        String host = p < 0 ? s : s.substring(0, p);
        m_url = "http://" + host + (host.indexOf(':') < 0 ? ":80" : "") + (p < 0 ? "/Spy" : s.substring(p));
    }

    /** The process group of the Spy, or null. */
    public String getGroup()
    {
        return m_opmn ? "opmn" : null;
    }

    /** The URL of the Spy; in full, with how it was found. */
    public String toString(boolean full)
    {
        return full && m_opmn ? m_url + " (opmn)" : m_url;
    }

    public String toString()
    {
        return toString(true);
    }
}
