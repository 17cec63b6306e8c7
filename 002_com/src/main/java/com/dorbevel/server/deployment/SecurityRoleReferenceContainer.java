package com.dorbevel.server.deployment;

import java.beans.PropertyChangeListener;
import java.util.List;

/** This interface serves as a contract for classes handling 
 *  a vector of security role reference objects
 *
 */

public interface SecurityRoleReferenceContainer {
    /**
     *  This returns the vector of security role references.
     *
     */

    List getSecurityRoleReferences ();

    /**
     *  This adds a security role reference to the vector of role references
     *
     */

    void addSecurityRoleReference (SecurityRoleReference securityRoleReference);

    /**
     *  This registers a listener on the security role reference container.
     *
     */

    void addPropertyChangeListener (PropertyChangeListener propertyChangeListener);
    
    /**
     *  This removes the supplied security role reference object from the vector
     *  of security role references on this security role reference container.
     *
     */

    void removeSecurityRoleReference (SecurityRoleReference securityRoleReference);
}
