/*
 * Serves a metrics report over HTTP, answering GET and POST the same way. Each request is wrapped
 * in a DmsServletRequest, joined to a correlation context, and handed to the Agency created in
 * init, which picks the Reporter. The reporter's content type and no-cache headers are set before
 * its output is written. A finally block then clears the reporter, closes the writer and leaves
 * the correlation context. init must run before any request, because until then getAgency returns
 * null.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.core.ojdl.LogMessage;
import oracle.dms.http.DmsServletRequest;
import oracle.dms.instrument.CorrelationContext;
import oracle.dms.reporter.Agency;
import oracle.dms.reporter.Reporter;
import oracle.dms.reporter.SpyAgency;
import oracle.dms.util.DMSNLSupport;

public class Spy extends HttpServlet
{
    /**
     * Created once in init and returned by getAgency for every request.
     */
    private Agency m_agency = null;


    public void init(ServletConfig sc) throws ServletException
    {
        super.init(sc);

        // Set the component name of the Spy to "Servlet".
        oracle.dms.spy.Spy.setName("Servlet");

        // Create the agency.
        m_agency = new SpyAgency();
    }


    public void doGet(HttpServletRequest hreq, HttpServletResponse hres)
    throws ServletException, IOException
    {
        // GET is delegated so both HTTP methods produce the identical report.
        doPost(hreq, hres);
    }


    public void doPost(HttpServletRequest hreq, HttpServletResponse hres)
    throws ServletException, IOException
    {
        // Fetched through getAgency on each request rather than read from the field, so an
        // overriding getAgency decides which agency answers.
        Agency                          agency = getAgency(hreq);
        PrintWriter                     pw     = null;
        DmsServletRequest dmsreq =
            new DmsServletRequest(hreq);

        // Try to correlate this query with activity in Collector.
        LogMessage.InstanceId iid = dmsreq.getInstanceID();
        // A request that carries an instance id joins the context under "Collector"; any other
        // request opens a context named after this class, which the finally block later exits.
        if (iid != null)
            CorrelationContext.enter("Collector",
                getClass().getName(), iid);
        else
            CorrelationContext.enter(getClass().getName());
            
        // Get the report.
        Reporter reporter = agency.getReporter(dmsreq);

        // Set the response headers.
        hres.setContentType(reporter.getContentType());
        // Expires 0 plus no-cache keep browsers and proxies from replaying an old snapshot of the
        // metrics.
        hres.setIntHeader("Expires", 0);
        hres.setHeader("Cache-Control", "no-cache");
        try
        {
            // Get a writer from the response.
            pw = hres.getWriter();
            reporter.printResponse(pw);
        }
        catch (IOException ioe)
        {
            // Rethrown unchanged to the container; the finally block below still runs first.
            throw ioe;
        }
        finally
        {
            // Runs whether or not printing failed; the writer is closed only if getWriter
            // succeeded.
            reporter.clear();
            if (pw != null)
                pw.close();

            // Detach this query from Collector correlation.
            CorrelationContext.exit();
        }
    }


    public String getServletInfo()
    {
        return (DMSNLSupport.getString("SPY_INFO"));
    }


    Agency getAgency(HttpServletRequest hreq)
    {
        return (m_agency);
    }
}
