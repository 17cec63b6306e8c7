/*
 * Holds the per-instance state of an entity bean: the bean object, the home it was built for
 * (local or remote), and the lazy and to-be-discarded flags, which resetFields restores. Primary
 * key, equality and the printed name come from whichever EJB object wrapper is bound, preferring
 * local in getPrimaryKey but remote in toString. Rollback requests go to the wrapper's
 * transaction, or the thread's when no wrapper is bound. System errors from marking rollback are
 * logged through the home rather than thrown.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import java.rmi.RemoteException;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class DorbevelEntityContext extends AbstractEJBContext implements EntityContext
{
    private boolean lazy = true;
    private boolean toBeDiscarded = false;


    /*-------------------------------------------------- object
     */
    private EntityBean object;


    public EntityBean getObject()
    {
        return object;
    }


    /*-------------------------------------------------- object
     */


    public void setObject(EntityBean anObject)
    {
        object = anObject;
    }


    public EntityEJBObject getAnEJBObject_Local_or_Remote()
    {
        //
        // return local (if possible) else the remote object
        //
        try
        {
            Object o;
            // Any exception from the local lookup, or a null local object, falls through to the
            // remote object below.
            if ((o = getEJBLocalObject()) != null)
                return (EntityEJBObject) o;
        }
        catch (Exception _e)
        {}

        return (EntityEJBObject) getEJBObject();
    }


    /*-------------------------------------------------- resetFields
     */
    public void resetFields()
    {
        // Restores the same defaults the field initializers give before the superclass resets its
        // own fields.
        lazy = true;
        setSqlExecuted(true);
        toBeDiscarded = false;
        super.resetFields();
    }


    /*-------------------------------------------------- EntityContext
     */
    public DorbevelEntityContext(EntityEJBHome home, EntityBean object)
    {
        //
        // constract new context
        //
        if (home.isRemote)
            remoteHome = home;
        else
            localHome = home;

        // Only one of remoteHome and localHome is assigned above, chosen by home.isRemote.
        this.object = object;
    }


    /*-------------------------------------------------- getPrimaryKey
     */
    public Object getPrimaryKey()
    {
        Object pkL = null;
        Object pkR = null;
        Exception ise = null;

        // Without a bound wrapper there is no identity to report, so the call fails before asking
        // either wrapper.
        if (localWrapper == null && remoteWrapper == null)
            throw new IllegalStateException("EntityBean not associated with " +
                "an instance, see chapter 10.5.4 of the EJB 2.0 specification");

        //
        // return primary key for either remote or local objects
        //
        try
        {
            // Both wrappers are asked, and a failure from either is kept in ise. When both fail,
            // the remote one's exception is reported because it is recorded last.
            if (localWrapper != null)
                pkL = ((EntityEJBObject) localWrapper).getPrimaryKey_X();
        }
        catch (Exception e2)
        {
            ise = e2;
        }

        try
        {
            if (remoteWrapper != null)
                pkR = ((EntityEJBObject) remoteWrapper).getPrimaryKey_X();
        }
        catch (Exception e2)
        {
            ise = e2;
        }

        // The local key wins: if both wrappers answer, the remote key is ignored.
        if (pkL != null)
            return pkL;

        if (pkR != null)
            return pkR;

        throw new IllegalStateException(ise.getMessage());
    }


    /*-------------------------------------------------- cloneObject
     */
    public final Object cloneObject(Object object) throws RemoteException
    {
        // Uses remoteHome, so it needs a context built with a remote home; cloneLocalObject
        // likewise needs the local one.
        return EJBUtils.cloneObject(object, remoteHome);
    }


    public final Object cloneLocalObject(Object object)
    {
        return EJBUtils.cloneLocalObject(object, localHome);
    }


    public void setRollbackOnly(
        Transaction transaction, String message, Throwable throwable)
    {
        try
        {
            // The server's own transaction type receives the message and cause; any other
            // Transaction gets the plain JTA call without them. A SystemException is logged
            // through localHome if set, else remoteHome, and not rethrown.
            if (transaction instanceof ApplicationServerTransaction)
                ((ApplicationServerTransaction) transaction).setRollbackOnly(
                    message, throwable);
            else
                transaction.setRollbackOnly();
        }
        catch (javax.transaction.SystemException _se)
        {
            if (localHome != null)
                localHome.log("Error marking transaction for rollback", _se);
            else
                remoteHome.log("Error marking transaction for rollback", _se);
        }
    }


    public void setRollbackOnly()
    {
        Transaction transaction = null;

        // A bound wrapper whose transaction is null does not fall back to the thread state and
        // leads to the IllegalStateException below.
        if (remoteWrapper != null)
            transaction = remoteWrapper.transaction;
        else if (localWrapper != null)
            transaction = localWrapper.transaction;
        else
        {
            ThreadState ts = ThreadState.getCurrentState();
            transaction = ts.transaction;
        }

        if (transaction == null)
            throw new IllegalStateException("No active transaction");

        try
        {
            transaction.setRollbackOnly();
        }
        catch (javax.transaction.SystemException _se)
        {
            if (localHome != null)
                localHome.log("Error marking transaction for rollback", _se);
            else
                remoteHome.log("Error marking transaction for rollback", _se);
        }
    }


    public String toString()
    {
        if (object == null)
            return "Generic EntityContext";

        // A bean class whose name contains _PersistenceManager is shown under its superclass name.
        // Example: an object of class Foo_PersistenceManager extending Foo prints as Foo.
        String objectClassName =
            object.getClass().getName().indexOf("_PersistenceManager") >= 0
            ? object.getClass().getSuperclass().getName()
            : object.getClass().getName();

        // Unlike getPrimaryKey, this prefers the remote wrapper. A RemoteException while reading
        // the key yields the unknown ID form instead of failing.
        AbstractEJBObject gwrapper =
            (remoteWrapper != null) ? remoteWrapper : localWrapper;
        if (gwrapper == null)
            return objectClassName + " EntityContext, [" + object + "]";

        try
        {
            return objectClassName + " " + ((EntityEJBObject) gwrapper)
                .getPrimaryKey_X() + " EntityContext";
        }
        catch (RemoteException e)
        {
            return objectClassName + " unknown ID EntityContext, [" + object
                + "]";
        }
    }


    public boolean isLazy()
    {
        return lazy;
    }


    public synchronized void setLazy(boolean aValue)
    {
        lazy = aValue;
    }


    public boolean isToBeDiscarded()
    {
        return toBeDiscarded;
    }


    public synchronized void setToBeDiscarded(boolean v)
    {
        toBeDiscarded = v;
    }


    public boolean equals(Object o)
    {
        // Equal only when both contexts resolve to equal primary keys; an unbound o makes its
        // getPrimaryKey throw IllegalStateException.
        if (o == null || !(o instanceof DorbevelEntityContext))
            return false;

        if (localWrapper == null && remoteWrapper == null)
            return false;

        if (getPrimaryKey().equals(((DorbevelEntityContext) o).getPrimaryKey()))
            return true;

        return false;
    }

}
