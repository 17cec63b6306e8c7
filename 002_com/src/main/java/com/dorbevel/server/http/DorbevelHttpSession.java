/*
 * Keeps one web-app session: attributes in a synchronized map that notify binding and attribute
 * listeners, access times for timeout checks, and form-login and single sign-on state. Ids are
 * random characters from a 64-character alphabet, with an optional routing suffix after a dot.
 * Requests call startRequest when they join and endRequest when they finish, which clears the new
 * flag. write, read and readState store and restore the state in one fixed order. After
 * invalidate, the methods that call checkValid throw IllegalStateException.
 */
package com.dorbevel.server.http;

import com.dorbevel.security.User;
import com.dorbevel.server.ejb.EJBInputStream;
import com.dorbevel.server.ejb.EJBOutputStream;
import com.dorbevel.server.http.administration.HttpSessionRuntimeInfo;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

import oracle.dms.instrument.PhaseEventIntf;

/**
 * An HTTP session of a web-app. Besides the servlet API it holds the logged-in user, a request
 * kept during a form login (loginPath, loginParameters, loginMethod; status bit 1 login pending,
 * bit 2 credentials were sent) and the id of a single sign-on bean.
 */
public class DorbevelHttpSession implements HttpSession
{
  /**
   * Shared by all id generation.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  /**
   * 64 characters, each id character picked uniformly among them.
   */
  private static final char[] ID_CHARACTERS =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

  protected HttpApplication application;
  public ByteString id;
  protected final Map attributes = new HashMap();
  protected long creationTime;
  protected long lastAccessedTime;
  /** Seconds; 0 or less never times out. */
  protected int maxInactiveInterval;
  private boolean valid = true;
  private boolean isNew = true;
  /**
   * -1 means no single sign-on; isUsingSSO is true only for positive ids.
   */
  private long ssoID = -1;
  private long sessionActivationToken;

  /**
   * Stored and restored along with the session.
   */
  public int ip;
  public User user;
  public int status;
  public ByteString loginPath;
  public Map loginParameters;
  public String loginMethod;

  public DorbevelHttpSession(HttpApplication application, ByteString id, byte[] idBytes, int timeout)
  {
    this.application = application;
    this.id = id;
    this.maxInactiveInterval = timeout;
    // Both times start at the same instant.
    creationTime = lastAccessedTime = System.currentTimeMillis();
  }

  /**
   * A new random session id, followed by suffix (which routes clustered requests) when given.
   */
  public static byte[] encodeSession(byte[] suffix)
  {
    // With a suffix such as "n1", the id is the random characters followed by ".n1"; without one,
    // the random characters alone.
    int length = HttpApplication.SESSION_ID_LENGTH;
    byte[] id = new byte[length + (suffix == null ? 0 : suffix.length + 1)];
    for (int i = 0; i < length; i++)
      id[i] = (byte) ID_CHARACTERS[RANDOM.nextInt(ID_CHARACTERS.length)];
    if (suffix != null)
    {
      id[length] = '.';
      System.arraycopy(suffix, 0, id, length + 1, suffix.length);
    }
    return id;
  }

  /** Called when a request joins the session. */
  void startRequest()
  {
    lastAccessedTime = System.currentTimeMillis();
  }

  /** Called when a request that used the session ends; the session is no longer new. */
  public void endRequest()
  {
    isNew = false;
    lastAccessedTime = System.currentTimeMillis();
  }

  public boolean isTimedOut(long now)
  {
    // With an interval of 1800, the session times out once more than 1,800,000 ms have passed
    // since the last access; the long multiply avoids int overflow.
    return maxInactiveInterval > 0 && now - lastAccessedTime > maxInactiveInterval * 1000L;
  }

  public boolean isValid()
  {
    return valid;
  }

  private void checkValid()
  {
    if (!valid)
      throw new IllegalStateException("Session " + id + " was invalidated");
  }

  public String getId()
  {
    return id.toString();
  }

  public long getCreationTime()
  {
    checkValid();
    return creationTime;
  }

  public long getLastAccessedTime()
  {
    return lastAccessedTime;
  }

  public boolean isNew()
  {
    checkValid();
    return isNew;
  }

  public ServletContext getServletContext()
  {
    return application;
  }

  public HttpSessionContext getSessionContext()
  {
    return application;
  }

  public void setMaxInactiveInterval(int interval)
  {
    maxInactiveInterval = interval;
  }

  public int getMaxInactiveInterval()
  {
    return maxInactiveInterval;
  }

  public Object getAttribute(String name)
  {
    checkValid();
    // Only the map access is locked; listeners are called outside the lock.
    synchronized (attributes)
    {
      return attributes.get(name);
    }
  }

  public Object getValue(String name)
  {
    return getAttribute(name);
  }

