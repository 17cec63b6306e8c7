// Stand-in for the ONS class of the process manager's notification service: reads the form
// factor (the local admin secret) from ORACLE_HOME/opmn/conf/.formfactor.
package oracle.ons;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ONS
{
  public static String readFormFactor(String home) throws IOException
  {
    File file = new File(home, "opmn" + File.separator + "conf" + File.separator + ".formfactor");
    FileInputStream in = new FileInputStream(file);
    try
    {
      byte[] buffer = new byte[48];
      int len = in.read(buffer);
      if (len <= 0) throw new IOException("No entry found in formfactor file " + file);
      return new String(buffer, 0, len);
    }
    finally
    {
      in.close();
    }
  }
}
