// Stand-in for the outside monitoring library's Spy agency (oracle.dms.reporter.SpyAgency): reports this JVM's metrics.
package oracle.dms.reporter;

import oracle.dms.http.DmsServletRequest;
import oracle.dms.instrument.Noun;

public class SpyAgency extends Agency
{
    public Reporter getReporter(DmsServletRequest req)
    {
        return new Reporter(req, Noun.ROOT, null);
    }
}
