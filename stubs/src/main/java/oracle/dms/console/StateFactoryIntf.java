// Stand-in for the outside monitoring library's state factory (oracle.dms.console.StateFactoryIntf).
package oracle.dms.console;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.StateIntf;

public interface StateFactoryIntf extends SensorFactoryIntf
{
    StateIntf create(NounIntf noun, String name, String units, String desc, Object value);
}
