// Stand-in for the outside monitoring library's agency (oracle.dms.reporter.Agency): makes the report for a Spy request.
package oracle.dms.reporter;

import oracle.dms.http.DmsServletRequest;

public abstract class Agency
{
    public abstract Reporter getReporter(DmsServletRequest req);
}
