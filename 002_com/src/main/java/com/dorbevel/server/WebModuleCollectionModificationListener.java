/*
 * Forwards additions to and removals from a watched collection to the application, using the event
 * key as a String.
 */
package com.dorbevel.server;

import oracle.oc4j.admin.management.callbackinterfaces.WebModuleCallBackIf;
import oracle.oc4j.admin.management.util.CollectionModificationEvent;
import oracle.oc4j.admin.management.util.CollectionModificationListener;

/**
 * Registers and unregisters the WebModule management bean as web modules are added to and
 * removed from an application.
 */
public class WebModuleCollectionModificationListener implements CollectionModificationListener
{
  private final Application application;

  public WebModuleCollectionModificationListener(Application application)
  {
    this.application = application;
  }

  public void notifyAdd(CollectionModificationEvent event)
  {
    // Added values that do not implement WebModuleCallBackIf are ignored.
    if (event.getValue() instanceof WebModuleCallBackIf)
      application.addWebModuleMBean((WebModuleCallBackIf) event.getValue(), (String) event.getKey());
  }

  public void notifyRemove(CollectionModificationEvent event)
  {
    // Removal is passed on for any key, whatever the removed value was.
    application.removeWebModuleMBean((String) event.getKey());
  }
}
