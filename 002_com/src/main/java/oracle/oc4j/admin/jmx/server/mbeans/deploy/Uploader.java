package oracle.oc4j.admin.jmx.server.mbeans.deploy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Receives an archive over JMX and stores it in a temporary file for the Deployer.
 */
public class Uploader implements UploaderMBean
{
  /** @return the path of the stored file */
  public String upload(String fileName, byte[] data) throws IOException
  {
    // Only the last path element of fileName is kept as the suffix. For example, "dir/app.ear"
    // gives "upload…-app.ear".
    File file = File.createTempFile("upload", "-" + new File(fileName).getName());
    Files.write(file.toPath(), data);
    return file.getPath();
  }
}
