import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.dms.collector.Collector;
import oracle.dms.reporter.Agency;
import oracle.dms.reporter.CollectorAgency;
import oracle.dms.util.DMSNLSupport;

/**
 * Servlet that reports metrics gathered by the Collector instead of the local spy. It reuses the
 * request handling of Spy and only swaps the agency.
 */
public class AggreSpy extends Spy
{
    private Agency m_agency = null;


    public void init(ServletConfig sc) throws ServletException
    {
        super.init(sc);

        // Initialize the Collector so it can create a logger, and
        // so a LogWriter can be initialized.
        // For now, pass in null for the properties file name.
        try
        {
            Collector.init("AggreSpy", null);

            // Create the agency.
            m_agency = new CollectorAgency();
        }
        catch (Exception e)
        {
            // The cause is passed on as text only, so its stack trace does not reach the
            // container.
            throw new ServletException(e.toString());
        }
    }


    public void destroy()
    {
        // Stops the Collector started in init.
        Collector.shutdown();
    }


    public String getServletInfo()
    {
        return (DMSNLSupport.getString("AGGRE_INFO"));
    }


    /**
     * Forcing a session means the client keeps one Collector view across successive reports.
     */
    Agency getAgency(HttpServletRequest hreq)
    {
        // Get and create the session so it is preserved across requests.
        hreq.getSession(true);

        return (m_agency);
    }
}
