package com.dorbevel.server.ejb.compilation;

/**
 * The remote object of a bean over its local object.
 */
public class RemoteLocalStatelessSessionWrapperCompilation extends RemoteLocalWrapperCompilation
{
  public RemoteLocalStatelessSessionWrapperCompilation(StatelessSessionBeanCompilation bean)
  {
    // Remote methods forward to an instance of the type named by bean.getName().
    super(bean, "RemoteLocalStatelessSessionWrapper", bean.getDescriptor().getRemote(), bean.getName());
  }
}
