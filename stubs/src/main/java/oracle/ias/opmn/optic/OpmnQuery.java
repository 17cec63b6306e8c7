// Stand-in for OpmnQuery of the process manager's query interface (OPMN optic). The outside
// process manager is not part of this build, so the stand-in knows no managed processes.
package oracle.ias.opmn.optic;

import java.util.ArrayList;
import java.util.List;

public class OpmnQuery
{
  public static List getProc(String host, int port, String query) throws OpticException
  {
    return new ArrayList();
  }
}
