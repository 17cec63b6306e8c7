// Stand-in for the SubscriptionException of the process manager's notification service (ONS).
package oracle.ons;

public class SubscriptionException extends Exception
{
  public SubscriptionException(String message)
  {
    super(message);
  }
}
