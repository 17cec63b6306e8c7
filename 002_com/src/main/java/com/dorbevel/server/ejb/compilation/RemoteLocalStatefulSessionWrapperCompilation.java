package com.dorbevel.server.ejb.compilation;

/**
 * The remote object of a bean over its local object.
 */
public class RemoteLocalStatefulSessionWrapperCompilation extends RemoteLocalWrapperCompilation
{
  public RemoteLocalStatefulSessionWrapperCompilation(StatefulSessionBeanCompilation bean)
  {
    // Remote methods forward to an instance of the type named by bean.getName().
    super(bean, "RemoteLocalStatefulSessionWrapper", bean.getDescriptor().getRemote(), bean.getName());
  }
}
