// Stand-in for the Publisher of the process manager's notification service (ONS). Without the
// outside service, notifications are delivered to the subscribers of this process that belong
// to another component.
package oracle.ons;

public class Publisher
{
  private final String component;

  public Publisher(String component)
  {
    this.component = component;
  }

  public void publish(Notification notification)
  {
    Subscriber.deliver(component, notification);
  }
}
