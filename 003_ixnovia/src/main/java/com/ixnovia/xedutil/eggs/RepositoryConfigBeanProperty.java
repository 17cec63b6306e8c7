/*
 * A file property whose value is a string looked up in a repository through a RepositoryHandler.
 * The nested Factory holds a handler and builds properties from the Extension annotation, copying
 * its directory and create flags onto each new property. getRepositoryDocument reads the bean's
 * current value and asks the handler for the matching document. The handler field is transient, so
 * a deserialized instance has a null handler and getRepositoryDocument returns null.
 */
package com.ixnovia.xedutil.eggs;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class RepositoryConfigBeanProperty extends FileConfigBeanProperty {

    public static class Factory implements ConfigBeanPropertyFactory<Extension> {

        private final RepositoryHandler handler;

        public Factory(RepositoryHandler handler) {
            this.handler = handler;
        }

        @Override
        public RepositoryConfigBeanProperty createProperty(String name, Property property, Extension extendingAnnotation, Class type) {
            // Without the annotation the directory and create setters are not called, so
            // FileConfigBeanProperty's own defaults stay. Either way the initial value is null.
            if (extendingAnnotation == null)
                return new RepositoryConfigBeanProperty(name, null, handler);

            RepositoryConfigBeanProperty rcbp = new RepositoryConfigBeanProperty(name, null, handler);
            rcbp.setDirectory(extendingAnnotation.isDirectory());
            rcbp.setAllowCreate(extendingAnnotation.allowCreate());

            return rcbp;
        }

        public Class getMasteredClass() {
            return null;
        }

    }

    @ExtendingProperty(Factory.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    public @interface Extension {
        /**
         * Determines whether the resource is a directory or single file.
         */
        boolean isDirectory() default false;

        /**
         * Determines whether a new resource may be created.
         */
        boolean allowCreate() default true;
    }

    private static final long serialVersionUID = 1L;
    private final transient RepositoryHandler session;

    public RepositoryConfigBeanProperty(String name, String initial, RepositoryHandler session) {
        super(name, initial);
        this.session = session;
    }

    public RepositoryConfigBeanProperty(String name, String initial, String bundleBase, RepositoryHandler session) {
        super(name, initial, bundleBase);
        this.session = session;
    }

    public RepositoryHandler getRepositoryHandler() {
        return session;
    }

    public RepositoryDocument getRepositoryDocument(ConfigBean bean) throws IOException {
        if (session == null) {
            return null;
        }

        // The value is cast to String, so a non-String value fails with ClassCastException. An
        // IOException from the handler passes straight to the caller.
        return session.getDocument((String) getValue(bean));
    }

}
