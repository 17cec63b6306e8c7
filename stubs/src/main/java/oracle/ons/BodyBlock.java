// Stand-in for the BodyBlock of the process manager's notification service (ONS): builds the
// body of a notification from raw segments and component/name/value elements.
package oracle.ons;

public class BodyBlock
{
  private final StringBuffer body = new StringBuffer();

  public void putOldSegment(String segment)
  {
    body.append(segment).append('\n');
  }

  public void putBodyElement(String component, String name, String value)
  {
    body.append(component).append(':').append(name).append('=').append(value).append('\n');
  }

  public String generateBody()
  {
    return body.toString();
  }
}
