// Stand-in for the outside diagnostic logging library's log message (oracle.core.ojdl.LogMessage):
// only its instance id, which ties the log lines of one unit of work together.
package oracle.core.ojdl;

import java.util.UUID;

public class LogMessage
{
    public static class InstanceId
    {
        private final String m_id;

        /** A new, unique id. */
        public InstanceId()
        {
            this(UUID.randomUUID().toString());
        }

        public InstanceId(String id)
        {
            m_id = id;
        }

        public String toString()
        {
            return m_id;
        }
    }
}
