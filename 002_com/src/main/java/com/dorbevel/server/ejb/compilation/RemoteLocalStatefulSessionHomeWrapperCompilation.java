package com.dorbevel.server.ejb.compilation;

/**
 * The remote home of a bean over its local home.
 */
public class RemoteLocalStatefulSessionHomeWrapperCompilation extends RemoteLocalWrapperCompilation
{
  public RemoteLocalStatefulSessionHomeWrapperCompilation(StatefulSessionBeanCompilation bean)
  {
    // Remote home methods forward to the stateful bean's generated local home.
    super(bean, "RemoteLocalStatefulSessionHomeWrapper", bean.getDescriptor().getHome(), bean.home.getName());
  }
}
