// Stand-in for the outside JAZN security provider's user manager (oracle.security.jazn.oc4j.JAZNUserManager).
// It lives with the server's sources because it is one of the server's UserManagers. It holds no
// users or groups of its own: lookups go to its parent manager, and it adds no security filter or
// authenticator to web-apps. The server's XMLUserManager (principals.xml) is the working store.
package oracle.security.jazn.oc4j;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.http.HttpAuthenticator;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;

import oracle.security.jazn.JAZNConfig;
import oracle.security.jazn.JAZNWebAppConfig;

public class JAZNUserManager implements UserManager
{
  private JAZNConfig config;
  private UserManager parent;

  /**
   * Starts from empty properties so config is set even before init.
   */
  public JAZNUserManager()
  {
    this(new JAZNConfig(new Properties()));
  }

  public JAZNUserManager(JAZNConfig config)
  {
    this.config = config;
  }

  public void init(Properties properties)
  {
    // Replaces the config given to the constructor.
    config = new JAZNConfig(properties);
  }

  /**
   * Nothing to create, since this manager keeps no store.
   */
  public void create(URL url)
  {
  }

  public UserManager getParent()
  {
    return parent;
  }

  public void setParent(UserManager parent)
  {
    this.parent = parent;
  }

  /**
   * Without a parent every lookup answers null.
   */
  public User getUser(String name)
  {
    return parent == null ? null : parent.getUser(name);
  }

  public User getAdminUser()
  {
    return parent == null ? null : parent.getAdminUser();
  }

  public User getAnonymousUser()
  {
    return parent == null ? null : parent.getAnonymousUser();
  }

  /**
   * Throws rather than returning null, so the caller learns why nothing was stored.
   */
  public User createUser(String name, String password) throws InstantiationException
  {
    throw new InstantiationException("The JAZN provider is not available to store user " + name + "; use a principals user manager");
  }

  public void remove(User user)
  {
  }

  /**
   * Counts and lists cover only this manager's own entries, which are always none, even when a
   * parent has some.
   */
  public int getUserCount()
  {
    return 0;
  }

  /**
   * A new list on each call, so the caller may change it.
   */
  public List getUsers(int start, int max)
  {
    return new ArrayList();
  }

  public Group getGroup(String name)
  {
    return parent == null ? null : parent.getGroup(name);
  }

  public Group createGroup(String name) throws InstantiationException
  {
    throw new InstantiationException("The JAZN provider is not available to store group " + name + "; use a principals user manager");
  }

  public void remove(Group group)
  {
  }

  public int getGroupCount()
  {
    return 0;
  }

  public List getGroups(int start, int max)
  {
    return new ArrayList();
  }

  /**
   * Never reports a change, which leaves update and store with nothing to do.
   */
  public boolean isUpdated()
  {
    return false;
  }

  public void update()
  {
  }

  public void store()
  {
  }

  public Filter getFilter(JAZNWebAppConfig config)
  {
    return null;
  }

  public HttpAuthenticator getHttpAuthenticator(JAZNWebAppConfig config)
  {
    return null;
  }

  public String toString()
  {
    // config is never null here: both constructors and init set it.
    return "JAZN user manager " + config.getProperties();
  }
}
