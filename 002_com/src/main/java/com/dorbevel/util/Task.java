/*
 * Holds one job for TaskManager: the Runnable, its interval in milliseconds, its next due time and
 * a name. When ApplicationServer.DMS_GATE is set, it also holds DMS metric objects.
 */
package com.dorbevel.util;

import com.dorbevel.server.ApplicationServer;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;

public class Task  
{
  public long nextScheduledInvocation, interval;
  public Runnable runnable;
  public String name;
  
  protected NounIntf taskNoun = null; 
  public PhaseEventIntf runPE = null;

  public Task( Runnable runnable, long interval, String name, NounIntf parentNoun) 
  {  
    if ( runnable == null )
      throw new NullPointerException( "The Runnable was null" );
    
    this.runnable = runnable;
    this.interval = interval;
    // Due at creation, so TaskManager runs a timed task on its first pass that starts after this
    // instant.
    this.nextScheduledInvocation = System.currentTimeMillis();
    this.name = name;
    
    if (ApplicationServer.DMS_GATE)
    {
        taskNoun        = ApplicationServer.nounFactory().create( parentNoun, name, "oc4j_task" );
        ApplicationServer.stateFactory().create( taskNoun, "interval", "milli-seconds", "interval", interval );
        runPE            = ApplicationServer.phaseEventFactory().create( taskNoun, "run()","run()");
        runPE.deriveMetric(511);      
    }
  }
  
  /**
   * The name is ignored: the same interval and an equal Runnable count as one task, which
   * TaskManager.addTask uses to drop duplicates.
   */
  public boolean equals( Object other )
  {
    if( !( other instanceof Task ) )
      return false;

    Task otherTask = (Task) other;
    return ( otherTask.interval == this.interval )
            && otherTask.runnable.equals( this.runnable );
  }
}
