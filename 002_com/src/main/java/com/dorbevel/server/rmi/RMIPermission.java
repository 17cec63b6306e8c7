package com.dorbevel.server.rmi;

import java.security.BasicPermission;

/**
 * Permission to use the RMI server, for example "login".
 */
public class RMIPermission extends BasicPermission {
    public RMIPermission(String name) {
        super(name);
    }

    static final long serialVersionUID = 2926532461096727914L;
}
