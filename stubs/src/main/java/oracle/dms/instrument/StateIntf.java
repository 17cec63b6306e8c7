// Stand-in for the outside monitoring library's state interface (oracle.dms.instrument.StateIntf): a value.
package oracle.dms.instrument;

public interface StateIntf extends SensorIntf
{
    void update(Object value);

    /** Adds to a numeric value. */
    void increment(long delta);
}
