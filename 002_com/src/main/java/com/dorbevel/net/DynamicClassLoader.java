/*
 * Loads classes first from byte arrays registered under a class name, then through the class
 * loaders held in the DynamicClassLoaderContext array, then through any extra loaders added with
 * addParentLoader. findClass walks these three sources in that order and throws
 * ClassNotFoundException when all of them fail. findResource and findResources consult only the
 * context loaders, not the registered bytes or the extra parent loaders.
 */
package com.dorbevel.net;

import com.dorbevel.util.ByteString;
import com.dorbevel.util.OC4JSecureClassLoader;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DynamicClassLoader extends OC4JSecureClassLoader {

    /**
     * Pending class bytes keyed by class name; an entry stays here only until findClass defines
     * it.
     */
    private Map classes = new HashMap();
    private Map resources;

    /**
     * Created lazily by addParentLoader; as a HashSet it ignores a loader added twice and gives no
     * fixed search order.
     */
    private Set parentLoaders;

    public DynamicClassLoaderContext loaders[];

    public DynamicClassLoader() {
    }

    public DynamicClassLoader(final ClassLoader parent) {
        super(parent);
    }

    public DynamicClassLoader(final DynamicClassLoaderContext loaders[]) {
        this.loaders = loaders;
    }

    public DynamicClassLoader(String name,
                              byte[] code,
                              DynamicClassLoaderContext loaders[]) {
        classes.put(name, new ByteString(code));
        this.loaders = loaders;
    }

    public void addClass(String name, ByteString code) {
        classes.put(name, code);
    }

    public void setLoaders(DynamicClassLoaderContext loaders[]) {
        this.loaders = loaders;
    }

    protected Class findClass(String name) throws ClassNotFoundException {

        ByteString code = (ByteString) classes.get(name);
        if (code != null) {
            // The entry is removed before defining, so the bytes are defined at most once; a later
            // findClass for the same name falls through to the delegate loaders.
            classes.remove(name);
            return defineClassEntry(name, code.data, code.offset, code.length);
        }

        if (loaders != null) {
            for (int i = 0; i < loaders.length; i++) {
                try {
                    // Each context loader is tried in array order with initialization requested; a
                    // ClassNotFoundException just moves on to the next one, so the first loader
                    // that knows the name wins.
                    return Class.forName(name, true,
                            loaders[i].classLoader);
                } catch (ClassNotFoundException e) {
                    //NOP
                }
            }
        }

        if (parentLoaders != null) {
            for (Iterator iterator = parentLoaders.iterator();
                    iterator.hasNext();) {
                try {
                    return Class.forName(name, true,
                            (ClassLoader) iterator.next());
                } catch (ClassNotFoundException e1) {
                    //NOP
                }
            }
        }

        throw new ClassNotFoundException(name);
    }

    public void addParentLoader(ClassLoader loader) {
        if (parentLoaders == null) {
            parentLoaders = new HashSet();
        }
        parentLoaders.add(loader);
    }

    public Enumeration findResources(String name) throws IOException {

        Set results = new HashSet();

        if (loaders != null) {
            for (int i = 0; i < loaders.length; i++) {
                // Results from every context loader are merged into one set, so a URL reported by
                // two loaders appears once and the returned order is not the loaders' order.
                Enumeration enumeration = loaders[i].classLoader.getResources(name);
                if (enumeration != null) {
                    for (; enumeration.hasMoreElements(); ) {
                        results.add(enumeration.nextElement());
                    }
                }
            }
        }

        return Collections.enumeration(results);
    }

    public URL findResource(String name) {

        if (loaders != null) {
            for (int i = 0; i < loaders.length; i++) {
                URL url = loaders[i].classLoader.getResource(name);
                if (url != null) {
                    return url;
                }
            }
        }

        return null;
    }

    public String toString() {
        return Arrays.asList(loaders).toString();
    }

}
