package com.dorbevel.server.deployment;

import java.beans.PropertyChangeListener;
import java.util.List;

/** This interface serves as a contract for classes handling 
 *  a vector of security role objects
 *
 */

public interface SecurityRoleContainer {
    /**
     *  This returns the vector of security roles.
     *
     */

    List getSecurityRoles ();

    /**
     *  This adds a security role to the vector of security roles
     *
     */

    void addSecurityRole (SecurityRole securityRole);

    /**
     *  This registers a listener on the security role container.
     *
     */

    void addPropertyChangeListener (PropertyChangeListener propertyChangeListener);
    
    /**
     *  This removes the supplied security role object from the vector
     *  of security roles on this security role container.
     *
     */

    void removeSecurityRole (SecurityRole securityRole);
}
