package com.dorbevel.server.ejb.compilation;

/**
 * The remote object of a bean over its local object.
 */
public class RemoteLocalEntityWrapperCompilation extends RemoteLocalWrapperCompilation
{
  public RemoteLocalEntityWrapperCompilation(EntityBeanCompilation bean)
  {
    // Remote methods forward to an instance of the type named by bean.getName().
    super(bean, "RemoteLocalEntityWrapper", bean.getDescriptor().getRemote(), bean.getName());
  }
}
