package com.dorbevel.server.ejb.compilation;

/**
 * The remote home of a bean over its local home.
 */
public class RemoteLocalEntityHomeWrapperCompilation extends RemoteLocalWrapperCompilation
{
  public RemoteLocalEntityHomeWrapperCompilation(EntityBeanCompilation bean)
  {
    // Remote home methods forward to the bean's generated local home.
    super(bean, "RemoteLocalEntityHomeWrapper", bean.getDescriptor().getHome(), bean.home.getName());
  }
}
