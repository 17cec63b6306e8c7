/*
 * Declares a named cluster service that is given a ClusteredServiceContext and is handed JMS
 * messages to process.
 */
package com.dorbevel.server.cluster;

import javax.jms.JMSException;
import javax.jms.Message;

public abstract interface ClusteredService
{
  public abstract String getName();

  public abstract void setContext(ClusteredServiceContext context);

  public abstract void receive(Message message)
    throws JMSException;
}
