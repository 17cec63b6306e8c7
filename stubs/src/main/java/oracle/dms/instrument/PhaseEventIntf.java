// Stand-in for the outside monitoring library's phase event interface (oracle.dms.instrument.PhaseEventIntf): timed phases. A
// token is the start time in milliseconds.
package oracle.dms.instrument;

public interface PhaseEventIntf extends SensorIntf
{
    /** Starts a phase now and returns its token. */
    long start();

    /** Starts a phase at the token's time. */
    void start(long token);

    /** Ends the phase started at the token now. */
    void stop(long token);

    /** Ends the phase started at the token at the time of the stop token. */
    void stop(long token, long stopToken);

    /** Ends the phase started at the token without counting it. */
    void abort(long token);
}
