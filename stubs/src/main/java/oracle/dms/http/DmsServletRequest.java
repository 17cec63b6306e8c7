// Stand-in for the outside monitoring library's metric query (oracle.dms.http.DmsServletRequest): the parameters of a
// request to a Spy servlet. format=raw|pdml|xml (raw by default); repeated name= (noun or metric
// paths) and table= (noun types) filters; units, description and value flags; operation=reset.
package oracle.dms.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.core.ojdl.LogMessage;

public class DmsServletRequest
{
    /** Request header carrying the caller's instance id. */
    public static final String INSTANCE_ID_HEADER = "DMS-InstanceId";

    private final HttpServletRequest m_req;

    public DmsServletRequest(HttpServletRequest req)
    {
        m_req = req;
    }

    /** The caller's instance id, or null when it sent none. */
    public LogMessage.InstanceId getInstanceID()
    {
        String id = m_req.getHeader(INSTANCE_ID_HEADER);
        return id == null ? null : new LogMessage.InstanceId(id);
    }

    public String getFormat()
    {
        String f = m_req.getParameter("format");
        return f == null ? "raw" : f;
    }

    public List<String> getNames()
    {
        return values("name");
    }

    public List<String> getTables()
    {
        return values("table");
    }

    public boolean getFlag(String name, boolean dflt)
    {
        String v = m_req.getParameter(name);
        return v == null ? dflt : Boolean.parseBoolean(v);
    }

    public boolean isReset()
    {
        return "reset".equals(m_req.getParameter("operation"));
    }

    /** The parameters again as a query string. */
    public String getQuery()
    {
        StringBuilder q = new StringBuilder();
        for (Enumeration e = m_req.getParameterNames(); e.hasMoreElements();)
        {
            String k = (String)e.nextElement();
            for (String v : m_req.getParameterValues(k))
                q.append(q.length() > 0 ? "&" : "").append(URLEncoder.encode(k, StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8));
        }
        return q.toString();
    }

    private List<String> values(String name)
    {
        String[] v = m_req.getParameterValues(name);
        return v == null ? Collections.emptyList() : Arrays.asList(v);
    }
}
