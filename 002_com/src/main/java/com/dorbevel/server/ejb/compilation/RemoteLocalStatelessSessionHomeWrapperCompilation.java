package com.dorbevel.server.ejb.compilation;

/**
 * The remote home of a bean over its local home.
 */
public class RemoteLocalStatelessSessionHomeWrapperCompilation extends RemoteLocalWrapperCompilation
{
  public RemoteLocalStatelessSessionHomeWrapperCompilation(StatelessSessionBeanCompilation bean)
  {
    // Remote home methods forward to the stateless bean's generated local home.
    super(bean, "RemoteLocalStatelessSessionHomeWrapper", bean.getDescriptor().getHome(), bean.home.getName());
  }
}
