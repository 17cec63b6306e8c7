/*
 * Gives a bean the container services the EJB context contract asks for: the remote and local
 * homes and wrappers, caller identity and role checks, transaction access, the environment and
 * lookups. The four public home and wrapper fields are shared state. When one side is missing, the
 * accessors call getTheOtherLRWrappers on the other side's home to fill in the matching remote or
 * local objects. getDorbevelHome resolves the home from whichever side works, and most other
 * methods go through it. The inSetContext flag makes identity, role, object and user-transaction
 * calls throw while a setXXXContext method is running.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.RoleUser;
import com.dorbevel.server.ThreadState;

import java.security.Identity;
import java.security.Principal;
import java.util.List;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

public abstract class AbstractEJBContext {
    public AbstractEJBHome remoteHome;
    public AbstractEJBObject remoteWrapper;
    public AbstractEJBHome localHome;
    public AbstractEJBObject localWrapper;
    public boolean canBeReleased = true;
    protected int cacheStartTime;
    private boolean inPool = false;
    /**
     * While true, getEJBObject, getEJBLocalObject, getCallerPrincipal, isCallerInRole and
     * getUserTransaction all throw IllegalStateException.
     */
    public boolean inSetContext = false;
    /**
     * Starts true; only the accessor pair below reads or changes it.
     */
    private boolean sqlExecuted = true;

    public EJBObject getEJBObject() {
        // Fails when a side has a home but no wrapper. For example, remoteHome set with
        // remoteWrapper null throws here, before any lookup is tried.
        if ((this.remoteWrapper == null) && (this.remoteHome != null)
                || (this.localWrapper == null) && (this.localHome != null)) {
            throw new IllegalStateException("getEJBObject not allowed or not successful [1]");
        }

        if ((this.remoteHome != null) && (this.inSetContext)
                || (this.localHome != null) && (this.inSetContext)) {
            throw new IllegalStateException("getEJBObject cannot be called from setXXXContext");
        }

        if (this.remoteWrapper != null) {
            return (EJBObject) this.remoteWrapper;
        }

        // With no remote wrapper yet, the local home is asked to fill this context's missing
        // wrapper. The recheck below throws if it still finds none.
        this.localHome.getTheOtherLRWrappers(this);

        if (this.remoteWrapper == null) {
            throw new IllegalStateException("getEJBObject not allowed or not successful [2]");
        }
        return (EJBObject) this.remoteWrapper;
    }

    /**
     * Clears only the homes and wrappers; inSetContext, inPool and sqlExecuted keep their values.
     * Afterwards getHome returns null.
     */
    public void resetFields() {
        this.remoteWrapper = null;
        this.remoteHome = null;
        this.localWrapper = null;
        this.localHome = null;
    }

    public EJBLocalObject getEJBLocalObject() {
        if ((this.remoteWrapper == null) && (this.remoteHome != null)
                || (this.localWrapper == null) && (this.localHome != null)) {
            throw new IllegalStateException("getEJBLocalObject not allowed or not successful [1] remoteWrapper " + this.remoteWrapper + " remoteHome " + this.remoteHome + " localWrapper " + this.localWrapper + " localHome " + this.localHome);
        }

        if ((this.remoteHome != null) && (this.inSetContext)
                || (this.localHome != null) && (this.inSetContext)) {
            throw new IllegalStateException("getEJBLocalObject cannot be called from setXXXContext");
        }

        if (this.localWrapper != null) {
            return (EJBLocalObject) this.localWrapper;
        }

        // This is the mirror of getEJBObject: the remote home is asked to fill the local wrapper.
        this.remoteHome.getTheOtherLRWrappers(this);

        if (this.localWrapper == null) {
            throw new IllegalStateException("getEJBLocalObject not allowed or not successful [2]");
        }
        return (EJBLocalObject) this.localWrapper;
    }

    public EJBHome getEJBHome() {
        if (this.remoteHome != null) {
            return (EJBHome) this.remoteHome;
        }

        // Without a remote home, the local home is asked to set one. Whatever remoteHome holds
        // after that call is returned, and no check follows.
        this.localHome.getTheOtherLRWrappers(this);

        return (EJBHome) this.remoteHome;
    }

    public EJBLocalHome getEJBLocalHome() {
        if (this.localHome != null) {
            return (EJBLocalHome) this.localHome;
        }

        this.remoteHome.getTheOtherLRWrappers(this);

        return (EJBLocalHome) this.localHome;
    }

    /**
     * Prefers the local home, while getDorbevelHome tries the remote side first. When both are
     * set, the two can return different homes.
     */
    public AbstractEJBHome getHome() {
        if (this.localHome != null) {
            return this.localHome;
        }

        if (this.remoteHome != null) {
            return this.remoteHome;
        }

        return null;
    }

    public Identity getCallerIdentity() {
        // java.security.Identity is abstract, so the empty braces make an anonymous subclass named
        // after the caller principal.
        return new Identity(getCallerPrincipal().getName()) {
        };
    }

    public java.security.Principal getCallerPrincipal() {
        if (this.inSetContext) {
            // The message names Entity or Session by the home's type, so an entity bean reads
            // setEntityContext(...).
            throw new IllegalStateException("Cannot call getCallerPrincipal()/getCallerIdentity() from within the set" + (getDorbevelHome() instanceof EntityEJBHome ? "Entity" : "Session") + "Context(...) method");
        }

        ThreadState ts = ThreadState.getCurrentState();
        User user = ts.getUser();

        // A thread running as NO_PERMISSIONS_USER inside the home's set-context container counts
        // as being inside setXXXContext, even when inSetContext is false.
        if ((user == ApplicationServer.NO_PERMISSIONS_USER) && (ts.contextContainer == getDorbevelHome().setContextContextContainer)) {
            throw new IllegalStateException("Cannot call getCallerPrincipal()/getCallerIdentity() from within the set" + (getDorbevelHome() instanceof EntityEJBHome ? "Entity" : "Session") + "Context(...) method");
        }

        if ((user != null) && ((user instanceof RoleUser))) {
            // With a shielded thread, the role user itself is returned when it wraps this bean's
            // EJBObject or shields nobody. Otherwise the shielded user is returned.
            if (ts.shieldedUser) {
                if ((((RoleUser) user).getWrapContext() == getEJBObject()) || (((RoleUser) user).getShieldedUser() == null)) {
                } else {
                    user = ((RoleUser) user).getShieldedUser();
                }
            } else {
                // Without shielding, a role is resolved to the first user name it lists, looked up
                // through the application's user manager. A role with an empty list keeps the
                // RoleUser itself.
                List usrList = ((RoleUser) user).getRole().getUsers();
                if ((usrList != null) && (!usrList.isEmpty())) {
                    String usr1 = (String) usrList.get(0);
                    user = getDorbevelHome().getApplication().getUserManager().getUser(usr1);
                }
            }
            if (user == null) {
                throw new IllegalStateException("Logical Security Role not mapped to physical users");
            }

            return user;
        }

        // Non-role users, including a null thread user, fall through to the application's caller
        // principal.
        java.security.Principal principal = getDorbevelHome().container.getApplication().getCallerPrincipal();
        if (principal == null) {
            throw new IllegalStateException("getCallerPrincipal not allowed or not successful");
        }
        return principal;
    }

    public boolean isCallerInRole(Identity identity) {
        if (this.inSetContext) {
            throw new IllegalStateException("Cannot call isCallerInRole() from within the set" + (getDorbevelHome() instanceof EntityEJBHome ? "Entity" : "Session") + "Context(...) method");
        }

        // Only the identity's name is used for the role check.
        return getDorbevelHome().isCallerInRole(identity.getName(), null);
    }

    public boolean isCallerInRole(String role) {
        if (this.inSetContext) {
            throw new IllegalStateException("Cannot call isCallerInRole() from within the set" + (getDorbevelHome() instanceof EntityEJBHome ? "Entity" : "Session") + "Context(...) method");
        }

        return getDorbevelHome().isCallerInRole(role, null);
    }

    public UserTransaction getUserTransaction() {
        // Reads the fields directly, so unlike getDorbevelHome this triggers no wrapper lookup.
        AbstractEJBHome home = this.remoteHome != null ? this.remoteHome : this.localHome;

        if (home.containerManagedTransactions) {
            throw new IllegalStateException("Only beans with user-managed transactions can invoke getUserTransaction()");
        }

        if (this.inSetContext) {
            throw new IllegalStateException("getUserTransaction() cannot be invoked from setSessionContext()");
        }

        return home.transactionManager;
    }

    /**
     * Reads the transaction through the home's transactionManager, while setRollbackOnly uses the
     * thread state's transaction.
     */
    public boolean getRollbackOnly() {
        if (!(getDorbevelHome().containerManagedTransactions)) {
            throw new IllegalStateException("Cannot call getRollbackOnly() when bean-managed transactions are specified");
        }

        if (getDorbevelHome().inAfterCompletion) {
            throw new IllegalStateException("Cannot call getRollbackOnly() from afterCompletion()");
        }

        try {
            Transaction a_tran = getDorbevelHome().transactionManager.getTransaction();

            if (a_tran == null) {
                throw new IllegalStateException("No active transaction");
            }

            int status = a_tran.getStatus();

            // marked rollback, rolled back or rolling back
            return (status == 1) || (status == 4) || (status == 9);
        } catch (SystemException e) {
        }
        // Reached only when getTransaction or getStatus throws SystemException.
        return true;
    }

    public void setRollbackOnly() {
        if (!(getDorbevelHome().containerManagedTransactions)) {
            throw new IllegalStateException("Cannot call setRollbackOnly() when bean-managed transactions are specified");
        }

        if (getDorbevelHome().inAfterCompletion) {
            throw new IllegalStateException("Cannot call setRollbackOnly() from afterCompletion()");
        }

        ThreadState ts = ThreadState.getCurrentState();
        try {
            if (ts.transaction == null) {
                throw new IllegalStateException("Cannot call setRollbackOnly() current thread is NOT associated with a transaction");
            }

            if (ts.transaction == null) {
                throw new IllegalStateException("No active transaction");
            }

            // Any SystemException from marking the transaction is rethrown wrapped in an
            // EJBException.
            ts.transaction.setRollbackOnly();
        } catch (javax.transaction.SystemException e) {
            throw new EJBException(e);
        }
    }

    public Properties getEnvironment() {
        // Returns a new, empty Properties on each call, so entries added by the caller are not
        // kept.
        return new Properties();
    }

    /**
     * Beans of this container have no timers.
     */
    public javax.ejb.TimerService getTimerService() {
        throw new IllegalStateException("Timer service not available for this bean");
    }

    /**
     * Looks name up in the bean's java:comp/env; an unknown name is an IllegalArgumentException.
     */
    public Object lookup(String name) {
        try {
            return getDorbevelHome().getEnvironmentContext().lookup(name);
        } catch (javax.naming.NamingException e) {
            // Only the NamingException's message is kept in the new exception, not the exception
            // itself.
            throw new IllegalArgumentException("No entry named '" + name + "' in the bean's environment: " + e.getMessage());
        }
    }

    public AbstractEJBHome getDorbevelHome() {
        // If the remote path throws, the error is dropped and the local home is tried. If
        // getEJBHome returns null without throwing, null is returned.
        try {
            return (AbstractEJBHome) getEJBHome();
        } catch (Exception e) {
        }
        return (AbstractEJBHome) getEJBLocalHome();
    }

    public void setInPool(boolean inPool) {
        this.inPool = inPool;
    }

    /**
     * Only the setter above changes this flag; the context itself never checks it.
     */
    public boolean getInPool() {
        return this.inPool;
    }

    public boolean isSqlExecuted() {
        return this.sqlExecuted;
    }

    public void setSqlExecuted(boolean newSqlExecuted) {
        this.sqlExecuted = newSqlExecuted;
    }
}
