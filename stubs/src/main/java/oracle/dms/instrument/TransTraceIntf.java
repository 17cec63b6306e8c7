// Stand-in for the outside monitoring library's request tracing (oracle.dms.instrument.TransTraceIntf).
package oracle.dms.instrument;

public interface TransTraceIntf
{
    /** A request starts on this thread: it gets its own correlation context. */
    void requestStart();

    /** The request on this thread ends. */
    void requestStop();
}
