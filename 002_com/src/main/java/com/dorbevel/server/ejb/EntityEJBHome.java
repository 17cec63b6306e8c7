/*
 * Manages the pool of entity-bean contexts behind one bean home. getContextInstance hands out a
 * pooled or newly created context, or blocks until one is free. releaseContextInstance and
 * passivateAndRelease return contexts to the pool. The shared counters (__pool, __poolCount,
 * __activeInstancesCount, __waitingForInstance) live on the bean descriptor and are changed under
 * its __poolLock, and waiting threads are woken through that lock. A negative maximum instance
 * count turns pooling off and routes calls to the not-pooled create and release methods.
 * removeUnusedBeanPool evicts contexts that have been idle too long, and
 * getFieldPersistenceManager resolves colon-separated field paths.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.util.ExtendedComparator;
import com.dorbevel.util.ExternalHashSet;
import com.dorbevel.util.SystemUtils;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.transaction.SystemException;

import oracle.oc4j.admin.management.callbackinterfaces.EntityBeanCallBackIf;
import oracle.oc4j.admin.management.mbeans.EjbBase;

public abstract class EntityEJBHome extends AbstractEJBHome implements ExtendedComparator, EntityContainer, EntityBeanCallBackIf
{
    /**
     * Both flags are read once from system properties when the class loads; when DEBUG_EJB_CHANGES
     * is true, passivations and removals are printed to the console together with a stack trace.
     */
    public static final boolean DEBUG_EJB_CHANGES = SystemUtils.getSystemBoolean("ejb.debug.state", false);
    public static final boolean DEBUG_EJB_CACHE = SystemUtils.getSystemBoolean("ejb.cache.debug", false);

    /**
     * The home itself is passed to the set as its ExtendedComparator, so the set compares entries
     * with this home's comparison methods.
     */
    public ExternalHashSet instances = new ExternalHashSet(this);

    public DataSourceConnectionContainer dataSourceContainer;

    /**
     * Defaults to true and is changed only through setHasExclusiveWriteAccess.
     */
    private boolean hasExclusiveWriteAccess = true;

    /**
     * Replaced by the fourth argument of setContainer.
     */
    protected int clusteringSchema = 1;

    protected int instanceCacheTimeoutNextCheck;
    /**
     * Held in seconds: setCacheCheckInterval reloads it from the descriptor and multiplies it by
     * 1000 to get milliseconds.
     */
    protected int instanceCacheTimeout = 60;

    /**
     * The epoch second after which removeUnusedBeanPool does its next timed sweep; it starts at 0,
     * so the first call with a positive pool timeout sweeps.
     */
    protected int poolCacheTimeoutNextCheck;

    /**
     * Created on the first call to getIdentityGenerator.
     */
    private IdentityGenerator identityGenerator;

    public EntityEJBHome()
    {
    }

    /**
     * Tops up the pool to the descriptor's minimum, counting both pooled and active contexts. For
     * example, with a minimum of 5, one pooled and two active, it creates two. __minimumPool is
     * copied from the descriptor even when the minimum is 0. If creating a context fails, the
     * error is logged and rethrown, and contexts added earlier in the loop stay in the pool.
     */
    public void createMinInstances()
    throws Throwable
    {
        getBeanDescriptor().__minimumPool = getBeanDescriptor().getMinInstances();
        if( getBeanDescriptor().getMinInstances() > 0 )
        {
            ThreadState ts = ThreadState.getCurrentState();
            ContextContainer cc = ts.contextContainer;
            try
            {
                // While setEntityContext runs, the thread's current context container is this
                // home; the finally block restores the previous one.
                ts.contextContainer = this;
                DorbevelEntityContext eic;

                synchronized(getBeanDescriptor().__poolLock)
                {
                    // This can be zero or negative when the pool is already large enough, and then
                    // the loop does not run.
                    int ix = getBeanDescriptor().getMinInstances() - (
                        getBeanDescriptor().__pool.size() + getBeanDescriptor().__activeInstancesCount);

                    for (int i = 0; i < ix; i++)
                    {
                        try
                        {
                            eic = createContextInstance();

                            // Set the EntityContext on the bean
                            eic.getObject().setEntityContext(eic);

                            // Stored as whole seconds since the epoch; removeUnusedBeanPool
                            // subtracts it from the current second to get the idle age.
                            eic.cacheStartTime = (int)(System.currentTimeMillis() / 1000);
                            getBeanDescriptor().__pool.add(eic);

                            incPoolCount();
                            // The inPool flag makes releaseContextInstance ignore a second release
                            // of the same context.
                            eic.setInPool(true);
                        }
                        catch (Throwable e)
                        {
                            log("Error in createMinInstances", e);
                            debug("Caught Exception in createMinInstances: " + e.getMessage());
                            throw e;
                        }
                    }

                }
            }
            finally
            {
                ts.contextContainer = cc;
            }
        }
    }

    public boolean hasExclusiveWriteAccess()
    {
        return hasExclusiveWriteAccess;
    }

    public void setHasExclusiveWriteAccess(boolean b)
    {
        hasExclusiveWriteAccess = b;
    }

    public void removeUnusedCache(boolean all)
    {

    }

    /**
     * Gives local callers the same lookup, turning the checked RemoteException into an unchecked
     * EJBException.
     */
    public DorbevelEntityContext getLocalContextInstance(ThreadState ts)
    {
        try
        {
            return getContextInstance(ts);
        }
        catch(RemoteException e)
        {
            throw new EJBException(e);
        }
    }

    /**
     * Creates an Entity Context
     */
    protected DorbevelEntityContext createContextInstance()
    {
        return new DorbevelEntityContext(this, createInstance());
    }

    public DorbevelEntityContext getContextInstance(ThreadState ts)
    throws RemoteException
    {
        // This is the remaining wait budget in milliseconds. Object.wait(0) waits until notified,
        // so a call timeout of 0 means waiting with no limit.
        long ctm = getBeanDescriptor().getCallTimeout ();
        long start = System.currentTimeMillis ();
        // An id of 0 means no timing event was started, and the abort and stop calls check for it.
        long __dms_stopid_context_instance = 0l;

        if ( ApplicationServer.DMS_GATE )
            if ( getContextInstanceEvent () != null )
                __dms_stopid_context_instance = getContextInstanceEvent ().start ();

        try
        {
        // A negative maximum disables pooling: each call builds a fresh context and nothing is
        // counted here.
        if( getBeanDescriptor().getMaxInstances () < 0 )
        {
            // Pooling disabled
            return getNotPooledContext (ts);
        }

        while (true)
        {
            DorbevelEntityContext result = null;

            synchronized(getBeanDescriptor().__poolLock)
            {
                // A pooled context is used first. Otherwise a new one is created when the maximum
                // is 0 (no limit) or the active count is below the maximum: with a maximum of 10
                // and 9 active, the tenth is created. Otherwise the thread waits on the lock.
                if (getBeanDescriptor().__poolCount > 0)
                {
                    // Use pooled instance
                    result = (DorbevelEntityContext) getBeanDescriptor().__pool.remove (0);
                    decPoolCount ();
                    incActiveInstancesCount ();

                    ContextContainer cc = ts.contextContainer;
                    ApplicationServerTransaction tx = ts.transaction;

                    // Clears the context's previous identity before pointing it at this home on
                    // the remote or local side.
                    result.resetFields ();
                    if (isRemote)
                        result.remoteHome = this;
                    else
                        result.localHome = this;

                    if (result.getObject () != null)
                    {
                        resetState (result.getObject ());
                    }
                    else
                    {
                        // This branch is reached when a context was pooled without a bean. For
                        // example, a callback failed in passivateAndRelease with no transaction,
                        // so the context was released with a null object. A new bean is created
                        // and given this context.
                        if (DEBUG_EJB_CHANGES)
                        {
                            System.err.println ("!!! object in context is null, it should never get here !!!");
                            new Throwable ().printStackTrace (System.err);
                        }

                        try
                        {
                            // setEntityContext runs with no transaction on the thread; the
                            // caller's transaction and container are put back in the finally
                            // block.
                            ts.transaction = null;
                            result.setObject (createInstance ());
                            // inSetContext is true only for the duration of the setEntityContext
                            // callback.
                            result.inSetContext = true;
                            result.getObject ().setEntityContext (result);
                            result.inSetContext = false;
                        }
                        finally
                        {
                            ts.contextContainer = cc;
                            ts.transaction = tx;
                        }
                    }
                }
                else
                if(
                    (getBeanDescriptor().getMaxInstances() == 0) ||
                    (getBeanDescriptor().__activeInstancesCount < getBeanDescriptor().getMaxInstances())
                )
                {
                    // create new instance
                    result = createContextInstance();

                    ContextContainer cc = ts.contextContainer;
                    ApplicationServerTransaction tx = ts.transaction;

                    try
                    {
                        ts.transaction = null;
                        result.inSetContext = true;
                        result.getObject ().setEntityContext (result);
                        result.inSetContext = false;
                    }
                    finally
                    {
                        ts.contextContainer = cc;
                        ts.transaction = tx;
                    }

                    // Counted as active only after setEntityContext returns; if the callback
                    // throws, the counters stay unchanged.
                    incActiveInstancesCount ();
                }
                else
                {
                    // we had to wait
                    try
                    {
                        debug ("Waiting for a context instance on " + getBeanDescriptor().__poolLock);
                        // Each wait is timed from here. With a call timeout of 3000 ms, a wait
                        // that lasts 1200 ms leaves ctm at 1800 for the next wait, and a wait of
                        // 3000 ms leaves 0 and throws.
                        start = System.currentTimeMillis();
                        // The waiting counter lets release and eviction call notify only when some
                        // thread is blocked.
                        incWaitingForInstance ();
                        if (ctm >= 0L)
                            getBeanDescriptor().__poolLock.wait (ctm);
                    }
                    catch (InterruptedException x)
                    {
                        // The interrupt is swallowed, and the loop checks the pool again under the
                        // lock.
                        debug ("Caught interruptedException: " + x.getMessage ());
                    }
                    finally
                    {
                        decWaitingForInstance ();
                        // Only a positive call timeout can expire.
                        if ( getBeanDescriptor().getCallTimeout () > 0 )
                        {
                            ctm = getBeanDescriptor().getCallTimeout () - (System.currentTimeMillis () - start);
                            if ( ctm <= 0 )
                            {
                                if ( ApplicationServer.DMS_GATE )
                                {
                                    if ( __dms_stopid_context_instance != 0l )
                                        getContextInstanceEvent ().abort (__dms_stopid_context_instance);
                                    // On expiry the timing event is aborted and the expired-wait
                                    // statistic is updated before the exception is thrown.
                                    updateWaitingForInstanceExpiredEvent ();
                                }

                                throw new TimeoutExpiredException ("timeout expired waiting for an instance");
                            }
                        }
                    }

                    debug ("Wokeup from the wait");
                    // Goes back to the top of the loop, because another thread may have taken the
                    // context that was freed.
                    continue;
                }
            }

            if (result != null)
            {
                // Marks the context as checked out, so a later releaseContextInstance will pool it
                // again.
                result.setInPool (false);
            }

            return result;
        }
        }
        finally
        {
            // Runs on every exit, including the not-pooled return and the timeout exception.
            if ( ApplicationServer.DMS_GATE )
            {
                if ( __dms_stopid_context_instance != 0l )
                    getContextInstanceEvent ().stop (__dms_stopid_context_instance);
            }
        }
    }

    /**
     * Builds a fresh context whose bean gets setEntityContext with no transaction on the thread.
     * The active count is raised only when DMS_GATE is on, matching the decrement in
     * releaseNotPooledContext under the same gate.
     */
    private DorbevelEntityContext getNotPooledContext(ThreadState ts)
    throws RemoteException
    {
        DorbevelEntityContext result = createContextInstance();

        ContextContainer cc = ts.contextContainer;
        ApplicationServerTransaction tx = ts.transaction;

        try
        {
            ts.transaction = null;
            result.inSetContext = true;
            result.getObject ().setEntityContext (result);
            result.inSetContext = false;
        }
        finally
        {
            ts.contextContainer = cc;
            ts.transaction = tx;
            if ( ApplicationServer.DMS_GATE )
            {
                synchronized (getBeanDescriptor().__poolLock)
                {
                    incActiveInstancesCount ();
                }
            }
        }

        return result;
    }

    /**
     * Returns a context to the pool and wakes one waiter. A null context is logged with a stack
     * trace and otherwise ignored. A context already marked inPool is left alone.
     */
    public void releaseContextInstance(DorbevelEntityContext eContext)
    {
        if( eContext == null )
        {
            log( "Null context passed to releaseContextInstance ", new Exception());
            return;
        }

        if( getBeanDescriptor().getMaxInstances() < 0 )
        {
            // Pooling disabled
            releaseNotPooledContext( eContext );
            return;
        }


        // Locks on the context itself while its inPool flag and wrappers are checked and cleared.
        synchronized(eContext)
        {
            if( eContext.getInPool() )
            {
                // already in pool
                return;
            }

            ApplicationServerTransaction aTransaction = ThreadState.getCurrentState().transaction;

            if( aTransaction != null )
            {
                // When the thread's transaction is marked for rollback, or the context has lost
                // its bean, the context is not pooled: bean state is reset, the active count drops
                // and its fields are cleared. Without a transaction this check is skipped.
                if( aTransaction.isMarkedRollback() || eContext.getObject() == null )
                {
                    if(  eContext.getObject() != null )
                        resetState(eContext.getObject());

                    synchronized(getBeanDescriptor().__poolLock)
                    {
                        decActiveInstancesCount();
                    }

                    eContext.resetFields();

                    return;
                }
            }

            // Remove reference to wrapper
            if(isRemote)
            {
                // Clears both ends of the link, the wrapper's context and the context's wrapper,
                // so a pooled context is not reached through an old wrapper.
                if( eContext.remoteWrapper != null )
                {
                    if( eContext.remoteWrapper instanceof EntityEJBObject )
                    {
                        ((EntityEJBObject) eContext.remoteWrapper).context = null;
                    }
                    eContext.remoteWrapper = null;
                }
            }
            else
            {
                if( eContext.localWrapper != null )
                {
                    if( eContext.localWrapper instanceof EntityEJBObject )
                    {
                        ((EntityEJBObject) eContext.localWrapper).context = null;
                    }
                    eContext.localWrapper = null;
                }
            }
        }

        synchronized(getBeanDescriptor().__poolLock)
        {
            decActiveInstancesCount();
            // Set Cache Start Time
            eContext.cacheStartTime = (int)(System.currentTimeMillis() / 1000);
            // We are done with the instance
            eContext.setLazy(true);
            eContext.setSqlExecuted(true);
            eContext.setInPool(true);
            getBeanDescriptor().__pool.add(eContext);

            incPoolCount();

            // Notify any threads waiting on this
            if ( getBeanDescriptor().__waitingForInstance > 0)
            {
                debug ("Notifying " + getBeanDescriptor().__poolLock);
                // One context was added, so only one waiter is woken.
                getBeanDescriptor().__poolLock.notify();
            }
        }
    }

    /**
     * Discards a context when pooling is off. It detaches the wrapper and calls
     * unsetEntityContext, and the context is not kept. A RemoteException is rethrown as an
     * EJBException that carries only its message.
     */
    private void releaseNotPooledContext(DorbevelEntityContext eic)
    {
        ApplicationServerTransaction aTransaction = ThreadState.getCurrentState().transaction;
        EntityBean eb = eic.getObject();

        try
        {
            if ( ApplicationServer.DMS_GATE )
            {
                synchronized (getBeanDescriptor().__poolLock)
                {
                    decActiveInstancesCount();
                }
            }

            if(isRemote)
            {
                if( eic.remoteWrapper != null )
                {
                    if( eic.remoteWrapper instanceof EntityEJBObject )
                    {
                        ((EntityEJBObject) eic.remoteWrapper).context = null;
                    }
                    eic.remoteWrapper = null;
                }
            }
            else
            {
                if( eic.localWrapper != null )
                {
                    if( eic.localWrapper instanceof EntityEJBObject )
                    {
                        ((EntityEJBObject) eic.localWrapper).context = null;
                    }
                    eic.localWrapper = null;
                }
            }

            if( eb != null )
                eb.unsetEntityContext();
        }
        catch(RemoteException ex ) { throw new EJBException(ex.getMessage()); }
    }

    /**
     * Passivates or removes the bean behind a context, then releases the context. A null wrapper
     * means this already happened, and the method returns without releasing again.
     */
    public void passivateAndRelease(DorbevelEntityContext eic, boolean destroy)
    {
        if( isRemote )
        {
            // Instance has already been passivated or destroyed
            if( eic.remoteWrapper == null )
                return;
        }
        else
            if( eic.localWrapper == null )
            return;

        try
        {
            if( DEBUG_EJB_CHANGES )
            {
                System.out.println("Entity " + eic.getPrimaryKey() + " " + (destroy ? "destroyed" : "passivated"));
                new Throwable().printStackTrace();
            }
            // Contexts marked to be discarded get no callback. If destroy is true, ejbRemove is
            // called; otherwise ejbPassivate is called unless the wrapper's beanType is 4.
            if( !eic.isToBeDiscarded() )
            {
                // bean type 4 is not passivated
                if( destroy )
                    eic.getObject().ejbRemove();
                else
                if( isRemote && eic.remoteWrapper.beanType != 4 )
                    eic.getObject().ejbPassivate();
                else
                if(!isRemote && eic.localWrapper.beanType != 4 )
                    eic.getObject().ejbPassivate();
            }


        }
        catch (Throwable t)
        {
            // When the callback fails, the bean is dropped from its context and the transaction is
            // marked for rollback; the context is released after the finally block.
            if( isRemote )
                eic.remoteWrapper = null;
            else
                eic.localWrapper = null;
            // With the bean gone, releaseContextInstance drops this context when a transaction is
            // present; with no transaction it pools it without a bean.
            eic.setObject(null);

            log ((destroy ? "Error in ejbRemove" : "Error in ejbPassivate"), t);
            ThreadState ts = ThreadState.getCurrentState ();
            if (ts.transaction != null)
            {
                try
                {
                    // By operator precedence, only the passivation message has the exception text
                    // appended.
                    ts.transaction.setRollbackOnly (destroy ? "Error in ejbRemove" : "Error in ejbPassivate: " + t, t);
                }
                catch (SystemException works) {}
            }
        }
        finally
        {
            // Make sure the ejbcontext of the wrapper is set to null; even when passivate fail
            if( isRemote )
            {
                if( eic.remoteWrapper != null )
                    ((EntityEJBObject) eic.remoteWrapper).context = null;
                eic.remoteWrapper = null;
            }
            else
            {
                if( eic.localWrapper != null )
                    ((EntityEJBObject) eic.localWrapper).context = null;
                eic.localWrapper = null;
            }
        }

        // Reached after the callback succeeded, failed or was skipped; releaseContextInstance then
        // pools the context or drops it if the transaction is rolling back.
        releaseContextInstance(eic);
    }

    /**
     * Called by createContextInstance, and by getContextInstance when a pooled context has no
     * bean.
     */
    protected abstract EntityBean createInstance ();

    /**
     * Resets the member variables of this entity bean.
     */
    protected abstract void resetState (EntityBean entity);


    public abstract EJBObject getEJBObject (Object primaryKey)
    throws EJBException, FinderException, RemoteException;

    public void setContainer(EJBContainer c, EJBPackageDeployment epd, Map m, int clusteringSchema)
    {
        // The parent stores the container, package and map, and the clustering schema is kept
        // here.
        super.setContainer(c, epd, m);
        this.clusteringSchema = clusteringSchema;
    }

    /**
     * Finds the entity descriptor whose home wrapper class name equals this class's name and walks
     * the path through its fields. For "address:city", the first token is looked up on the
     * descriptor and the second as a property of that field. An unknown child throws with the
     * parent's name, and the method returns null when no descriptor matches.
     */
    protected FieldPersistenceManager getFieldPersistenceManager( String path )
    {
        try
        {
            List list = ejbPackage.getPackage().getBeans();
            for( int i = 0; i < list.size(); i++ )
            {
                BeanDescriptor bd = (BeanDescriptor) list.get(i);
                if (bd instanceof ExposableBeanDescriptor &&
                    getClass().getName().equals( ((ExposableBeanDescriptor) bd).getHomeWrapperClassName()))
                {
                    // Assumes the matching descriptor is an entity descriptor.
                    EntityBeanDescriptor ebd = (EntityBeanDescriptor) bd;
                    ContainerManagedField cmf = null;
                    // path segments are separated by ':'
                    StringTokenizer st = new StringTokenizer(path, ":");
                    while( st.hasMoreTokens() )
                    {
                        String str = st.nextToken();
                        if( cmf == null )
                        {
                            cmf = ebd.getContainerManagedField(str, ebd);
                        }
                        else
                        {
                            ContainerManagedField parent = cmf;
                            cmf = cmf.getPropertyField( str );
                            if( cmf == null )
                            {
                                throw new RuntimeException("Field '"+parent.getName()+"' does not have a child named '" + str + "'");
                            }
                        }
                    }

                    return cmf.getPersistenceManager();
                }
            }
            return null;
        }
        catch(InstantiationException ex) { throw new RuntimeException("Instantiation error: " + ex.getMessage()); }
    }

    /**
     * Both timeouts are in seconds and the interval in milliseconds. With an instance timeout of
     * 60 and a pool timeout of 30, the interval becomes 30000. With 60 and 0 it is 60000. When
     * both are 0 or less, the interval is left unchanged.
     */
    public void setCacheCheckInterval()
    {
        int poolCacheTimeout = getBeanDescriptor().getPoolCacheTimeout();

        instanceCacheTimeout = ((EntityBeanDescriptor) getBeanDescriptor()).getInstanceCacheTimeout();

        if( instanceCacheTimeout > 0 )
            this.cacheCheckInterval = instanceCacheTimeout * 1000l;

        // the pool timeout wins when it is set and shorter than the instance timeout
        if( (instanceCacheTimeout <= 0 && poolCacheTimeout > 0) ||
            (poolCacheTimeout < instanceCacheTimeout && poolCacheTimeout > 0) )
            this.cacheCheckInterval = poolCacheTimeout * 1000l;
    }

    public static final long
           getCurrentTime ()
    {
        // Delegates to the server's shared clock in HttpDateFormat.
        return HttpDateFormat.currentTimeMillis ();
    }

    /**
     * When all is true, every pooled context is evicted. Otherwise, once the pool timeout has
     * elapsed since the last sweep, only contexts idle that long are evicted and the pool is kept
     * at its minimum. For example, with 8 pooled and a minimum of 3, at most 5 go.
     */
    protected void removeUnusedBeanPool(boolean all)
    {
        debug("In removeUnsedBeanPool; all = " + all);
        DorbevelEntityContext eic;
        int currentTime = (int)(HttpDateFormat.currentTimeMillis() / 1000);

        ThreadState ts = ThreadState.getCurrentState();
        ContextContainer cc = ts.contextContainer;
        try
        {
            ts.contextContainer = this;

            if (
                all ||
                ( getBeanDescriptor().getPoolCacheTimeout() > 0 &&
                  poolCacheTimeoutNextCheck < currentTime )
              )
            {
                // The next timed sweep is scheduled even when all forced this one.
                poolCacheTimeoutNextCheck = currentTime + getBeanDescriptor().getPoolCacheTimeout();
                synchronized(getBeanDescriptor().__poolLock)
                {
                    int pd = getBeanDescriptor().__pool.size() - (
                        all ? 0 : getBeanDescriptor().getMinInstances());
                    boolean oneEjected = false;

                    // The index moves on only when nothing was removed, because a removal shifts
                    // the next entry into slot i. A context whose unsetEntityContext throws is
                    // stepped over and stays in the pool.
                    for (int i = 0; i < getBeanDescriptor().__pool.size() && pd > 0;)
                    {
                        eic = (DorbevelEntityContext) getBeanDescriptor().__pool.get (i);
                        if (all || currentTime - eic.cacheStartTime >= getBeanDescriptor().getPoolCacheTimeout())
                        {
                            try
                            {
                                eic.getObject().unsetEntityContext();

                                getBeanDescriptor().__pool.remove (i);

                                decPoolCount();

                                pd--;
                                oneEjected = true;
                            }
                            catch (Throwable t)
                            {
                                i++;
                                log ("Error in unsetEntityContext", t);
                            }
                        }
                        else
                        {
                            i++;
                        }
                        // The clock is re-read after each entry, so a long sweep sees current
                        // ages.
                        currentTime = (int)(System.currentTimeMillis() / 1000);
                    }

                    // One waiter is woken only if at least one context was evicted.
                    if (getBeanDescriptor().__waitingForInstance > 0 && oneEjected)
                    {
                        debug ("Notifying " + getBeanDescriptor().__poolLock);
                        getBeanDescriptor().__poolLock.notify ();
                    }
                }
            }
        }
        finally
        {
            ts.contextContainer = cc;
        }
    }

    /**
     * Whether two primary keys denote the same entity, by this home's key comparison.
     */
    public boolean equalKeys(Object first, Object second)
    {
        return equals(first, second);
    }

    public IdentityGenerator getIdentityGenerator()
    {
        // Built from the container on the first call and reused afterwards.
        if (identityGenerator == null) identityGenerator = new DefaultIdentityGenerator(container);
        return identityGenerator;
    }


    /**
     * Always false for this class.
     */
    public boolean __isLocal() { return false; }

    public abstract EntityEJBObject createBeanWrapperInstance (DorbevelEntityContext _context, boolean _remote);

    public AbstractEJBObject getOneToOneOwnerFor( String _beanName, Object _pk, ApplicationServerTransaction _tx)
    {
        // Returns null for every bean name and key here.
        return null;
    }

    public EjbBase getMBean(String applicationName, String moduleName, String descriptor)
    {
        // Builds a management bean that wraps this home for the given application, module and
        // descriptor.
        return new oracle.oc4j.admin.management.mbeans.EntityBean(this , applicationName, moduleName, descriptor);
    }
}
