/*
 * Models a method element of a deployment descriptor, parsed from DOM, and matches it against
 * reflected methods or against other method elements. The ORIGIN constants number the method-intf
 * values and index ORIGIN_NAMES, so the name conversions and writeXML depend on that order. Both
 * implies methods return a score where a higher number means a more specific match. writeXML emits
 * the element again in descriptor form.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A method tag: bean name, optional interface, method name ("*" for all) and optional
 * parameter types.
 */
public class MethodDescriptor
{
  /**
   * ORIGIN_ANY means no method-intf was given, and it maps to the empty name.
   */
  public static final int ORIGIN_ANY = 0;
  public static final int ORIGIN_HOME = 1;
  public static final int ORIGIN_REMOTE = 2;
  public static final int ORIGIN_LOCAL_HOME = 3;
  public static final int ORIGIN_LOCAL = 4;

  /**
   * Indexed by the ORIGIN constants; name lookup starts at 1, so it never returns ORIGIN_ANY for a
   * real name.
   */
  private static final String[] ORIGIN_NAMES = {"", "Home", "Remote", "LocalHome", "Local"};

  protected String beanName;
  protected String name;
  protected int type = ORIGIN_ANY;
  /**
   * Null when method-params is absent, which matches any overload; an empty array matches only
   * methods with no parameters.
   */
  protected String[] parameterNames;
  protected String description;

  public MethodDescriptor(Node parent) throws InstantiationException
  {
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      String nodeName = node.getNodeName();
      if (nodeName.startsWith("#"))
        continue;
      // Read untrimmed, so whitespace around ejb-name or method-name stays in the name and affects
      // equals matching, unlike method-param values.
      String value = XMLUtils.getStringValue(node);
      if (nodeName.equals("ejb-name"))
        beanName = value;
      else if (nodeName.equals("method-name"))
        name = value;
      else if (nodeName.equals("description"))
        description = value;
      else if (nodeName.equals("method-intf"))
      {
        // The lookup is case-sensitive; "local", for example, gives ORIGIN_ANY and is rejected.
        type = getMethodOrigin(value);
        if (type == ORIGIN_ANY)
          throw new InstantiationException("Unknown method-intf: " + value);
      }
      else if (nodeName.equals("method-params"))
      {
        List params = new ArrayList();
        NodeList children = node.getChildNodes();
        // Only method-param children count, so text nodes between them are ignored; each value is
        // trimmed.
        for (int c = 0; c < children.getLength(); c++)
          if (children.item(c).getNodeName().equals("method-param"))
            params.add(XMLUtils.getStringValue(children.item(c)).trim());
        parameterNames = (String[])params.toArray(new String[params.size()]);
      }
      else
        throw new InstantiationException("Unknown method subtag: " + nodeName);
    }
  }

  public static String getMethodOriginName(int origin)
  {
    // Codes out of range give the empty name instead of an exception.
    return origin >= 0 && origin < ORIGIN_NAMES.length ? ORIGIN_NAMES[origin] : "";
  }

  public static int getMethodOrigin(String name)
  {
    for (int i = 1; i < ORIGIN_NAMES.length; i++)
      if (ORIGIN_NAMES[i].equals(name))
        return i;
    return ORIGIN_ANY;
  }

  public static int getOrigin(boolean home, boolean local)
  {
    // For example, home true and local false gives ORIGIN_HOME (1), and both false gives
    // ORIGIN_REMOTE (2).
    return home ? (local ? ORIGIN_LOCAL_HOME : ORIGIN_HOME) : (local ? ORIGIN_LOCAL : ORIGIN_REMOTE);
  }

  public String getBeanName()
  {
    return beanName;
  }

  public String getName()
  {
    return name;
  }

  public int getType()
  {
    return type;
  }

  public String[] getParameterNames()
  {
    return parameterNames;
  }

  /**
   * How closely this tag names the method: 0 not at all, 1 through "*", 2 by name, 3 by name and
   * parameters; a named interface adds nothing but must match unless origin is ORIGIN_ANY.
   */
  public int implies(String bean, Method method, int origin)
  {
    // A null bean name on either side matches any bean.
    if (beanName != null && bean != null && !beanName.equals(bean))
      return 0;
    // The interface is compared only when both sides name one.
    if (type != ORIGIN_ANY && origin != ORIGIN_ANY && type != origin)
      return 0;
    // A wildcard scores 1 whatever the parameters are.
    if ("*".equals(name))
      return 1;
    if (name == null || !name.equals(method.getName()))
      return 0;
    // With no parameters listed, any overload of that name scores 2.
    if (parameterNames == null)
      return 2;
    Class[] types = method.getParameterTypes();
    if (types.length != parameterNames.length)
      return 0;
    for (int i = 0; i < types.length; i++)
      if (!parameterNames[i].equals(typeName(types[i])))
        return 0;
    return 3;
  }

  /**
   * How closely this tag names the method of another tag, on the same scale as
   * implies(String, Method, int).
   */
  public int implies(MethodDescriptor other)
  {
    // Unlike the Method overload, this one never compares the method-intf of either tag.
    if (beanName != null && other.beanName != null && !beanName.equals(other.beanName))
      return 0;
    if ("*".equals(name))
      return 1;
    if (name == null || !name.equals(other.name))
      return 0;
    if (parameterNames == null)
      return 2;
    // A tag with parameters matches only another tag with an equal list; a tag without parameters
    // does not match one that has them.
    if (other.parameterNames == null || other.parameterNames.length != parameterNames.length)
      return 0;
    for (int i = 0; i < parameterNames.length; i++)
      if (!parameterNames[i].equals(other.parameterNames[i]))
        return 0;
    return 3;
  }

  static String typeName(Class type)
  {
    // Recurses once per array dimension, so int[][] becomes "int[][]" instead of Class.getName's
    // "[[I".
    return type.isArray() ? typeName(type.getComponentType()) + "[]" : type.getName();
  }

  public void writeXML(PrintWriter pw, String indention)
  {
    pw.println(indention + "<method>");
    if (description != null)
      pw.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
    if (beanName != null)
      pw.println(indention + "\t<ejb-name>" + XMLUtils.encode(beanName) + "</ejb-name>");
    // An absent interface stays absent on output.
    if (type != ORIGIN_ANY)
      pw.println(indention + "\t<method-intf>" + getMethodOriginName(type) + "</method-intf>");
    if (name != null)
      pw.println(indention + "\t<method-name>" + XMLUtils.encode(name) + "</method-name>");
    if (parameterNames != null)
    {
      pw.println(indention + "\t<method-params>");
      for (int i = 0; i < parameterNames.length; i++)
        pw.println(indention + "\t\t<method-param>" + XMLUtils.encode(parameterNames[i]) + "</method-param>");
      pw.println(indention + "\t</method-params>");
    }
    pw.println(indention + "</method>");
  }

  /**
   * "bean.method(type, type)", the form BeanDescriptor.constructMethod builds; without
   * parameters the list reads "null".
   */
  public String toString()
  {
    String params = null;
    // For bean A, method m and parameters {"int", "java.lang.String"}, this builds "int,
    // java.lang.String", and the result is "A.m(int, java.lang.String)".
    for (int i = 0; parameterNames != null && i < parameterNames.length; ++i)
      params = i == 0 ? parameterNames[i] : params + ", " + parameterNames[i];
    return beanName + '.' + name + '(' + params + ')';
  }
}
