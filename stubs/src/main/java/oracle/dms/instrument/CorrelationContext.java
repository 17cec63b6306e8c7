// Stand-in for the outside monitoring library's correlation context (oracle.dms.instrument.CorrelationContext): the
// contexts a thread is in, each with the instance id its log lines carry.
package oracle.dms.instrument;

import java.util.ArrayDeque;
import java.util.Deque;

import oracle.core.ojdl.LogMessage;

public class CorrelationContext
{
    private static final ThreadLocal<Deque<LogMessage.InstanceId>> s_ids = ThreadLocal.withInitial(ArrayDeque::new);

    /** Enters a new context with an id of its own. */
    public static void enter(String name)
    {
        enter(name, null, null);
    }

    /** Enters a context that joins the caller's instance id (a new one when null). */
    public static void enter(String name, String component, LogMessage.InstanceId id)
    {
        s_ids.get().push(id != null ? id : new LogMessage.InstanceId());
    }

    /** Leaves the context entered last. */
    public static void exit()
    {
        s_ids.get().poll();
    }

    /** The instance id of the thread's current context, or null outside any. */
    public static LogMessage.InstanceId getInstanceId()
    {
        return s_ids.get().peek();
    }
}
