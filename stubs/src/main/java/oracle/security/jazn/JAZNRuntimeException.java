// Stand-in for the outside JAZN security provider's runtime error (oracle.security.jazn.JAZNRuntimeException).
package oracle.security.jazn;

public class JAZNRuntimeException extends RuntimeException
{
  public JAZNRuntimeException(String message)
  {
    super(message);
  }
}
