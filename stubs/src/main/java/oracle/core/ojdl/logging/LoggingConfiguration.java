// Stand-in for the outside diagnostic logging library's configuration reader
// (oracle.core.ojdl.logging.LoggingConfiguration): the file is read as a java.util.logging
// configuration (properties).
package oracle.core.ojdl.logging;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;

public class LoggingConfiguration
{
    public static void readConfiguration(String path) throws LoggingConfigurationException
    {
        try (InputStream in = new FileInputStream(path))
        {
            LogManager.getLogManager().readConfiguration(in);
        }
        catch (IOException e)
        {
            throw new LoggingConfigurationException(path + ": " + e, e);
        }
    }
}
