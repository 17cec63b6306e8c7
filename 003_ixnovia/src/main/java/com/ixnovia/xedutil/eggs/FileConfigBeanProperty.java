package com.ixnovia.xedutil.eggs;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A property interpreted as a filesystem file path, or a regular path.
 *
 */
public class FileConfigBeanProperty extends ScalarConfigBeanProperty {

    private static final long serialVersionUID = 1L;

    public enum AccessMode {
        read, write, notspec
    }


    private AccessMode accessMode = AccessMode.notspec;


    @ExtendingProperty(Factory.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target({
            ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER
    })
    public @interface Extension {

        boolean isDirectory() default false;

        boolean allowCreate() default true;

        AccessMode accessMode() default AccessMode.notspec;

    }

    public static class Factory implements ConfigBeanPropertyFactory<Extension> {
        public FileConfigBeanProperty createProperty(String name, Property property, Extension extension, Class type) {
            // Without an annotation, the defaults apply. The value is held as a File only when the
            // declared type is File or a subtype.
            if (extension == null) return new FileConfigBeanProperty(name, File.class.isAssignableFrom(type));

            FileConfigBeanProperty fileProperty = new FileConfigBeanProperty(name, File.class.isAssignableFrom(type));
            // Copies the annotation's settings into the new property.
            fileProperty.isDirectory = extension.isDirectory();
            fileProperty.allowCreate = extension.allowCreate();
            fileProperty.accessMode = extension.accessMode();
            return fileProperty;
        }


        /**
         * Links this factory to the File type.
         */
        public Class getMasteredClass() {
            return File.class;
        }

    }

    /**
     * Converts between strings and File. A null value maps to null in both directions.
     */
    private static class FileTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;

        public FileTypeEnum() {
            super("FILE", File.class);
        }

        public String toString(Object value) {
            if (value == null) return null;
            return value.toString();
        }

        public Object fromString(String svalue) throws CannotConvertFromStringException {
            if (svalue == null) return null;
            return new File(svalue);
        }
    }

    public static final FileTypeEnum FILE = new FileTypeEnum();

    public FileConfigBeanProperty(String name) {
        this(name, null, false);
    }

    public FileConfigBeanProperty(String name, boolean fileObject) {
        this(name, null, fileObject);
    }

    public FileConfigBeanProperty(String name, String initial) {
        this(name, initial, null, false);
    }


    public FileConfigBeanProperty(String name, String initial, boolean fileObject) {
        this(name, initial, null, fileObject);
    }


    public FileConfigBeanProperty(String name, String initial, String bundleBase) {
        this(name, initial, bundleBase, false);
    }


    public FileConfigBeanProperty(String name, String initial, String bundleBase, boolean fileObject) {
        super(name, initial, fileObject ? FILE : STRING, bundleBase);
    }

    private boolean isDirectory = false;
    private boolean allowCreate = true;


    /**
     * Returns whether the the property represents a directory.
     *
     * @return <code>true</code> if it is expected to represent a directory,
     *         <code>false</code> it is a regular file or it is not specified.
     */
    public boolean isDirectory() {
        return isDirectory;
    }


    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }


    public boolean isAllowCreate() {
        return allowCreate;
    }


    public void setAllowCreate(boolean allowCreate) {
        this.allowCreate = allowCreate;
    }

    /**
     * Attempts to query the value as a proper URL form.
     *
     * @return corresponding URL form, or null if no value.
     */
    public URL getURL(ConfigBean bean) throws MalformedURLException {
        // The stored value is a String with the STRING type, or a File with the FILE type; its
        // string form is used in both cases.
        Object value = getValue(bean);
        if (value == null) return null;
        String val = value.toString();
        try {
            return new URL(val);
        } catch (MalformedURLException e) {
            // not a URL: fall back to treating the value as a file path
            File f = getFile(bean);
            if (f == null) return null;
            // File.toURL does not escape characters such as spaces. It is deprecated in favour of
            // toURI().toURL().
            return f.toURL();
        }
    }


    /**
     * Attempts to query the value as a proper file path
     *
     * @param bean    containing the file property
     * @return corresponding file descriptor, or <code>null</code> if no value.
     */
    public File getFile(ConfigBean bean) {
        // The value is read once; it is a File with the FILE type, or a String otherwise.
        Object value = getValue(bean);
        if (value == null) return null;
        if (value instanceof File) return (File) value;
        return new File((String) value);
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(AccessMode mode) {
        accessMode = mode;
    }

}
