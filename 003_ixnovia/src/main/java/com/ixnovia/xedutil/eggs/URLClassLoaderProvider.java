package com.ixnovia.xedutil.eggs;

import com.ixnovia.urlres.URLResolver;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

/**
 * A class loader provider implementation that always returns a single URLClassLoader defined with a set of URLs.
 * The URLs are resolved with URLResolver when the class loader is first requested.
 */
public class URLClassLoaderProvider implements I18NConfigBeanProperty.ClassLoaderProvider {
    /**
     * Resolves the URLs lazily and reuses one loader for every locale.
     */
    private static final long serialVersionUID = 1L;
    private final String[] surls;
    private final URLResolver res;
    /**
     * Transient, so it is rebuilt from the URL strings after deserialization.
     */
    private transient ClassLoader cl;

    public static class MalformedClassLoaderURL extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private MalformedClassLoaderURL(MalformedURLException cause) {
            super(cause);
        }
    }

    public URLClassLoaderProvider(URLResolver res, String[] surls) {
        this.surls = surls;
        this.res = res;
    }

    /**
     * The locale is ignored. The unsynchronized null check means concurrent first calls may each
     * create a loader.
     */
    public ClassLoader getClassLoader(Locale locale) {
        if (cl == null) {
            cl = new URLClassLoader(createURLs());
        }

        return cl;
    }

    /**
     * Any unresolvable entry aborts the whole build, and the checked exception is wrapped in an
     * unchecked one.
     */
    private URL[] createURLs()
    {
        URL[] urls = new URL[surls.length];
        for (int i = 0; i < surls.length; i++) {
            try {
                urls[i] = res.resolve(surls[i]);
            }
            catch (MalformedURLException e) {
                throw new MalformedClassLoaderURL(e);
            }
        }

        return urls;
    }
}
