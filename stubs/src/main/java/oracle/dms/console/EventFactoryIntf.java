// Stand-in for the outside monitoring library's event factory (oracle.dms.console.EventFactoryIntf).
package oracle.dms.console;

import oracle.dms.instrument.EventIntf;
import oracle.dms.instrument.NounIntf;

public interface EventFactoryIntf extends SensorFactoryIntf
{
    EventIntf create(NounIntf noun, String name, String desc);
}
