// Stand-in for the outside monitoring library's phase event factory (oracle.dms.console.PhaseEventFactoryIntf).
package oracle.dms.console;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;

public interface PhaseEventFactoryIntf extends SensorFactoryIntf
{
    PhaseEventIntf create(NounIntf noun, String name, String desc);

    /** A token for the current time, to start or stop a phase with. */
    long getToken();
}
