/*
 * Unchecked exception carrying a message, a cause, or both; the two-argument form takes the cause
 * first.
 */
package oracle.oc4j.admin.jmx.shared.exceptions;

/**
 * Unchecked failure of a management operation.
 */
public class JMXRuntimeException extends RuntimeException
{
  public JMXRuntimeException(String message)
  {
    super(message);
  }

  public JMXRuntimeException(Exception cause)
  {
    super(cause);
  }

  public JMXRuntimeException(Exception cause, String message)
  {
    super(message, cause);
  }
}
