/*
 * Identifies an EJB object by its byte key and exposes its server, descriptor and paired magic
 * hooks.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

public interface EJBObjectKey 
{
	byte [] getEjbObjectKey();
	void doMagic();
	void undoMagic();
	ApplicationServer getServer();
	BeanDescriptor     getBeanDescriptor();
}
