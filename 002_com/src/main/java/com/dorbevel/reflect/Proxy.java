/*
 * Generates, loads and caches proxy classes that implement a given set of interfaces and forward
 * calls to an InvocationHandler. getProxyType asks getClassBinary for class-file bytes and defines
 * them in a DynamicClassLoader, keeping one such loader per parent loader. It then stores the
 * class's (InvocationHandler) constructor in the proxies cache under an InterfaceType key, which
 * newProxyInstance and getProxyConstructor consult first. All cache, counter and loader access
 * runs under one static lock. The static __currentMethods list is filled by getClassBinary and
 * cleared by getProxyType only after Class.forName has initialized the new class.
 */
package com.dorbevel.reflect;

import com.dorbevel.bytecode.ClassData;
import com.dorbevel.bytecode.ClassSerialization;
import com.dorbevel.bytecode.ConstructorMethodData;
import com.dorbevel.bytecode.FieldData;
import com.dorbevel.bytecode.MethodData;
import com.dorbevel.bytecode.ProxyInitializationCodeAttribute;
import com.dorbevel.bytecode.ProxyMethodData;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.net.DynamicClassLoader;
import com.dorbevel.util.ByteString;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.j2ee.util.DynamicClassLoaderAction;

public class Proxy
{
    private static final ByteString COM_DORBEVEL_REFLECT_PROXY = new ByteString("com/dorbevel/reflect/Proxy");
    private static final ByteString JAVA_LANG_REFLECT_METHOD = new ByteString("Ljava/lang/reflect/Method;");
    private static final ByteString VOID_SIGNATURE = new ByteString("()V");
    private static final ByteString CLINIT = new ByteString("<clinit>");
    /**
     * Besides building the proxy constructor's parameter list, this assignment fills
     * invocationHandlerClass; that field and objectClass are declared below without initializers,
     * so values assigned here during static initialization are kept.
     */
    private static final Class[] INVOCATIONHANDLER_ARG = { invocationHandlerClass = classForName("com.dorbevel.reflect.InvocationHandler") };
    /**
     * These are Object's public methods; getClassBinary skips any interface method that matches
     * one of them by name and parameter types.
     */
    private static final Method[] OBJECT_METHODS = (objectClass = classForName("java.lang.Object")).getMethods();
    /**
     * objectClass is already set by the line above, so the null checks here only guard against
     * reordering; getMethod yields null rather than throwing if the lookup fails.
     */
    public static final Method JAVA_LANG_OBJECT_HASHCODE = getMethod(Proxy.objectClass == null ? (Proxy.objectClass = classForName("java.lang.Object")) : Proxy.objectClass, "hashCode", new Class[0]);
    public static final Method JAVA_LANG_OBJECT_EQUALS = getMethod(Proxy.objectClass == null ? (Proxy.objectClass = classForName("java.lang.Object")) : Proxy.objectClass, "equals", new Class[] { Proxy.objectClass == null ? (Proxy.objectClass = classForName("java.lang.Object")) : Proxy.objectClass });
    public static final Method JAVA_LANG_OBJECT_TOSTRING = getMethod(Proxy.objectClass == null ? (Proxy.objectClass = classForName("java.lang.Object")) : Proxy.objectClass, "toString", new Class[0]);
    /**
     * Every call that generated code or the methods below route through invoke goes to this
     * handler, and setInvocationHandler can replace it on a live proxy.
     */
    protected InvocationHandler handler;
    /**
     * This holds the method list of the class being generated, and is set only between
     * getClassBinary and the end of Class.forName in getProxyType.
     */
    private static List __currentMethods;
    private static final Object lock = new Object();
    /**
     * The counter is advanced under lock and never reset, so each generated name such as __Proxy0
     * or __Proxy1 is used once; it also advances when generation later fails.
     */
    private static int classID = 0;
    /**
     * Each entry maps an InterfaceType to that same stored instance, so a lookup with a fresh key
     * whose proxyConstructor is unset returns the cached key holding the constructor.
     */
    private static final Map proxies = new WeakHashMap();
    /**
     * This maps a parent loader to a WeakReference of its DynamicClassLoader, so one dynamic
     * loader per parent is reused while it stays reachable.
     */
    private static final Map loaders = new WeakHashMap();
    static Class invocationHandlerClass;
    static Class objectClass;
    static Class proxyTypeClass;
    static Class remoteClass;

