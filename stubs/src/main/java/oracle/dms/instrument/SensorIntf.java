// Stand-in for the outside monitoring library's sensor interface (oracle.dms.instrument.SensorIntf).
package oracle.dms.instrument;

public interface SensorIntf
{
    /** Asks for every derived metric (minimum, maximum, average, active). */
    int all = 511;

    /** Sets which derived metrics the sensor reports; any non-zero mask asks for them. */
    void deriveMetric(int metrics);
}
