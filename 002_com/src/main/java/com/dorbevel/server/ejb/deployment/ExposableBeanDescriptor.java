/*
 * Describes a bean reachable through a remote and/or local client view: the class names of each
 * home and component interface, the wrapper class names, a lookup location and context bindings.
 * Interface names come from the assembly descriptor via parseAssemblyNode or the setters; the
 * server-specific attributes and child nodes come via parseOrionAttribute and parseOrionNode.
 * initialize then loads and type-checks the named classes, since in this class only it assigns the
 * Class fields. The XML writers turn the state back into descriptor text, and isDeployed checks
 * the interface class files against a timestamp.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import org.w3c.dom.Node;

public class ExposableBeanDescriptor extends BeanDescriptor {
    protected String homeName;
    protected String remoteName;
    protected String localHomeName;
    protected String localRemoteName;

    /**
     * Null until initialize runs, and they stay null for a view whose two names are both unset.
     */
    protected Class home;
    protected Class remote;
    protected Class localHome;
    protected Class localRemote;
    /**
     * Read from the wrapper and local-wrapper attributes and written back by addWrapperNames;
     * isDeployed requires at least one of the two.
     */
    protected String homeWrapperClassName;
    protected String localHomeWrapperClassName;
    /**
     * Null means no explicit location, in which case getLocation(true) falls back to the bean
     * name.
     */
    protected String location;
    /**
     * Created lazily by addContextBinding, with one Map per context-binding node in parse order.
     */
    protected List contextBindings;
    /**
     * Set only through setLocalWrapperClassName and setWrapperClassName; this class neither parses
     * nor writes them.
     */
    private String lName;
    private String rName;

    public ExposableBeanDescriptor(EJBPackage jar) {
        super(jar);
    }
    public void setHomeWrapperClassName(String name)
    {
        this.homeWrapperClassName=name;
    }

    public String getHomeWrapperClassName()
    {
        return homeWrapperClassName;
    }
    public void setLocalHomeWrapperClassName(String name)
    {
        this.localHomeWrapperClassName=name;
    }

    public String getLocalHomeWrapperClassName()
    {
        return localHomeWrapperClassName;
    }
    public void setWrapperClassName(String name)
    {
        rName=name;
    }

    public void setLocalWrapperClassName(String name)
    {
        lName=name;
    }

    public String getWrapperClassName()
    {
        return rName;
    }

    public String getLocalWrapperClassName()
    {
        return lName;
    }
    
    /**
     * Each name setter fires a property change with the previous and new value, so on first
     * assignment the old value is null.
     */
    public void setRemoteName(String name) {
        String oldRemoteName = remoteName;
        remoteName = name;
        firePropertyChangeEvent("remoteName", oldRemoteName, name);
    }

    public void setHomeName(String name) {
        String oldHomeName = homeName;
        homeName = name;
        firePropertyChangeEvent("homeName", oldHomeName, name);
    }
    public void setLocalName(String name) {
        String oldLocalRemoteName = localRemoteName;
        localRemoteName = name;
        firePropertyChangeEvent("localRemoteName", oldLocalRemoteName, name);
    }

    public void setLocalHomeName(String name) {
        String oldLocalHomeName = localHomeName;
        localHomeName = name;
        firePropertyChangeEvent("localHomeName", oldLocalHomeName, name);
    }

    public String getHomeName() {
        return homeName;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public String getLocalName() {
        return localRemoteName;
    }

    public String getLocalHomeName() {
        return localHomeName;
    }

    public Class getHome() {
        return home;
    }

    public Class getRemote() {
        return remote;
    }

    public Class getLocalHome() {
        return localHome;
    }

    public Class getLocal() {
        return localRemote;
    }

    /**
     * Each view is all-or-nothing: naming only one of a pair fails. For example, a remote name
     * without a home name throws 'home type not specified for bean'. A bean naming neither pair
     * passes with all Class fields left null. The remote pair is checked before the local one.
     */
    public void initialize(EJBDeploymentContext container)
            throws InstantiationException {
        super.initialize(container);

        if (remoteName!=null || homeName!=null) {
            if (remoteName == null)
                throw new InstantiationException("remote type not specified for bean");

            if(homeName == null)
                throw new InstantiationException("home type not specified for bean");

            remote = loadClass(remoteName, EJBObject.class);
            home = loadClass(homeName, EJBHome.class);
        }
        if(localHomeName!=null || localRemoteName!=null)
        {
            if (localRemoteName == null)
                throw new InstantiationException("local type not specified for bean");

            if(localHomeName == null)
                throw new InstantiationException("local-home type not specified for bean");
            localRemote = loadClass(localRemoteName, EJBLocalObject.class);
            localHome = loadClass(localHomeName, EJBLocalHome.class);
        }
    }

    /**
     * Loads and initializes the class through the package's EJB class loader and checks that it is
     * assignable to the required type. On a mismatch the message lists the class's directly
     * declared interfaces, e.g. 'a.Foo does not implement javax.ejb.EJBObject (it implements
     * a.Bar, a.Baz)'.
     */
    public Class loadClass(String name, Class typeToImplement)
            throws InstantiationException {
        try {
            Class clazz = Class.forName(name, true, jar.getEJBClassLoader());

            if (!typeToImplement.isAssignableFrom(clazz)) {
                String message = name + " does not implement " + typeToImplement.getName();

                Class[] interfaces = clazz.getInterfaces();
                if(interfaces!=null && interfaces.length>0)
                {
                    message+= " (it implements ";
                    for(int i=0;i<interfaces.length;i++)
                    {
                        if(i>0)
                            message+=", ";
                        message+=interfaces[i].getName();
                    }
                    message+=")";
                }
                throw new InstantiationException(message);
            }

            return clazz;
        } catch (ClassNotFoundException e) {
            throw new InstantiationException("Class '" + name + "' not found");
        }
        catch (Throwable t)
        {
            // The catch-all also catches the mismatch exception thrown above, so it is rethrown
            // unchanged rather than wrapped as a loading error. Anything else, including errors
            // from static initializers, becomes an InstantiationException carrying its text.
            if(t instanceof InstantiationException)
                throw (InstantiationException)t;
            throw new InstantiationException("Error loading class '" + name + "': " + t);
        }
    }

    /**
     * Appends the location, with the bean-name default filled in, and then the wrapper attributes
     * after the superclass attributes. Each is XML-encoded and has a leading space.
     */
    public StringBuffer getMainOrionAttributes() {
        StringBuffer buf = super.getMainOrionAttributes();

        buf.append(" location="+'"'+XMLUtils.encode(getLocation(true))+'"');
        addWrapperNames(buf);

        return buf;
    }

    /**
     * Bindings are written after the superclass output, one tab deeper than the given indent.
     */
    public void writeOrionXML(PrintWriter writer, String s)
            throws IOException {
        super.writeOrionXML(writer, s);

        if(contextBindings!=null)
        {
            for(int i=0;i<contextBindings.size();i++)
            {
                Map v=(Map)contextBindings.get(i);
                ContextUtils.writeContextBindingXML(writer,s+"\t", v);
            }
        }
    }

    /**
     * Returns the live list once a binding exists, otherwise the shared immutable empty list, so
     * new bindings must go through addContextBinding.
     */
    public List getContextBindings()
    {   
        if(contextBindings==null)
            return Collections.EMPTY_LIST;
        return contextBindings; 
    }

    public void addContextBinding(Map values) {
        if(contextBindings == null)
            contextBindings = new ArrayList();

        contextBindings.add(values);
    }

    /**
     * Writes only the names that are set, one tab deeper than the indent, in home, remote,
     * local-home, local order.
     */
    public void writeExposableFields(PrintWriter writer, String indent) {
        if (homeName != null)
            writer.println(indent + "\t<home>" + XMLUtils.encode(homeName) + "</home>");
        if (remoteName != null)
            writer.println(indent + "\t<remote>" + XMLUtils.encode(remoteName) + "</remote>");

        if (localHomeName != null)
            writer.println(indent + "\t<local-home>" + XMLUtils.encode(localHomeName) + "</local-home>");
        if (localRemoteName != null)
            writer.println(indent + "\t<local>" + XMLUtils.encode(localRemoteName) + "</local>");
    }
    
    public String getLocation() {
        return getLocation(true);
    }

    /**
     * With generateDefault false the raw field comes back, which lets callers tell an explicit
     * location from the defaulted bean name.
     */
    public String getLocation(boolean generateDefault) {
        if (location == null && generateDefault)
            return getName();
        else
            return location;
    }

    public void setLocation(String location) {
        String oldLocation = this.location;
        this.location = location;
        firePropertyChangeEvent("location", oldLocation, location);
    }

    /**
     * Assigns fields directly, so unlike setLocation no property change is fired.
     */
    protected void parseOrionAttribute(String name, String value) throws InstantiationException {
        if (name.equals("location"))
            location = value;
        else if(name.equals("wrapper"))
            homeWrapperClassName=value;
        else if(name.equals("local-wrapper"))
            localHomeWrapperClassName=value;
        else
            super.parseOrionAttribute(name, value);
    }

    /**
     * Consumes context-binding nodes and reports them handled; other nodes get the superclass's
     * answer.
     */
    public boolean parseOrionNode(Node n) throws InstantiationException {
        if(n.getNodeName().equals("context-binding")) {
            this.addContextBinding(ContextUtils.parseContextBindingNode(n));
            return true;
        }
        return super.parseOrionNode(n);
    }

    public boolean parseAssemblyNode(Node n) throws InstantiationException
    {
        String name = n.getNodeName();
        if (name.equals("home"))
            setHomeName(XMLUtils.getStringValue(n));
        else if(name.equals("remote"))
            setRemoteName(XMLUtils.getStringValue(n));
        else if (name.equals("local-home"))
            setLocalHomeName(XMLUtils.getStringValue(n));
        else if(name.equals("local"))
            setLocalName(XMLUtils.getStringValue(n));
        else
            return super.parseAssemblyNode(n);
        return true;
    }

    /**
     * Returns a reason to redeploy, or else the superclass's answer. Each named interface maps to
     * its class-file path, e.g. 'a.b.Remote' to 'a/b/Remote.class'. The first file modified after
     * the timestamp, checked in remote, local, home, local-home order, decides the message.
     */
    public String isDeployed(long timestamp)
    {
        if(getHomeWrapperClassName()==null && getLocalHomeWrapperClassName()==null)
            return "Neither remote nor local home wrapper specified for bean '"+getName()+"'";

        if(getRemoteName()!=null)
        {
            long lastModified = jar.getFileLastModified(getRemoteName().replace('.', '/').concat(".class"));
            if(lastModified>timestamp)
            {
                return "Class '"+getRemoteName()+"' had been updated";
            }
        }

        if(getLocalName()!=null)
        {
            long lastModified = jar.getFileLastModified(getLocalName().replace('.', '/').concat(".class"));
            if(lastModified>timestamp)
            {
                return "Class '"+getLocalName()+"' had been updated";
            }
        }

        if(getHomeName()!=null)
        {
            long lastModified = jar.getFileLastModified(getHomeName().replace('.', '/').concat(".class"));
            if(lastModified>timestamp)
            {
                return "Class '"+getHomeName()+"' had been updated";
            }
        }

        if(getLocalHomeName()!=null)
        {
            long lastModified = jar.getFileLastModified(getLocalHomeName().replace('.', '/').concat(".class"));
            if(lastModified>timestamp)
            {
                return "Class '"+getLocalHomeName()+"' had been updated";
            }
        }

        return super.isDeployed(timestamp);
    }

    /**
     * getHome(boolean) and getExposedHome(boolean) read the same fields: true picks the local
     * view's class, false the remote one.
     */
    public Class getHome(boolean isLocal)
    {
        return isLocal?localHome:home;
    }

    public Class getExposed(boolean isLocal)
    {
        return isLocal?localRemote:remote;
    }

    public Class getExposedHome(boolean isLocal)
    {
        return isLocal?localHome:home;
    }

    public String getHomeName(boolean isLocal)
    {
        return isLocal?localHomeName:homeName;
    }

    public String getExposedName(boolean isLocal)
    {
        return isLocal?localRemoteName:remoteName;
    }

    public String getExposedHomeName(boolean isLocal)
    {
        return isLocal?localHomeName:homeName;
    }

    public void addWrapperNames(StringBuffer buffer)
    {
        if(getHomeWrapperClassName()!=null)
            buffer.append(" wrapper=\""+XMLUtils.encode(homeWrapperClassName)+'"');
        if(getLocalHomeWrapperClassName()!=null)
            buffer.append(" local-wrapper=\""+XMLUtils.encode(localHomeWrapperClassName)+'"');
    }
}
