package com.ixnovia.xedutil.eggs;

import java.io.Serializable;
import java.util.Collection;

/**
 * Interface that obtains extensions to an object.
 */
public interface Extendable extends Serializable {

    /**
     * Installs new extension with a particular name.
     */
    void extend(String name, String extensionClassName, Serializable properties);


    /**
     * Queries the installed extensions and its names.
     */
    Collection<String> getExtensionNames();

    /**
     * Queries the list of installed extensions with this particular class name.
     */
    Collection<String> getExtensionInstanceNames(String extensionClassName);


    /**
     * Returns the installed extension objects for the given class name.
     */
    Collection<Serializable> getExtensionInstances(String extensionClassName);

    /**
     * Looks up one extension by its class name and instance name.
     */
    Serializable getExtension(String extensionClassName, String extensionInstanceName);
}
