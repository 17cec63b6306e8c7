/*
 * Turns a name string into a javax.naming Name through one shared, stateless parser object.
 */
package com.dorbevel.naming;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names into their '/'-separated components.
 */
public class FlatNameParser implements NameParser
{
  private static final FlatNameParser INSTANCE = new FlatNameParser();

  public static FlatNameParser getInstance()
  {
    return INSTANCE;
  }

  public Name parse(String name) throws NamingException
  {
    // CompositeName splits the string on '/', so "a/b" gives the two components "a" and "b".
    return new CompositeName(name);
  }
}
