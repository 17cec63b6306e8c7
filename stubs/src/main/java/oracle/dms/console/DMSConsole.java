// Stand-in for the outside monitoring library's console (oracle.dms.console.DMSConsole): what a monitoring console offers.
package oracle.dms.console;

import oracle.dms.instrument.TransTraceIntf;

public abstract class DMSConsole
{
    public abstract void init(String name);

    public abstract EventFactoryIntf getEventFactory();

    public abstract NounFactoryIntf getNounFactory();

    public abstract PhaseEventFactoryIntf getPhaseEventFactory();

    public abstract SensorFactoryIntf getSensorFactory();

    public abstract StateFactoryIntf getStateFactory();

    public abstract TransTraceIntf getTransTrace();
}
