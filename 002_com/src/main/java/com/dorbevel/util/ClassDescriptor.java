/*
 * Reads startup-class and shutdown-class elements into descriptors, writes them back as XML and
 * runs their hooks by reflection. A descriptor creates its class at most once and reuses that
 * instance, so the pre and post calls reach the same object; the loader argument picks the phase,
 * non-null meaning the earlier hook. A missing hook is skipped, a returned value is printed, and a
 * failure is rethrown only when the element is marked fatal.
 */
package com.dorbevel.util;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A startup-class or shutdown-class element: the class (attribute classname), whether its
 * failure stops the server (failure-is-fatal) and its init-param name/value pairs.
 * A startup class is created with the library loader before the applications start and its
 * preDeploy(Hashtable, Context) is called; postDeploy is called on the same instance once they
 * have. A shutdown class gets preUndeploy before and postUndeploy after the applications stop.
 * Either method is optional; a String returned is printed.
 */
public class ClassDescriptor
{
  private String className;
  private boolean failureIsFatal;
  /**
   * Maps init-param names to values; a missing value is stored as an empty string because
   * Hashtable refuses null values.
   */
  private final Hashtable parameters = new Hashtable();
  /**
   * Made on the first execute call and kept for the later ones.
   */
  private Object instance;

  /**
   * Only direct children named elementName are read; one without a classname stops the parse with
   * InstantiationException, leaving earlier descriptors already in classes.
   */
  public static void parseClasses(Node parent, String elementName, List classes) throws InstantiationException
  {
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node node = children.item(i);
      if (!node.getNodeName().equals(elementName)) continue;
      ClassDescriptor descriptor = new ClassDescriptor();
      descriptor.className = XMLUtils.getNodeAttribute(node, "classname");
      if (descriptor.className == null)
        throw new InstantiationException("<" + elementName + "> without classname attribute");
      // Anything but exactly "true", including a missing attribute, leaves failures non-fatal.
      descriptor.failureIsFatal = "true".equals(XMLUtils.getNodeAttribute(node, "failure-is-fatal"));
      NodeList params = node.getChildNodes();
      for (int k = 0; k < params.getLength(); k++)
      {
        Node param = params.item(k);
        if (!param.getNodeName().equals("init-param")) continue;
        String name = XMLUtils.getSubnodeValue(param, "param-name");
        String value = XMLUtils.getSubnodeValue(param, "param-value");
        if (name != null)
          descriptor.parameters.put(name, value == null ? "" : value);
      }
      classes.add(descriptor);
    }
  }

  public void executeStartupClass(Context context, ClassLoader loader) throws Exception
  {
    // A non-null loader marks the pre-deploy phase; the post-deploy call passes null and so reuses
    // the instance made before.
    execute(context, loader, loader != null ? "preDeploy" : "postDeploy");
  }

  public void executeShutdownClass(Context context, ClassLoader loader) throws Exception
  {
    execute(context, loader, loader != null ? "preUndeploy" : "postUndeploy");
  }

  private void execute(Context context, ClassLoader loader, String methodName) throws Exception
  {
    try
    {
      // With a null loader on the first call, the class comes from the thread's context loader.
      if (instance == null)
        instance = Class.forName(className, true, loader != null ? loader : Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
      Method method;
      try
      {
        // The hook must be public and take exactly (Hashtable, Context).
        method = instance.getClass().getMethod(methodName, new Class[] { Hashtable.class, Context.class });
      }
      catch (NoSuchMethodException e)
      {
        // A class without this hook is not an error; the call is simply skipped.
        return;
      }
      // The descriptor's own table is passed, so a hook that changes it changes what later hooks
      // of this descriptor receive.
      Object result = method.invoke(instance, new Object[] { parameters, context });
      if (result != null)
        System.out.println(className + ": " + result);
    }
    catch (Exception e)
    {
      // A hook's own exception arrives wrapped in InvocationTargetException by reflection, and
      // that is what a fatal failure rethrows.
      if (failureIsFatal)
        throw e;
      System.err.println("Error in " + className + "." + methodName + ": " + e);
    }
  }

  public void writeXML(PrintWriter out, String indention, boolean startup)
  {
    String tag = startup ? "startup-class" : "shutdown-class";
    out.println(indention + "<" + tag + " classname=\"" + XMLUtils.encode(className) + "\""
      + (failureIsFatal ? " failure-is-fatal=\"true\"" : "") + ">");
    // Copying into a TreeMap writes the parameters in name order, giving stable output whatever
    // the Hashtable's order.
    for (Iterator it = new java.util.TreeMap(parameters).entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry)it.next();
      out.println(indention + "\t<init-param><param-name>" + XMLUtils.encode((String)entry.getKey())
        + "</param-name><param-value>" + XMLUtils.encode((String)entry.getValue()) + "</param-value></init-param>");
    }
    out.println(indention + "</" + tag + ">");
  }
}
