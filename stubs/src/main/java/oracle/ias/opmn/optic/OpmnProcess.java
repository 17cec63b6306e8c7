// Stand-in for OpmnProcess of the process manager's query interface (OPMN optic): a managed
// process with its type, status and connection endpoints.
package oracle.ias.opmn.optic;

import java.util.List;

public class OpmnProcess
{
  private final String type;
  private final String status;
  private final String processTypeName;
  private final List connList;

  public OpmnProcess(String type, String status, String processTypeName, List connList)
  {
    this.type = type;
    this.status = status;
    this.processTypeName = processTypeName;
    this.connList = connList;
  }

  public String getType()
  {
    return type;
  }

  public String getStatus()
  {
    return status;
  }

  public String getProcessTypeName()
  {
    return processTypeName;
  }

  public List getConnList()
  {
    return connList;
  }

  public String toString()
  {
    return type + " " + processTypeName + " (" + status + ") " + connList;
  }
}
