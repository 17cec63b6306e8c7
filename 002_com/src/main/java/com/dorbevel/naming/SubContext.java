/*
 * Shows the part of an enclosing context that lies below a fixed path, as a context of its own.
 * Every operation except looking up the empty name joins the stored path in front of the given
 * name and passes the call on to the enclosing context, so all reads, changes and time stamps stay
 * there and are seen at once through both views. Keeps no state besides the enclosing context and
 * the path.
 */
package com.dorbevel.naming;

import com.dorbevel.io.LastModifiedContainer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The part of a context below a path: every name is resolved in the enclosing context with the
 * path put in front of it.
 */
public class SubContext extends AbstractContext implements LastModifiedContainer
{
  final Context context;
  final String path;

  public SubContext(Context context, String path)
  {
    this.context = context;
    this.path = trim(path);
  }

  /**
   * The enclosing context.
   */
  public Context getContext()
  {
    return context;
  }

  public Object lookup(String name) throws NamingException
  {
    // The empty name returns this view itself rather than asking the enclosing context for the
    // path.
    return trim(name).length() == 0 ? this : context.lookup(join(path, trim(name)));
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    return context.list(join(path, trim(name)));
  }

  public NamingEnumeration listBindings(String name) throws NamingException
  {
    return context.listBindings(join(path, trim(name)));
  }

  public void bind(String name, Object object) throws NamingException
  {
    context.bind(join(path, trim(name)), object);
  }

  public void rebind(String name, Object object) throws NamingException
  {
    context.rebind(join(path, trim(name)), object);
  }

  public void unbind(String name) throws NamingException
  {
    context.unbind(join(path, trim(name)));
  }

  public Context createSubcontext(String name) throws NamingException
  {
    return context.createSubcontext(join(path, trim(name)));
  }

  public void destroySubcontext(String name) throws NamingException
  {
    context.destroySubcontext(join(path, trim(name)));
  }

  public long getLastModified(String name) throws java.io.IOException
  {
    // An enclosing context that does not record times gives 0 for every name.
    return context instanceof LastModifiedContainer ? ((LastModifiedContainer) context).getLastModified(join(path, trim(name))) : 0;
  }

  public void setLastModified(String name, long time)
  {
    // Without a time-recording enclosing context, setting a time does nothing.
    if (context instanceof LastModifiedContainer)
      ((LastModifiedContainer) context).setLastModified(join(path, trim(name)), time);
  }

  public String getNameInNamespace() throws NamingException
  {
    // The full name is the enclosing context's namespace name joined with this view's path.
    return join(context.getNameInNamespace(), path);
  }

  public String toString()
  {
    return context + "/" + path;
  }
}
