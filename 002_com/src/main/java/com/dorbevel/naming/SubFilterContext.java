package com.dorbevel.naming;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * A context that resolves a name in a child context of its own first and in its parent context
 * when the child does not hold it; changes go to the child.
 */
public class SubFilterContext extends AbstractContext
{
  protected Context parent;
  protected Context child;

  public SubFilterContext(Context parent, Context child)
  {
    this.parent = parent;
    this.child = child;
  }

  public Object lookup(String name) throws NamingException
  {
    // An empty name is this combined context, not the root of the child or of the parent.
    if (trim(name).length() == 0)
      return this;
    try
    {
      // Only NameNotFoundException falls through to the parent; any other error from the child is
      // thrown as it is.
      return child.lookup(name);
    }
    catch (NameNotFoundException e)
    {
      return parent.lookup(name);
    }
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    try
    {
      // A list the child can give hides the parent's list entirely; the two are not merged.
      return child.list(name);
    }
    catch (NameNotFoundException e)
    {
      return parent.list(name);
    }
  }

  public void bind(String name, Object object) throws NamingException
  {
    // Changes never touch the parent; a child binding hides a parent binding of the same name.
    child.bind(name, object);
  }

  public void rebind(String name, Object object) throws NamingException
  {
    child.rebind(name, object);
  }

  public void unbind(String name) throws NamingException
  {
    child.unbind(name);
  }

  public Context createSubcontext(String name) throws NamingException
  {
    return child.createSubcontext(name);
  }
}
