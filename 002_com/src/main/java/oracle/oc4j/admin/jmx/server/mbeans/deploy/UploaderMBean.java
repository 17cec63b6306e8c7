package oracle.oc4j.admin.jmx.server.mbeans.deploy;

import java.io.IOException;

/**
 * Management interface of the Uploader.
 */
public interface UploaderMBean
{
  /**
   * Each call stores a new temporary file and returns its path.
   */
  String upload(String fileName, byte[] data) throws IOException;
}
