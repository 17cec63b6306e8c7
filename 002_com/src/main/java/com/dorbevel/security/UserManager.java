package com.dorbevel.security;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

/**
 * A store of users and groups. Managers are chained: a lookup that finds nothing here asks the
 * parent manager.
 */
public interface UserManager
{
  public void init(Properties properties) throws InstantiationException;

  /**
   * Starts an empty store that is saved at the given URL.
   */
  public void create(URL url) throws IOException;

  public UserManager getParent();

  public void setParent(UserManager parent);

  /**
   * A name not found here is looked up in the parent manager.
   */
  public User getUser(String name);

  public User getAdminUser();

  public User getAnonymousUser();

  /**
   * Fails with UserAlreadyExistsException when the name is taken.
   */
  public User createUser(String name, String password) throws UserAlreadyExistsException, InstantiationException;

  public void remove(User user);

  public int getUserCount();

  /**
   * The users from index start, at most max of them.
   */
  public List getUsers(int start, int max);

  public Group getGroup(String name);

  public Group createGroup(String name) throws InstantiationException;

  public void remove(Group group);

  public int getGroupCount();

  /**
   * Pages like getUsers: from index start, at most max groups.
   */
  public List getGroups(int start, int max);

  /**
   * True when the backing store changed since it was read.
   */
  public boolean isUpdated();

  /**
   * Rereads the backing store.
   */
  public void update() throws InstantiationException;

  /**
   * Writes the users and groups back to the backing store.
   */
  public void store() throws IOException;
}
