/*
 * Implements DynamicMBean by reflection over a callback interface: each public method of the
 * interface is matched by name and argument count and invoked on the callback object.
 * getMBeanInfo, getAttribute and invoke rebuild the method list on every call, so no state is kept
 * beyond the three constructor values. Attributes are read-only: setting one fails, and a batch
 * set changes nothing.
 */
package oracle.oc4j.admin.management.mbeans;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Management bean of a server object: exposes the methods of the object's callback interface,
 * getters as read-only attributes, the others as operations.
 */
public abstract class J2EEManagedObject implements DynamicMBean
{
  static final String DOMAIN = "oc4j:";
  /**
   * Appended by subclasses to every name, so each object name ends with J2EEServer=standalone.
   */
  static final String SERVER = ",J2EEServer=standalone";

  private final Object callback;
  private final Class callbackInterface;
  private final String name;

  protected J2EEManagedObject(Object callback, Class callbackInterface, String name)
  {
    this.callback = callback;
    this.callbackInterface = callbackInterface;
    this.name = name;
  }

  public ObjectName getobjectName() throws MalformedObjectNameException
  {
    // e.g. name j2eeType=J2EEApplication,name=app,J2EEServer=standalone becomes
    // oc4j:j2eeType=J2EEApplication,name=app,J2EEServer=standalone.
    return new ObjectName(DOMAIN + name);
  }

  private List methods()
  {
    // A null callback exposes nothing: no attributes, no operations, and every lookup fails.
    return callback == null ? new ArrayList() : java.util.Arrays.asList(callbackInterface.getMethods());
  }

  private Method find(String name, int params) throws ReflectionException
  {
    for (java.util.Iterator i = methods().iterator(); i.hasNext();)
    {
      Method m = (Method) i.next();
      // The first match by name and parameter count wins; parameter types are not compared.
      if (m.getName().equals(name) && m.getParameterTypes().length == params) return m;
    }
    throw new ReflectionException(new NoSuchMethodException(name), "No operation " + name);
  }

  private Object call(Method m, Object[] args) throws MBeanException, ReflectionException
  {
    try
    {
      return m.invoke(callback, args);
    }
    catch (java.lang.reflect.InvocationTargetException e)
    {
      Throwable t = e.getTargetException();
      // Exceptions thrown by the callback are wrapped in MBeanException; any other Throwable goes
      // into a RuntimeException first, because MBeanException takes only an Exception.
      throw new MBeanException(t instanceof Exception ? (Exception) t : new RuntimeException(t));
    }
    catch (IllegalAccessException e)
    {
      throw new ReflectionException(e);
    }
  }

  public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
  {
    try
    {
      return call(find("get" + attribute, 0), new Object[0]);
    }
    catch (ReflectionException e)
    {
      // A missing or inaccessible getter becomes AttributeNotFoundException; e.g. attribute state
      // calls getstate().
      throw new AttributeNotFoundException(attribute);
    }
  }

  public AttributeList getAttributes(String[] attributes)
  {
    AttributeList list = new AttributeList();
    for (int i = 0; i < attributes.length; i++)
    {
      try
      {
        // Attributes that fail to read are left out instead of failing the whole request, so the
        // list may be shorter than the request.
        list.add(new Attribute(attributes[i], getAttribute(attributes[i])));
      }
      catch (Exception e)
      {
      }
    }
    return list;
  }

  public void setAttribute(Attribute attribute) throws AttributeNotFoundException
  {
    throw new AttributeNotFoundException(attribute.getName() + " is read-only");
  }

  public AttributeList setAttributes(AttributeList attributes)
  {
    // All attributes are read-only, so nothing is set, and the empty list reports that none
    // changed.
    return new AttributeList();
  }

  public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
  {
    // The signature array is ignored, and null params count as zero arguments.
    return call(find(actionName, params == null ? 0 : params.length), params);
  }

  public MBeanInfo getMBeanInfo()
  {
    List attributes = new ArrayList(), operations = new ArrayList();
    for (java.util.Iterator i = methods().iterator(); i.hasNext();)
    {
      Method m = (Method) i.next();
      // A no-argument method named get plus at least one character becomes an attribute named by
      // the rest, e.g. getstartTime gives startTime; everything else, including a getter with
      // parameters, is an operation.
      if (m.getName().startsWith("get") && m.getName().length() > 3 && m.getParameterTypes().length == 0)
        attributes.add(new MBeanAttributeInfo(m.getName().substring(3), m.getReturnType().getName(), m.getName(), true, false, false));
      else
        operations.add(new MBeanOperationInfo(m.getName(), m));
    }
    // Constructors and notifications are passed as null, which MBeanInfo treats as none.
    return new MBeanInfo(getClass().getName(), name, (MBeanAttributeInfo[]) attributes.toArray(new MBeanAttributeInfo[attributes.size()]), null,
                         (MBeanOperationInfo[]) operations.toArray(new MBeanOperationInfo[operations.size()]), null);
  }
}
