// Stand-in for the outside monitoring library's sensor factory (oracle.dms.console.SensorFactoryIntf):
// the kind of the state, event and phase event factories.
package oracle.dms.console;

public interface SensorFactoryIntf
{
}
