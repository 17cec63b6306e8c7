// Stand-in for the outside monitoring library's event interface (oracle.dms.instrument.EventIntf): a count.
package oracle.dms.instrument;

public interface EventIntf extends SensorIntf
{
    void occurred();
}
