// Stand-in for OpmnConn of the process manager's query interface (OPMN optic): one connection
// endpoint of a managed process.
package oracle.ias.opmn.optic;

public class OpmnConn
{
  private final String type;
  private final String host;
  private final String port;

  public OpmnConn(String type, String host, String port)
  {
    this.type = type;
    this.host = host;
    this.port = port;
  }

  public String getType()
  {
    return type;
  }

  public String getHost()
  {
    return host;
  }

  public String getPort()
  {
    return port;
  }
}
