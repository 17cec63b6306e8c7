// Stand-in for the outside diagnostic logging library's configuration error
// (oracle.core.ojdl.logging.LoggingConfigurationException).
package oracle.core.ojdl.logging;

public class LoggingConfigurationException extends Exception
{
    public LoggingConfigurationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
