// Stand-in for the OpticException of the process manager's query interface (OPMN optic).
package oracle.ias.opmn.optic;

public class OpticException extends Exception
{
  public OpticException(String message)
  {
    super(message);
  }
}