    private static Method getMethod(Class type, String name, Class[] args)
    {
        try
        {
            return type.getMethod(name, args); } catch (NoSuchMethodException e) {
        }
        return null;
    }

    /**
     * ClassNotFoundException is turned into NoClassDefFoundError, an unchecked Error, so static
     * initializers above can call this without handling it.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public Proxy(InvocationHandler handler)
    {
        this.handler = handler;
    }

    /**
     * Indexes the list left by getClassBinary; outside the generation window the list is null and
     * this throws NullPointerException.
     */
    public static final Method __getCurrentMethod(int i)
    {
        return (Method)__currentMethods.get(i);
    }

    /**
     * Returns true for Proxy itself and for any subclass, loading the Proxy class lazily on first
     * use.
     */
    public static boolean isProxyClass(Class type)
    {
        return (proxyTypeClass == null ? (proxyTypeClass = classForName("com.dorbevel.reflect.Proxy")) : proxyTypeClass).isAssignableFrom(type);
    }

    /**
     * Reflection looks up the constructor again on every call. Any failure, including an exception
     * thrown by the constructor, becomes a RuntimeException carrying only the exception's text.
     */
    public static Object newProxyInstance(ClassLoader parent, Class[] interfaces, InvocationHandler handler)
    {
        synchronized (lock)
        {
            InterfaceType type = new InterfaceType();
            type.interfaces = interfaces;
            type.classLoader = parent;
            // InterfaceType compares interfaces by identity and position, so the same interfaces
            // in another order miss the cache and get a separate class; the nested lock taken by
            // getProxyClass is reentrant.
            Class proxyClass = proxies.get(type) == null ? null : ((InterfaceType)proxies.get(type)).proxyConstructor.getDeclaringClass();
            if (proxyClass == null)
                proxyClass = getProxyClass(parent, interfaces);
            try
            {
                return proxyClass.getConstructor(INVOCATIONHANDLER_ARG).newInstance(new Object[] { handler });
            }
            catch (Exception exception)
            {
                throw new RuntimeException(new StringBuffer().append("Unable to create proxy: ").append(exception).toString());
            }
        }
    }

    public static Class getProxyClass(ClassLoader parent, Class[] interfaces)
    {
        return getProxyConstructor(parent, interfaces).getDeclaringClass();
    }

    /**
     * A cache hit returns the stored constructor directly; otherwise getProxyType generates the
     * class.
     */
    public static Constructor getProxyConstructor(ClassLoader parent, Class[] interfaces)
    {
        synchronized (lock)
        {
            InterfaceType type = new InterfaceType();
            type.interfaces = interfaces;
            type.classLoader = parent;
            InterfaceType existingType = (InterfaceType)proxies.get(type);
            if (existingType != null)
                return existingType.proxyConstructor;

            existingType = getProxyType(type);
            if (existingType.proxyConstructor == null)
                throw new NullPointerException("constructor was null");
            return existingType.proxyConstructor;
        }
    }