  public Enumeration getAttributeNames()
  {
    checkValid();
    synchronized (attributes)
    {
      // A copy, so later changes do not affect the enumeration.
      return Collections.enumeration(new java.util.ArrayList(attributes.keySet()));
    }
  }

  public String[] getValueNames()
  {
    checkValid();
    synchronized (attributes)
    {
      return (String[]) attributes.keySet().toArray(new String[attributes.size()]);
    }
  }

  public void setAttribute(String name, Object value)
  {
    checkValid();
    // Setting null is the same as removing the attribute.
    if (value == null)
    {
      removeAttribute(name);
      return;
    }
    Object old;
    synchronized (attributes)
    {
      old = attributes.put(name, value);
    }
    // Re-setting the same object sends no bound or unbound events, but attribute listeners still
    // get attributeReplaced.
    if (value != old && value instanceof HttpSessionBindingListener)
      ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name, value));
    if (old != null && old != value && old instanceof HttpSessionBindingListener)
      ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
    HttpSessionAttributeListener[] listeners = application.sessionAttributeListeners;
    for (int i = 0; listeners != null && i < listeners.length; i++)
    {
      // The replaced event carries the old value.
      if (old == null)
        listeners[i].attributeAdded(new HttpSessionBindingEvent(this, name, value));
      else
        listeners[i].attributeReplaced(new HttpSessionBindingEvent(this, name, old));
    }
  }

  public void putValue(String name, Object value)
  {
    setAttribute(name, value);
  }

  public void removeAttribute(String name)
  {
    checkValid();
    Object old;
    synchronized (attributes)
    {
      old = attributes.remove(name);
    }
    // An absent name sends no events.
    if (old == null)
      return;
    if (old instanceof HttpSessionBindingListener)
      ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
    HttpSessionAttributeListener[] listeners = application.sessionAttributeListeners;
    for (int i = 0; listeners != null && i < listeners.length; i++)
      listeners[i].attributeRemoved(new HttpSessionBindingEvent(this, name, old));
  }

  public void removeValue(String name)
  {
    removeAttribute(name);
  }

  /**
   * Ends the session: the web-app drops it and tells its session listeners, then every attribute
   * is unbound.
   */
  public void invalidate()
  {
    checkValid();
    // The application drops the session first. The attributes are removed while the session is
    // still valid, because removeAttribute calls checkValid and would throw after valid became
    // false.
    application.invalidateSession(this);
    String[] names = getValueNames();
    for (int i = 0; i < names.length; i++)
      removeAttribute(names[i]);
    valid = false;
  }

  public void setUser(User user)
  {
    this.user = user;
  }

  public boolean isUsingSSO()
  {
    return ssoID > 0;
  }

  public void setSSOID(long ssoID)
  {
    this.ssoID = ssoID;
  }

  public PhaseEventIntf getSessionActivationMetric()
  {
    return application.sessionActivationPhase;
  }

  public long getSessionActivationToken()
  {
    return sessionActivationToken;
  }

  public void setSessionActivationToken(long token)
  {
    sessionActivationToken = token;
  }

  public HttpSessionRuntimeInfo getRuntimeInfo()
  {
    return new HttpSessionRuntimeInfo(getId(), user == null ? null : user.getName(), creationTime, lastAccessedTime,
                                      maxInactiveInterval, getValueNames());
  }

  /**
   * Stores the session for a restart: id, times, timeout, address, then the attributes.
   */
  public void write(EJBOutputStream out) throws IOException
  {
    // The field order must match readState; read consumes the id before calling it.
    out.writeUTF(getId());
    out.writeLong(creationTime);
    out.writeLong(lastAccessedTime);
    out.writeInt(maxInactiveInterval);
    out.writeInt(ip);
    // Stores an empty name when no user is set, and readState treats empty as no user.
    out.writeUTF(user == null ? "" : user.getName());
    HttpApplication.writeEntries(out, attributes);
  }

  protected void readState(EJBInputStream in) throws IOException
  {
    creationTime = in.readLong();
    lastAccessedTime = in.readLong();
    maxInactiveInterval = in.readInt();
    ip = in.readInt();
    String userName = in.readUTF();
    // The user is looked up by name; without a user manager it stays null.
    if (userName.length() > 0 && application.getUserManager() != null)
      user = application.getUserManager().getUser(userName);
    application.readEntries(in, attributes);
    // A restored session is never new.
    isNew = false;
  }

  /**
   * A session stored by write.
   */
  public static DorbevelHttpSession read(EJBInputStream in, HttpApplication application)
    throws IOException, ClassNotFoundException
  {
    String id = in.readUTF();
    // readState replaces the timeout of 0 with the stored one; the id bytes use the platform's
    // default charset.
    DorbevelHttpSession session = new DorbevelHttpSession(application, new ByteString(id), id.getBytes(), 0);
    session.readState(in);
    return session;
  }
}
