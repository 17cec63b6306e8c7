/*
 * Keeps a web-app's servlet management beans in step with its collection of loaded servlets. Each
 * added value that implements the callback interface is registered under its key's string form,
 * and each removed key is unregistered by that same string.
 */
package com.dorbevel.server.http;

import oracle.oc4j.admin.management.callbackinterfaces.ServletCallBackIf;
import oracle.oc4j.admin.management.util.CollectionModificationEvent;
import oracle.oc4j.admin.management.util.CollectionModificationListener;

/**
 * Registers and unregisters a servlet's management bean as the servlet is loaded into and dropped
 * from its web-app.
 */
public class ServletInstancesCollectionModificationListener implements CollectionModificationListener
{
  private final HttpApplication application;

  public ServletInstancesCollectionModificationListener(HttpApplication application)
  {
    this.application = application;
  }

  public void notifyAdd(CollectionModificationEvent event)
  {
    // Added values of other types get no bean, yet their removal still calls removeServletMBean
    // with the key.
    if (event.getValue() instanceof ServletCallBackIf)
      application.addServletMBean((ServletCallBackIf) event.getValue(), event.getKey().toString());
  }

  public void notifyRemove(CollectionModificationEvent event)
  {
    application.removeServletMBean(event.getKey().toString());
  }
}
