// Stand-in for the outside monitoring library's Spy connection (oracle.dms.collector.DMSConnector): a GET of address?query,
// carrying the instance id of the caller's correlation context.
package oracle.dms.collector;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oracle.core.ojdl.LogMessage;
import oracle.dms.address.AddressEntry;
import oracle.dms.http.DmsServletRequest;
import oracle.dms.instrument.CorrelationContext;

public class DMSConnector
{
    private final String m_url;
    private HttpURLConnection m_conn;

    private DMSConnector(String url)
    {
        m_url = url;
    }

    public static DMSConnector getConnector(AddressEntry addr, String query)
    {
        return new DMSConnector(addr.toString(false) + '?' + query);
    }

    /** Sends the request; the body of a successful answer. */
    public InputStream connect() throws IOException
    {
        m_conn = (HttpURLConnection)new URL(m_url).openConnection();
        LogMessage.InstanceId id = CorrelationContext.getInstanceId();
        if (id != null)
            m_conn.setRequestProperty(DmsServletRequest.INSTANCE_ID_HEADER, id.toString());
        if (m_conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + m_conn.getResponseCode() + ' ' + m_conn.getResponseMessage());
        return m_conn.getInputStream();
    }

    /** The length of the answer's body, or -1 when unknown. */
    public int getContentLength()
    {
        return m_conn == null ? -1 : m_conn.getContentLength();
    }

    public void close()
    {
        if (m_conn != null)
            m_conn.disconnect();
    }
}
