package com.dorbevel.reflect;

import java.lang.reflect.Method;

/**
 * Receives the calls made on a generated Proxy.
 */
public interface InvocationHandler
{
  /**
   * method is the method called on proxy; args holds its arguments.
   */
  Object invoke(Object proxy, Method method, Object[] args) throws Throwable;
}
