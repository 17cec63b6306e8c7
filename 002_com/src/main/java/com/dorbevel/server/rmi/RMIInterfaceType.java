/*
 * Finds the remote interfaces an object's class declares, keeping only the most specific of each
 * related pair. initInterfaceTypes walks objectType and its superclasses up to Object and fills
 * the inherited interfaces field.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.reflect.InterfaceType;

public class RMIInterfaceType
        extends InterfaceType {
    public void initInterfaceTypes(boolean cluster) {
        Class[] tempInterfaces = new Class[3];
        int count = 0;
        for (Class thisObjectType = objectType; thisObjectType != (
                                      objectClass != null ? objectClass :
                                      (objectClass = RMIInterfaceType.
                                       lookupClass(
                                      "java.lang.Object")));
                                      thisObjectType =
                                      thisObjectType.getSuperclass()) {
            Class[] objectInterfaces = thisObjectType.getInterfaces();

            for (int i = 0; i < objectInterfaces.length; i++) {
                // Only interfaces declared directly on each class that extend
                // RMIServer.JAVA_RMI_REMOTE count, not that type itself.
                if (objectInterfaces[i] != RMIServer.JAVA_RMI_REMOTE &&
                        RMIServer.JAVA_RMI_REMOTE.
                        isAssignableFrom(objectInterfaces[i])) {

                    // CLUSTER_ONLY subtypes are kept only when cluster is true.
                    if (!RMIServer.CLUSTER_ONLY.isAssignableFrom(objectInterfaces[i]) || cluster) {

                        boolean contains = false;
                        // If a kept interface is a supertype of the new one, the new one replaces
                        // it; if the new one is a supertype of a kept one, it is dropped. E.g.
                        // with B extending A, meeting A then B leaves only B.
                        for (int y = 0; y < count; y++) {

                            if (tempInterfaces[y].isAssignableFrom(objectInterfaces[i])) {
                                tempInterfaces[y] = objectInterfaces[i];
                                contains = true;
                                break;
                            } else if (objectInterfaces[i].isAssignableFrom(tempInterfaces[y])) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            // The array starts with room for three and grows by one slot whenever
                            // it is full.
                            if (count >= tempInterfaces.length) {
                                Class[] _interfaces = tempInterfaces;
                                tempInterfaces = new Class[_interfaces.length + 1];
                                System.arraycopy(_interfaces, 0, tempInterfaces, 0, _interfaces.length);
                            }
                            tempInterfaces[count++] = objectInterfaces[i];
                        }
                    }
                }
            }
        }
        // Trims the result to the number found, so no matches give an empty array.
        interfaces = new Class[count];
        System.arraycopy(tempInterfaces, 0, interfaces, 0, count);
    }

    static Class lookupClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Class whose hierarchy is scanned; it must be set before initInterfaceTypes runs.
     */
    public Class objectType;
    public RemoteInvocationHandlerFactory factory;
    static Class objectClass;
}
