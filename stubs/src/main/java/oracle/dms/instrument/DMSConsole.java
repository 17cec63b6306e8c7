// Stand-in for the outside monitoring library's console (oracle.dms.instrument.DMSConsole): starts monitoring for this process
// and hands out the factories that add nouns and sensors to this JVM's metric tree.
package oracle.dms.instrument;

import oracle.dms.console.EventFactoryIntf;
import oracle.dms.console.NounFactoryIntf;
import oracle.dms.console.PhaseEventFactoryIntf;
import oracle.dms.console.SensorFactoryIntf;
import oracle.dms.console.StateFactoryIntf;
import oracle.dms.spy.Spy;

public class DMSConsole extends oracle.dms.console.DMSConsole implements SensorFactoryIntf, TransTraceIntf
{
    /** Names the process whose metrics this JVM reports. */
    public void init(String name)
    {
        Spy.setProcessName(name);
    }

    public NounFactoryIntf getNounFactory()
    {
        return new NounFactoryIntf()
        {
            public NounIntf create(String path)
            {
                return Noun.create(path);
            }

            public NounIntf create(NounIntf parent, String name, String type)
            {
                return Noun.create(parent, name, type);
            }
        };
    }

    public StateFactoryIntf getStateFactory()
    {
        return (noun, name, units, desc, value) -> Noun.of(noun).state(name, units, desc, value);
    }

    public EventFactoryIntf getEventFactory()
    {
        return (noun, name, desc) -> (EventIntf)Noun.of(noun).sensor(new Event(name, desc));
    }

    public PhaseEventFactoryIntf getPhaseEventFactory()
    {
        return new PhaseEventFactoryIntf()
        {
            public PhaseEventIntf create(NounIntf noun, String name, String desc)
            {
                return (PhaseEventIntf)Noun.of(noun).sensor(new PhaseEvent(name, desc));
            }

            public long getToken()
            {
                return System.currentTimeMillis();
            }
        };
    }

    public SensorFactoryIntf getSensorFactory()
    {
        return this;
    }

    public TransTraceIntf getTransTrace()
    {
        return this;
    }

    public void requestStart()
    {
        CorrelationContext.enter("request");
    }

    public void requestStop()
    {
        CorrelationContext.exit();
    }
}