    /**
     * On a miss, the passed-in object itself becomes both key and value and receives the
     * constructor. A caller must therefore not change its interfaces array afterwards, because the
     * hash depends on it.
     */
    public static InterfaceType getProxyType(InterfaceType type)
    {
        synchronized (lock)
        {
            InterfaceType existingType = (InterfaceType)proxies.get(type);
            if (existingType != null)
                return existingType;
            try
            {
                String className = new StringBuffer().append("__Proxy").append(classID++).toString();
                ByteString classBytes = getClassBinary(className, type);
                WeakReference loaderRef = (WeakReference)loaders.get(type.classLoader);
                DynamicClassLoader loader = loaderRef == null ? null : (DynamicClassLoader)loaderRef.get();
                if (loader == null)
                {
                    // A new loader is created when none is cached or the weak reference was
                    // cleared, and it replaces the old map entry for this parent.
                    loader = (DynamicClassLoader)AccessController.doPrivileged(new DynamicClassLoaderAction(type.classLoader));
                    loaders.put(type.classLoader, new WeakReference(loader));
                }
                // The bytes are registered before Class.forName so the loader can define the class
                // by name.
                loader.addClass(className, classBytes);
                try
                {
                    // Passing true runs the static initializer right now, while __currentMethods
                    // still holds this class's list; it is cleared only afterwards.
                    Class proxyClass = Class.forName(className, true, loader);
                    __currentMethods = null;
                    type.proxyConstructor = proxyClass.getConstructor(INVOCATIONHANDLER_ARG);
                    // The type is cached only after loading and constructor lookup succeed, so a
                    // failed class is never returned later.
                    proxies.put(type, type);
                    return type;
                }
                catch (VerifyError verifyError)
                {
                    // dump the rejected class file for inspection
                    try
                    {
                        // The file is written to the working directory as, for example,
                        // __Proxy3.class. A write failure is only printed, so the VerifyError
                        // still propagates and is then wrapped by the outer catch.
                        OutputStream out = new FileOutputStream(new StringBuffer().append(className).append(".class").toString());
                        out.write(classBytes.data, classBytes.offset, classBytes.length);
                        out.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                    throw verifyError;
                }
            } catch (Throwable throwable) {
                // Every failure is printed to System.out and rethrown as a RuntimeException
                // holding only the message text.
                throwable.printStackTrace(System.out);
                throw new RuntimeException(new StringBuffer().append("Unable to create proxy: ").append(throwable).toString());
            }
        }
    }

    public String toString()
    {
        try
        {
            // Object.toString is sent through the handler with null arguments. RuntimeExceptions
            // pass through unchanged, while checked exceptions and Errors are wrapped in
            // UndeclaredExceptionTypeException.
            return (String)this.handler.invoke(this, JAVA_LANG_OBJECT_TOSTRING, null);
        }
        catch (RuntimeException runtimeException)
        {
            throw runtimeException;
        }
        catch (Throwable throwable)
        {
            throw new UndeclaredExceptionTypeException(throwable.getClass().getName(), throwable);
        }
    }

    public int hashCode()
    {
        // This does not go through invoke; proxies sharing one handler therefore have equal hash
        // codes.
        return this.handler.hashCode();
    }

    public boolean equals(Object other)
    {
        try
        {
            // The handler must return a Boolean; a null result throws NullPointerException and any
            // other type throws ClassCastException, both rethrown unchanged.
            return ((Boolean)this.handler.invoke(this, JAVA_LANG_OBJECT_EQUALS, new Object[] { other })).booleanValue();
        }
        catch (RuntimeException runtimeException)
        {
            throw runtimeException;
        }
        catch (Throwable throwable)
        {
            throw new UndeclaredExceptionTypeException(throwable.getClass().getName(), throwable);
        }
    }

    public void setInvocationHandler(InvocationHandler handler)
    {
        this.handler = handler;
    }

    public String __getHandlerDescriptor()
    {
        // This reads the handler's own toString directly, unlike toString above, which goes
        // through invoke.
        return this.handler.toString();
    }

    /**
     * Collects the methods to forward, builds a class holding a constructor, one forwarding method
     * and one METHOD_n field per method, and a static initializer, then serializes it.
     */
    public static ByteString getClassBinary(String className, InterfaceType type)
        throws NoSuchMethodException
    {
        try
        {
            ArrayList methods = new ArrayList();
            Class[] interfaces = type.interfaces;
            for (int i = 0; i < interfaces.length; ++i)
            {
                int previousCount = methods.size();
                Class[] superInterfaces = interfaces[i].getInterfaces();
                // java.rmi.Remote alone does not count as a super interface
                boolean hasSuperInterface = (superInterfaces.length != 0) && ((superInterfaces.length != 1) || (superInterfaces[0] != (remoteClass == null ? (remoteClass = classForName("java.rmi.Remote")) : remoteClass)));
                // For interfaces, getMethods includes inherited public methods, so a
                // superinterface's methods appear here as well.
                Method[] interfaceMethods = interfaces[i].getMethods();
                for (int k = 0; k < interfaceMethods.length; ++k)
                {
                    Method method = interfaceMethods[k];
                    List parameterTypes = Arrays.asList(method.getParameterTypes());
                    boolean contains = false;
                    for (int n = 0; n < OBJECT_METHODS.length; ++n)
                    {
                        Method objectMethod = OBJECT_METHODS[n];
                        if (!objectMethod.getName().equals(method.getName()))
                            continue;
                        if (!parameterTypes.equals(Arrays.asList(objectMethod.getParameterTypes())))
                            continue;
                        contains = true;
                        // Return types are compared by identity, so an interface redeclaring
                        // toString with a covariant return type is rejected here.
                        if (objectMethod.getReturnType() != method.getReturnType())
                            throw new IllegalArgumentException(new StringBuffer().append("Incompatible interface methods: ").append(objectMethod).append(" and ").append(interfaceMethods[k]).toString());
                        break;
                    }

                    if (!contains)
                    {
                        // With a real superinterface, the search also covers methods added earlier
                        // from this same interface; otherwise it only covers earlier interfaces.
                        // For example, with A{void f();} and B{void f();}, B.f matches A.f and is
                        // skipped.
                        for (int n = 0; n < (hasSuperInterface ? methods.size() : previousCount); ++n)
                        {
                            Method collected = (Method)methods.get(n);
                            if (!collected.getName().equals(method.getName()))
                                continue;
                            if (!parameterTypes.equals(Arrays.asList(collected.getParameterTypes())))
                                continue;
                            contains = true;
                            if (collected.getReturnType() != interfaceMethods[k].getReturnType())
                                throw new IllegalArgumentException(new StringBuffer().append("Incompatible interface methods: ").append(collected).append(" and ").append(interfaceMethods[k]).toString());
                            break;
                        }

                    }

                    if (contains)
                        continue;
                    methods.add(method);
                }

            }

            ClassData classData = new ClassData(new ByteString(className), COM_DORBEVEL_REFLECT_PROXY);

            // The generated constructor is built from Proxy(InvocationHandler), the same signature
            // getProxyType later looks up as INVOCATIONHANDLER_ARG.
            classData.addMethod(new ConstructorMethodData((proxyTypeClass == null ? (proxyTypeClass = classForName("com.dorbevel.reflect.Proxy")) : proxyTypeClass).getConstructor(invocationHandlerClass == null ? (invocationHandlerClass = classForName("com.dorbevel.reflect.InvocationHandler")) : invocationHandlerClass)));

            // one forwarding method and one static METHOD_n field per collected method
            for (int m = 0; m < methods.size(); ++m)
            {
                // The index m links forwarding method m to the field METHOD_m. The flags 24 mean
                // ACC_STATIC|ACC_FINAL in the class-file format.
                classData.addMethod(new ProxyMethodData((Method)methods.get(m), m));
                classData.addField(new FieldData(new ByteString(new StringBuffer().append("METHOD_").append(m).toString()), JAVA_LANG_REFLECT_METHOD, 24));
            }

            // The flags 9 mean ACC_PUBLIC|ACC_STATIC for the static initializer.
            MethodData clinit = new MethodData(CLINIT, VOID_SIGNATURE, 9);

            // The initializer is built from the same ordered list, so its positions match the
            // METHOD_n indices.
            clinit.add(new ProxyInitializationCodeAttribute(methods));

            classData.addMethod(clinit);

            for (int m = 0; m < interfaces.length; ++m)
            {
                // Binary names are converted to internal form, so java.util.List becomes
                // java/util/List.
                classData.addInterface(new ByteString(interfaces[m].getName().replace('.', '/')));
            }

            // The list is left set for getProxyType to clear after class initialization; a direct
            // call from outside getProxyType leaves it set.
            __currentMethods = methods;

            return classData.getBinary(new ClassSerialization());
        }
        catch (CompilationException compilationException)
        {
            throw new InternalError(new StringBuffer().append("Error compiling proxy: ").append(compilationException.getMessage()).toString());
        }
    }

    public InvocationHandler getInvocationHandler()
    {
        return this.handler;
    }
}
