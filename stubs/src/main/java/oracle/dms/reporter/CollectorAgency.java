// Stand-in for the outside monitoring library's collector agency (oracle.dms.reporter.CollectorAgency): reports what the
// Collector gathers from every Spy it knows; a reset is passed on to each of them.
package oracle.dms.reporter;

import oracle.dms.collector.Collector;
import oracle.dms.http.DmsServletRequest;

public class CollectorAgency extends Agency
{
    public Reporter getReporter(DmsServletRequest req)
    {
        if (req.isReset())
            return new Reporter(req, null, Collector.forward(req.getQuery()));
        return new Reporter(req, Collector.collect(), null);
    }
}
