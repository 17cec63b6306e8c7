/*
 * Implements a JTA transaction that is both the Transaction and the UserTransaction handed to
 * callers. It keeps three growable lists: enlisted XAResources wrapped as TransactionEnlistment
 * branches, registered Synchronizations, and RMI connections to other servers. A status field
 * holding javax.transaction.Status codes gates every operation. Failures move the status to
 * marked-for-rollback or rolled-back and record throwables, and the first recorded throwable
 * becomes the reported reason. Commit runs synchronizations' beforeCompletion, ends the resources,
 * and then commits by resource count: none, one phase, or two phases through a
 * TwoPhaseCommitProvider chosen by driver type. The transaction then frees itself from the
 * manager, and when DMS_GATE is on each status change is mirrored into an instrumentation noun.
 */
package com.dorbevel.server;

import com.dorbevel.server.ejb.cache.EntityCacheManager;
import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.OracleXAPoolConnection;
import com.dorbevel.util.ArrayUtils;
import com.dorbevel.util.LogEvent;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.StateIntf;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.xa.client.OracleXAResource;

/**
 * General transaction. Supports any resource that implements XAResource.
 * A transaction uses JTA states directly.
 * <p/>
 * Note that a Transaction is equals() to other ApplicationServerTransactions
 * that are identified to the same global identifier and server ID.
 */
public class ApplicationServerTransaction extends
        ApplicationServerTransactionSynchronization implements Transaction,
        UserTransaction, Synchronization, Status {
    /**
     * Starting capacity of the resource, synchronization and RMI connection arrays. Each array
     * doubles when full, so capacities go 2, 4, 8 and so on.
     */
    private static final int INITIAL_AMOUNT = 2;
    public static final boolean OPTIMIZE_ONE_PHASE_COMMIT = true;
    // transaction attribute types
    public static final int TX_DEFAULT = 0;
    public static final int TX_REQUIRED = 1;
    public static final int TX_NOT_SUPPORTED = 2;
    public static final int TX_MANDATORY = 3;
    public static final int TX_SUPPORTS = 4;
    public static final int TX_NEVER = 5;
    public static final int TX_REQUIRES_NEW = 6;

    /**
     * Owning manager. It supplies the logger, the server ID bytes used in branch IDs, the fallback
     * two-phase commit settings, and the table this transaction is removed from by queueNumber and
     * simpleID.
     */
    protected ApplicationServerTransactionManager manager;
    /**
     * ID of the server that created the transaction. equals compares it together with idBytes.
     */
    protected long serverID;
    /**
     * Number of this transaction within the manager. Together with queueNumber it is the key
     * passed to manager.removeTransaction.
     */
    protected long simpleID;
    /**
     * Global transaction ID bytes, either passed in or built by the constructor in a 24-byte
     * layout. Every Xid from getNextXid carries them.
     */
    byte[] idBytes;
    /**
     * Branch qualifier counter. getNextBranchID post-increments it, so the first branch gets 0.
     */
    private long currentBranchID;
    /**
     * Manager queue holding this transaction. freeResources sets it to -1 once the transaction is
     * removed.
     */
    int queueNumber;
    /**
     * Set once callSynchronizationBeforeCompletion has run. Registered synchronizations therefore
     * see beforeCompletion at most once, even when commit falls through into rollback.
     */
    private boolean synchronizationBeforeCompletionCalled;
    /**
     * Reason for rollback. setRollbackOnly(String, Throwable) and setRollbackMessage keep an
     * existing value, while rollback(boolean, String) overwrites it when given a non-null message.
     */
    private String rollbackMessage;
    /**
     * Current javax.transaction.Status code. Nearly every public method branches on it.
     */
    protected int status = STATUS_ACTIVE;
    /**
     * Throwables recorded by addException, in arrival order and without identity duplicates. The
     * first entry is what getRollbackMessage, getFirstThrowable and beginFromMaster report.
     */
    private List exceptions;
    /**
     * Creation time in milliseconds. It also supplies the timestamp bytes of a generated ID.
     */
    long start;
    /**
     * Timeout in milliseconds. The constructor replaces the default with expireTimeout, and
     * setTransactionTimeout replaces it with seconds times 1000.
     */
    long timeout = 60000; // 1 min default
    /**
     * Enlisted branches. Only the first resourceCount slots are filled; the rest stay null.
     */
    private TransactionEnlistment[] resources;
    /**
     * Enlistment last used by enlistResource or reEnlistResource. reEnlistResource suspends it
     * before switching, and checkCurrentResourceIsEnlisted compares against it.
     */
    private TransactionEnlistment currentResource;

    private int resourceCount;

    /**
     * Synchronizations in registration order, in the first synchronizationCount slots.
     */
    private Synchronization[] synchronizations;

    private int synchronizationCount;

    /**
     * Connections to other servers in this transaction. rollback notifies each one, and the
     * non-Oracle two-phase driver receives them.
     */
    private RMIConnection[] rmiConnections;

    private int rmiConnectionsCount;

    /**
     * True after suspend or setStatusSuspended, until resume or reEnlistAllResources clears it.
     * resumeResources refuses to run unless it is set.
     */
    private boolean statusSuspended = false;
    /**
     * Connection to the creating server. When it is non-null this server is not the creator, and
     * commit, rollback, end, suspend and resume throw IllegalStateException.
     */
    private RMIConnection master;
    /**
     * DMS noun for this transaction. It is created lazily by createDmsNoun and cleared by
     * destroyDmsNoun.
     */
    protected NounIntf txnNoun = null;

    /**
     * used by DMS instrumentation: creates the DMS
     * instrumentation noun and sets its state to current status
     */

    protected NounIntf createDmsNoun() {
        // Returns the existing noun, so repeated calls create at most one noun per transaction.
        if (txnNoun != null)
            return txnNoun;

        // The noun is named by this transaction's ID string and is created under the manager's DMS
        // noun.
        txnNoun = ApplicationServer.nounFactory().create(
                ApplicationServerTransactionManager.getDmsNoun(),
                getIDString(), "oc4j_txn");

        // Records a creation timestamp state, formatted with the default DateFormat instance.
        ApplicationServer.stateFactory().create(txnNoun, "created", "", "",
                DateFormat.getInstance().format(new Date()));

        // The status state handle is kept so that updateDmsTxnStatus can overwrite it with each
        // new status name.
        statusState = ApplicationServer.stateFactory().create(txnNoun, "state", "",
                "", getStatusName(status));

        return txnNoun;
    }

    /**
     * Handle set by createDmsNoun. updateDmsTxnStatus writes status names into it while DMS_GATE
     * is on.
     */
    protected StateIntf statusState = null;

    /**
     * called to update any handle to status state to latest value
     */
    protected void updateDmsTxnStatus() {
        // This depends on createDmsNoun having run, which the constructor does under the same
        // DMS_GATE flag.
        if (ApplicationServer.DMS_GATE)
            statusState.update(getStatusName(status));
    }

    protected void destroyDmsNoun() {
        // Clearing the field lets a later createDmsNoun build a fresh noun instead of returning
        // the destroyed one.
        if (txnNoun != null) {
            txnNoun.destroy();
            txnNoun = null;
        }
    }

    /**
     * construct an application server transaction...
     */
    public ApplicationServerTransaction(long id,
                                        ApplicationServerTransactionManager manager, int queue,
                                        long expireTimeout, ThreadState threadState, long serverID,
                                        byte[] idBytes) {
        super(threadState);

        setTransaction(this);

        // One clock reading serves both as the start time and as the timestamp bytes of a
        // generated ID.
        long tm = System.currentTimeMillis();

        // serverID and simpleID are stored in the fields before the loops below shift the
        // parameters, so the fields keep the full values.
        this.serverID = serverID;

        this.simpleID = id;
        this.start = tm;
        this.manager = manager;
        this.queueNumber = queue;
        this.timeout = expireTimeout;

        // Without supplied bytes, a 24-byte ID is built. Bytes 0 to 7 hold the server ID, low byte
        // first, and bytes 8 to 15 hold the transaction id, low byte first. Bytes 16 and 17 hold
        // the low 16 bits of a serial number big-endian, and bytes 18 to 23 hold the low 48 bits
        // of the clock big-endian.
        if (idBytes == null) {
            byte[] data = new byte[24];

            // Example: serverID 0x0102 gives data[0]=0x02 and data[1]=0x01, with zeros in bytes 2
            // to 7.
            for (int i = 0; i < 8; i++) {
                data[i] = (byte) (serverID & 0xFF);
                serverID >>= 8;
            }

            for (int i = 0; i < 8; i++) {
                data[i + 8] = (byte) (id & 0xFF);
                id >>= 8;
            }

            // The serial number tells apart IDs built in the same millisecond from the same ids.
            // Only its low 16 bits are kept, so values repeat every 65536 transactions. Example:
            // serial 300 (0x012C) gives data[16]=0x01 and data[17]=0x2C.
            int sno = getSerialNumber();

            data[16] = (byte) (sno >> 8);
            data[17] = (byte) sno;

            // Time bits above 47 are dropped. tm >> 40 supplies bits 40 to 47 as the first
            // timestamp byte.
            data[18] = (byte) (tm >> 40);
            data[19] = (byte) (tm >> 32);
            data[20] = (byte) (tm >> 24);
            data[21] = (byte) (tm >> 16);
            data[22] = (byte) (tm >> 8);
            data[23] = (byte) tm;

            this.idBytes = data;
        } else
            this.idBytes = idBytes;

        // Logging comes after idBytes is set, because log prefixes every entry with getIDString,
        // which reads idBytes.
        if (manager.logger != null)
            log("started");

        this.threadState = threadState;

        // The DMS noun is created here so that updateDmsTxnStatus has a status state to update on
        // the first status change.
        if (ApplicationServer.DMS_GATE)
            createDmsNoun();

        if (ApplicationServerTransactionManager.DEBUG)
            DEBUG = true;
    } // ctor

    /**
     * Shared by all instances and touched only by getSerialNumber, under the class lock.
     */
    private static int serialNumberCntr = 0;

    /**
     * Pre-increment, so the first number handed out is 1.
     */
    protected static synchronized int getSerialNumber() {
        return ++serialNumberCntr;
    }

    /**
     * return the identifier string for this transaction
     */
    public String getIDString() {
        // Uses the same format value as getNextXid but an empty branch qualifier. The string
        // therefore names the global transaction, not any single branch.
        return new ApplicationServerTransactionID(0x1234, idBytes, new byte[0])
                .getIDString();
    } // getIDString

    /**
     * get a human-readable representation for the transaction
     */
    public String toString() {
        return "[Transaction " + getIDString() + "]";
    }

    /**
     * enlist a resource this transaction. A resource may only be enlisted
     * once!!!
     *
     * @see javax.transaction.Transaction#enlistResource
     */
    public boolean enlistResource(XAResource xar)
            throws RollbackException, SystemException {
        // The identifier passed on is null.
        return enlistResource(xar, null);
    }

    /**
     * enlist a resource this transaction. A resource may only be enlisted
     * once!!!
     *
     * @see javax.transaction.Transaction#enlistResource
     */
    public synchronized boolean enlistResource(XAResource xar,
                                               XAResourceIdentifier identifier) throws RollbackException,
            SystemException {
        if (DEBUG) {
            debug("enlistResource(resource,identifier): begin Begin_Resource_Count="
                    + resourceCount);
        }

        // Throws RollbackException when the transaction is marked for rollback, and
        // IllegalStateException once it is completing or completed. Nothing can join a finished
        // transaction.
        checkStatus(true);

        // Allocated on first enlistment. reEnlistResource and reEnlistAllResources treat a null
        // array as an internal error.
        if (resources == null) {
            resources = new TransactionEnlistment[INITIAL_AMOUNT];
        }

        if (xar == null)
            throw new NullPointerException();

        // A resource from the same resource manager (for OracleXAResource, also the same database
        // user) joins the existing enlistment instead of opening a new branch. The method then
        // returns false.
        for (int i = 0; i < resourceCount; i++) {
            try {
                if (!isSameRM(resources[i].getXAResource(), xar))
                    continue;
                // suspend the previous Oracle association before joining the new resource
                if (resources[i].getXAResource() instanceof OracleXAResource) {
                    // The old OracleXAResource association is suspended with TMSUSPEND before the
                    // new resource joins that enlistment.
                    resources[i].leave(resources[i].getXAResource(),
                            XAResource.TMSUSPEND);
                }
                resources[i].join(xar);
                // The new XAResource replaces the stored one, so later end, commit and rollback
                // calls on this branch go through it.
                resources[i].setXAResource(xar);
                currentResource = resources[i];

                if (DEBUG) {
                    debug("enlistResource(resource,identifier): end-isSameRM is true--End_Resource_count="
                            + resourceCount);
                }
                // Return false since it already exists in Enlistment
                return false;
            } catch (XAException e) {
                e.printStackTrace();
                log(
                        threadState.getCurrentState().toString()
                                + ": "
                                + "Failed to add the resource due to error in the resource",
                        e);
                System.out.println(
                        "Marked rollback from enlistresource");
                // Any resource error marks the transaction for rollback and records the cause
                // before SystemException is thrown. A later commit then rolls back instead of
                // committing.
                status = STATUS_MARKED_ROLLBACK;
                updateDmsTxnStatus();

                addException(e);
                throw new SystemException(
                        "Failed to add the resource due to error in the resource: "
                                + e.getMessage());
            } catch (SQLException sqle) {
                // isSameRM can throw SQLException while it reads user names from the connections.
                // That case is handled like the XAException case.
                log(
                        threadState.getCurrentState().toString()
                                + ": "
                                + "Failed to add the resource due to error in the resource",
                        sqle);
                System.out.println(
                        "Marked rollback from enlistresource");
                status = STATUS_MARKED_ROLLBACK;
                updateDmsTxnStatus();
                addException(sqle);

                throw new SystemException(
                        "Failed to add the resource due to error in the resource");
            }
        }

        // Doubles the capacity when full. Example: with both of 2 slots used, a third new resource
        // copies them into a 4-slot array.
        if (resourceCount >= resources.length) {
            TransactionEnlistment[] newResources = resources;
            resources = new TransactionEnlistment[resources.length * 2];

            System.arraycopy(newResources, 0, resources, 0,
                    newResources.length);
        }

        try {
            if (DEBUG) {
                debug("enlistResource(resource, identifier): Creating a new Transaction Enlistment Object");
            }
            // The enlistment constructor can throw XAException, which is caught below.
            // resourceCount is incremented only after the constructor succeeds.
            TransactionEnlistment xae = new TransactionEnlistment(this, xar,
                    identifier);
            resources[resourceCount++] = xae;
            currentResource = resources[resourceCount - 1];
        } catch (XAException e) {
            log(
                    threadState.getCurrentState().toString()
                            + ": "
                            + "Failed to add the resource due to error in the resource",
                    e);
            System.out.println(
                    "Marked rollback from enlistresource");
            status = STATUS_MARKED_ROLLBACK;
            updateDmsTxnStatus();
            addException(e);
            throw new SystemException(
                    "Failed to add the resource due to error in the resource");
        }

        if (DEBUG) {
            debug("enlistResource(resource, identifier): end--End_Resource_Count="
                    + resourceCount);
        }
        // true means a new branch was created. The false return above means an existing branch was
        // joined.
        return true;
    } // enlistResource

    /**
     * Re-enlist a previously suspended resource. If an enlisted resource belongs
     * to the same resource manager, it is joined with the given resource,
     * which then replaces it as the current resource.
     */
    public synchronized boolean reEnlistResource(XAResource xar)
            throws RollbackException, SystemException {

        if (DEBUG) {
            debug("reEnlistResource(resource): begin--Begin_Resource_Count="
                    + resourceCount);
        }

        // Same status gate as enlistResource: rollback-marked or finished transactions reject
        // re-enlistment.
        checkStatus(true);

        if (resources == null) {
            throw new SystemException(
                    "Internal error: relisting non enlisted resources");
        }

        if (xar == null)
            throw new NullPointerException();

        for (int i = 0; i < resourceCount; i++) {
            // Need to check in this way because of the case in which
            // different XAConnections share the same physical connection...

            try {
                // Uses the stricter isSameRM, so resources for a different database user never
                // match.
                if (!isSameRM(resources[i].getXAResource(), xar))
                    continue;
                if (DEBUG) {
                    debug("reEnlistResource(resource):: isSameRM is true");
                }

                if (resources[i].getXAResource() instanceof OracleXAResource) {
                    if (DEBUG) {
                        debug("reEnlistResource(resource):: resource is an instanceof OracleXAResource");
                    }
                    // Suspends the enlistment that is currently active rather than the matched
                    // one, then makes the matched enlistment current.
                    currentResource.leave(currentResource.getXAResource(),
                            XAResource.TMSUSPEND);
                }
                resources[i].join(xar);
                resources[i].setXAResource(xar);
                currentResource = resources[i];

                // Unlike enlistResource, joining an existing branch returns true here.
                return true;
            } catch (XAException e) {
                log(
                        threadState.getCurrentState().toString()
                                + ": "
                                + "Failed to add the resource due to error in the resource",
                        e);
                System.out.println(
                        "Marked rollback from reenlistresource");
                status = STATUS_MARKED_ROLLBACK;
                updateDmsTxnStatus();
                addException(e);
                throw new SystemException(
                        "Failed to add the resource due to error in the resource");
            } catch (SQLException sqle) {
                log(
                        threadState.getCurrentState().toString()
                                + ": "
                                + "Failed to add the resource due to error in the resource",
                        sqle);
                System.out.println(
                        "Marked rollback from reenlistresource");
                status = STATUS_MARKED_ROLLBACK;
                updateDmsTxnStatus();
                addException(sqle);
                throw new SystemException(
                        "Failed to add the resource due to error in the resource");
            } finally {
                // This finally block writes the end trace on each way out of the try, whether by
                // return or by exception.
                if (DEBUG) {
                    debug("reEnlistResource(resource): end--End_Resource_Count="
                            + resourceCount);
                }
            }
        }

        if (DEBUG) {
            debug("reEnlistResource(resource): end--End_Resource_Count="
                    + resourceCount);
        }
        // false: no enlisted resource manager matched xar, and nothing was changed.
        return false;
    } // reEnlistResource

    /**
     * Re-Enlist ALL resources again...
     */
    public synchronized boolean reEnlistAllResources()
            throws RollbackException, SystemException {
        if (DEBUG) {
            debug("reEnlistAllResources(): begin Begin_Reource_Count="
                    + resourceCount);
        }

        try {
            // The status check sits inside the try, so the finally trace is written even when the
            // check throws.
            checkStatus(true);

            if (resources == null) {
                throw new SystemException(
                        "Internal error: relisting non enlisted resources");
            }

            for (int i = 0; i < resourceCount; i++) {
                try {
                    // Each enlistment rejoins with its own stored resource. The first failure
                    // marks rollback and throws, so later enlistments are left unjoined.
                    resources[i].join();
                } catch (XAException xae) {
                    log(
                            "ReEnlistAllResources: Failed to add the resource due to error in the resource",
                            xae);
                    System.out.println(
                            "Marked rollback from reenlistresource");
                    status = STATUS_MARKED_ROLLBACK;
                    updateDmsTxnStatus();
                    addException(xae);

                    throw new SystemException(
                            "Failed to add the resource due to error in the resource");
                }
            }
            // Clears the suspended flag, so a following resume call throws because nothing is
            // marked suspended.
            statusSuspended = false;
            return true;
        } finally {
            if (DEBUG) {
                debug("reEnlistAllResources(): end End_Reource_Count="
                        + resourceCount);
            }
        }
    } // reEnlistAllResources

    void suspend() throws SystemException {
        if (DEBUG) {
            debug("suspend(): begin--transaction=" + this);
        }

        try {
            // A rollback-marked transaction cannot be suspended. The RollbackException is
            // rewrapped because this method declares only SystemException.
            checkStatus(true);
        } catch (RollbackException re) {
            throw new SystemException("RollbackException: " + re);
        }

        if (master != null)
            throw new IllegalStateException(
                    "A transaction can only be suspended from the server that created it");

        ThreadState ts = threadState;
        if (manager.logger != null)
            log("suspend attempt");

        // checkStatus also lets STATUS_PREPARING through. This check narrows suspension to ACTIVE
        // alone.
        if (status != STATUS_ACTIVE)
            throw new SystemException("Cannot suspend non-active transaction");

        // Every branch leaves with TMSUSPEND. A failure marks rollback but does not stop
        // suspension.
        leaveResources();

        // Set after the resources leave, so that resumeResources, which requires the flag, can run
        // on resume.
        setStatusSuspended();

        if (DEBUG) {
            debug("suspend(): end--transaction=" + this);
        }
    } // suspend

    void resume() throws SystemException {
        if (DEBUG) {
            debug("resume(): begin--transaction=" + this);
        }

        // Rejects a transaction that was never suspended, or that reEnlistAllResources already
        // un-suspended.
        if (!statusSuspended)
            throw new SystemException(
                    "Cannot resume transaction that is not suspended");

        if (master != null)
            throw new IllegalStateException(
                    "A transaction can only be resumed from the server that created it");

        ThreadState ts = threadState;
        if (manager.logger != null)
            log("resume attempt");

        // Binds the transaction to the resuming thread's state before its resources are resumed.
        this.threadState = ThreadState.getCurrentState();
        // Must run while statusSuspended is still true, because resumeResources throws otherwise.
        // That is why the flag is cleared only afterwards.
        resumeResources();

        statusSuspended = false;

        handleResume();

        if (DEBUG) {
            debug("resume(): end--transaction=" + this);
        }
    } // resume

    /**
     * Set the status to be suspended
     */
    public void setStatusSuspended() {
        this.statusSuspended = true;
    } // setStatusSuspended

    /**
     * Is the status suspended ?
     */
    public boolean isStatusSuspended() {
        return statusSuspended;
    } // isStatusSuspended

    /**
     * is this transaction marked for rollabck ?
     *
     * @return true if so.
     */
    public boolean isMarkedRollback() {
        // Also true while rolling back and after rollback, not only in the marked state.
        return (status == STATUS_MARKED_ROLLBACK
                || status == STATUS_ROLLING_BACK || status == STATUS_ROLLEDBACK);
    } // isMarkedForRollback

    /**
     * Stricter is-same-RM check. We need to make sure that OracleXAResources for
     * different users are not reported as same in order to prevent sql errors
     */
    private boolean isSameRM(XAResource one, XAResource two)
            throws XAException, SQLException {
        // The plain XAResource check comes first. For OracleXAResource pairs the connection user
        // names must also match, so two connections to the same database under different users get
        // separate branches.
        if (!one.isSameRM(two))
            return false;

        if (one instanceof OracleXAResource) {
            OracleConnection oc1 = (OracleConnection) ((OracleXAResource) one)
                    .getConnection();
            OracleConnection oc2 = (OracleConnection) ((OracleXAResource) two)
                    .getConnection();
            if (!(oc1.getUserName()).equals(oc2.getUserName()))
                return false;
        }
        return true;
    } // isSameRM

    /**
     * The current status is not active...by checking if the current status is
     * active, we also make sure rollbacks/commits cannot be fired twice...
     */
    protected void checkStatus(boolean rollbackCheck)
            throws RollbackException {
        // ACTIVE and PREPARING pass silently. With rollbackCheck false, a MARKED_ROLLBACK
        // transaction also passes; addRMIConnection relies on this.
        if (status != STATUS_ACTIVE && status != STATUS_PREPARING) {
            if (status == STATUS_MARKED_ROLLBACK) {
                if (rollbackCheck) {
                    if (getRollbackMessage() == null)
                        throw new RollbackException(
                                "The transaction has been marked for rollback (no reason given)");

                    // The reason comes from getRollbackMessage, which falls back to the first
                    // recorded exception when no message was set.
                    throw new RollbackException(
                            "The transaction has been marked for rollback (" +
                                    getRollbackMessage() + ")");
                }
                return;
            }

            // Any other status counts as expired. Example: a committed transaction with no
            // rollback message gives "Transaction expired (Committed)".
            if (rollbackMessage != null)
                throw new IllegalStateException(
                        "Transaction expired: " + rollbackMessage);

            throw new IllegalStateException(
                    "Transaction expired (" + getStatusName(status) + ")");
        }
    } // checkStatus

    /**
     * Register a synchronization method for the transaction completion...
     */
    public synchronized void registerSynchronization(
            Synchronization synchronization) throws RollbackException,
            SystemException {
        // Registering the transaction itself is ignored, so it never appears in its own
        // synchronization list.
        if (synchronization == this)
            return;

        if (synchronization == null)
            throw new NullPointerException("synchronization was null");

        if (manager.logger != null)
            debug("added synchronization ", synchronization);

        // Registration throws once the transaction is marked for rollback or finished.
        checkStatus(true);

        if (synchronizations == null) {
            synchronizations = new Synchronization[INITIAL_AMOUNT];
        }

        // ignore if we already have this synchronization...
        for (int i = 0; i < synchronizationCount; i++) {

            // A synchronization equal to one already registered is skipped, so each is called once
            // per completion.
            if (synchronizations[i].equals(synchronization))
                return;

        } // for

        // Same doubling growth as the resource array.
        if (synchronizationCount >= synchronizations.length) {
            Synchronization[] newSynchronizations = synchronizations;
            synchronizations = new Synchronization[synchronizations.length * 2];

            System.arraycopy(newSynchronizations, 0, synchronizations, 0,
                    newSynchronizations.length);
        }

        synchronizations[synchronizationCount++] = synchronization;
    } // registerSync

    /**
     * Set rollback only. current tx remains until rollback is actually fired
     */
    public synchronized void setRollbackOnly() throws SystemException {
        if (DEBUG) {
            debug("Setrollbackonly(): begin--transaction=" + this);
        }

        if (manager.logger != null)
            log("setRollbackOnly");

        // set rollback... only if active...
        if (status == STATUS_ACTIVE) {
            status = STATUS_MARKED_ROLLBACK;
            updateDmsTxnStatus();
        }

        if (DEBUG) {
            debug("Setrollbackonly(): end");
        }
    } // setRollbackOnly

    /**
     * Like setRollbackOnly() but also records a reason and a cause. Both are kept only when the
     * status was ACTIVE, and an earlier reason is never replaced.
     */
    public synchronized void setRollbackOnly(String message, Throwable t)
            throws SystemException {
        if (DEBUG) {
            debug("setRollbackOnly(message, Throwable_Obj): begin");
            debug("setRollbackOnly(message, Throwable_Obj): begin--transaction="
                    + this);
            debug("setRollbackOnly(message, Throwable_Obj): begin--message="
                    + message);
            debug("setRollbackOnly(message, Throwable_Obj): begin--Throwable_Obj="
                    + t);
        }
        if (manager.logger != null)
            log("setRollbackOnly: " + message);

        // set rollback... only if active...
        if (status == STATUS_ACTIVE) {
            if (rollbackMessage == null)
                rollbackMessage = message;

            if (t != null)
                addException(t);
            status = STATUS_MARKED_ROLLBACK;
            updateDmsTxnStatus();
        }

        if (DEBUG) {
            debug("setRollbackOnly(message, Throwable_Obj): end");
        }
    } // setRollbackOnly

    /**
     * Roll the current transaction back...
     */
    public void rollback() throws SystemException {
        if (master != null)
            throw new IllegalStateException(
                    "A transaction can only be rolled back by the server that created it");

        // Rolls back with session integrity checking and no new message, so a rollbackMessage
        // already recorded is kept.
        rollback(true, null);
    } // rollback

    /**
     * rollback, checking session integrity/checking accessibility
     */
    public synchronized void rollback(boolean checkSessionIntegrity,
                                      String rollbackMessage) throws SystemException {
        if (DEBUG) {
            debug("rollback(sessionCheck, rollbackMessage): begin");
            debug(
                    "rollback(sessionCheck, rollbackMessage): begin--transaction="
                            + this);
            debug(
                    "rollback(sessionCheck, rollbackMessage): begin--sessionCheck="
                            + checkSessionIntegrity);
            debug(
                    "rollback(sessionCheck, rollbackMessage): begin--rollbackMessage="
                            + rollbackMessage);
        }

        // Re-entry guard. The status becomes ROLLING_BACK before beforeCompletion runs, so a
        // rollback call made from a synchronization during this rollback returns at once.
        if (status == STATUS_ROLLING_BACK) {
            if (DEBUG) {
                debug("rollback(sessionCheck, rollbackMessage): end--status="
                        + getStatusName(status));
            }
            return;
        }

        // Only ACTIVE or MARKED_ROLLBACK can roll back. Any other status, including COMMITTED,
        // reaches the IllegalStateException below.
        if (status == STATUS_ACTIVE || status == STATUS_MARKED_ROLLBACK) {

            status = STATUS_ROLLING_BACK;

            try {
                // false tells the completion handling this is not a commit. Synchronizations
                // already called by a commit that fell into rollback are not called again, because
                // of their once-only flag.
                beforeCompletion(false);

                if (rollbackMessage != null)
                    this.rollbackMessage = rollbackMessage;

                if (manager.logger != null)
                    log("rolling back");

                // first notify the resources...
                endResources(false);

                // now inform the other connections
                for (int i = 0; i < rmiConnectionsCount; i++) {
                    try {
                        // Each remote server is told to roll back. A failure is recorded and the
                        // loop continues, so one failing server does not block the others or the
                        // local rollback.
                        rmiConnections[i].transactionRollback(this,
                                checkSessionIntegrity);
                    } catch (Throwable t) {
                        addException(t);
                    }
                }

                status = STATUS_ROLLING_BACK;
                updateDmsTxnStatus();

                Throwable exception = null;
                Application application = null;

                // Every branch gets a rollback even after an earlier one fails. All failures are
                // recorded, but only the last is kept for the SystemException below.
                for (int i = 0; i < resourceCount; i++) {
                    try {
                        resources[i].rollback();
                    } catch (XAException xae) {
                        // could not rollback!!
                        addException(xae);
                        exception = xae;
                    } catch (Throwable t) {
                        // should never get thrown
                        addException(t);
                        exception = t;
                    }
                }

                // Detaches the transaction from its thread state before the final status is set.
                threadState.transaction = null;

                // Status reaches ROLLEDBACK even when a branch failed; the failure surfaces as the
                // SystemException below.
                status = STATUS_ROLLEDBACK;
                updateDmsTxnStatus();

                if (exception != null) {
                    log("Error in resource driver", exception);
                    throw new SystemException(
                            exception.getClass().getName() + ": " +
                                    exception.getMessage());
                }
            } finally {
                // Runs on every way out of the try, so afterCompletion and removal from the
                // manager happen even when SystemException is thrown.
                afterCompletion(status);
                manager.removeTransaction(queueNumber, simpleID);

                if (DEBUG) {
                    debug("rollback(sessionCheck, rollbackMessage): end");
                }
            }
        } else {
            throw new IllegalStateException("Not active or marked for rollback");
        }
    } // rollback

    /**
     * commit the current transaction...
     */
    public synchronized void commit() throws RollbackException,
            SystemException, HeuristicRollbackException,
            HeuristicMixedException {
        if (DEBUG) {
            debug("commit(): begin--transaction=" + this);
        }

        if (master != null)
            throw new IllegalStateException(
                    "A transaction can only be committed from the server that created it");

        if (manager.logger != null)
            log("commit attempt");

        // A transaction already marked is rolled back instead of committed, and the caller gets
        // RollbackException.
        if (status == STATUS_MARKED_ROLLBACK) {
            rollback(true, null);
            throw new RollbackException();
        }

        // Rejects commit of a completed or completing transaction. PREPARING still passes.
        checkStatus(true);

        try {
            // The shared entity cache is told first, then the synchronizations. The finally block
            // closes the cache with the final status.
            _cacheManagerInstance.beforeCompletion();
            beforeCompletion(true);

            // A synchronization whose beforeCompletion failed sets MARKED_ROLLBACK through
            // setRollbackOnly, so the status is checked again before any resource is committed.
            if (status == STATUS_MARKED_ROLLBACK) {
                rollback(true, null);
                throw new RollbackException(rollbackMessage);
            }

            // Ends every branch association with success before the commit.
            endResources(true);

            // There is no need to have a 2-PC for a single resource
            switch (resourceCount) {
                // With no resources there is nothing to commit, so only the status changes.
                case 0:
                    status = STATUS_COMMITTED;
                    break;

                case 1:
                    // A single resource commits in one phase with no prepare step.
                    singlePhaseCommit();
                    break;

                default:
                    // Two or more resources go through a coordinated two-phase commit.
                    twoPhaseCommit();
                    break;
            } // switch

        } finally {
            // Runs on every way out, including RollbackException, and passes whatever status was
            // reached.
            _cacheManagerInstance.afterCompletion(status);
            // freeResources notifies synchronizations through afterCompletion and removes the
            // transaction from the manager.
            freeResources();

            if (DEBUG) {
                debug("commit(): end");
            }
        }
    } // commit

    /**
     * A single EntityCacheManager instance, fetched when the class loads and shared by every
     * transaction.
     */
    private static EntityCacheManager _cacheManagerInstance = EntityCacheManager
            .instance();

    /**
     * Exposes the superclass merge of transaction changes into the cache.
     */
    public void mergeChangesToCache() {
        super.mergeChangesToCache();
    }

    /**
     * perform a commit through the two phase commit path and free the
     * resources afterwards
     */
    public synchronized void commitLocal() throws RollbackException,
            SystemException, HeuristicRollbackException,
            HeuristicMixedException {
        try {
            // Goes straight to the two-phase path, skipping commit's status checks,
            // synchronization calls and endResources. freeResources runs afterwards whether or not
            // it succeeds.
            twoPhaseCommit();
        } finally {
            freeResources();
        }
    } // commitLocal

    /**
     * singlePhaseCommit: commits the single enlisted resource in one phase
     */
    public synchronized void singlePhaseCommit() throws RollbackException,
            SystemException, HeuristicRollbackException,
            HeuristicMixedException {
        if (DEBUG) {
            debug("singlePhaseCommit(): begin");
        }

        // The status is set to COMMITTING before the call, so status readers and DMS see the
        // commit in progress.
        status = STATUS_COMMITTING;
        updateDmsTxnStatus();

        boolean error = false;

        try {
            // commit(true) asks for a one-phase commit. Any failure, XAException or otherwise, is
            // recorded and handled below.
            resources[0].commit(true);
        } catch (XAException xae) {
            addException(xae);
            error = true;
        } catch (Throwable t) {
            addException(t);
            error = true;
        }

        try {
            if (error) {
                // error is reused to track whether the cleanup rollback itself failed.
                error = false;

                try {
                    // Forgets any heuristic outcome and rolls the branch back.
                    resources[0].forgetAndRollback();
                } catch (XAException xae) {
                    addException(xae);
                    error = true;
                } catch (Throwable t) {
                    addException(t);
                    error = true;
                }
                // Detaches from the thread state when there is one.
                if (threadState != null)
                    threadState.transaction = null;

                // The status is ROLLEDBACK either way. Example: commit fails and forgetAndRollback
                // succeeds, giving RollbackException; if both fail, the result is
                // HeuristicRollbackException.
                status = STATUS_ROLLEDBACK;
                updateDmsTxnStatus();

                // a failed rollback as well leaves a heuristic situation
                if (!error)
                    throw new RollbackException();
                else
                    throw new HeuristicRollbackException();
            }

            // Reached only when the commit call threw nothing.
            status = STATUS_COMMITTED;
            updateDmsTxnStatus();
        } finally {
            if (DEBUG) {
                debug("singlePhaseCommit(): end");
            }
        }
    } // singlePhaseCommit

    /**
     * twoPhaseCommit: commits all enlisted resources through a commit provider
     */
    public synchronized void twoPhaseCommit() throws RollbackException,
            SystemException, HeuristicRollbackException,
            HeuristicMixedException {
        if (DEBUG) {
            debug("twoPhaseCommit(): begin");
        }

        status = STATUS_COMMITTING;
        updateDmsTxnStatus();

        // Starts true and turns false at the first resource that is neither OracleXAResource nor
        // OracleXAPoolConnection. A single other resource therefore sends every branch through
        // OrionTwoPhaseCommitDriver.
        boolean isOracle = true; // the default is that all are Oracle Drivers
        // Parallel arrays: xaResources[i] and xids[i] come from the same enlistment.
        XAResource[] xaResources = new XAResource[resourceCount];
        Xid[] xids = new Xid[resourceCount];

        for (int i = 0; i < resourceCount; i++) {
            xaResources[i] = resources[i].getXAResource();
            xids[i] = resources[i].getXid();
            if (!((xaResources[i] instanceof OracleXAResource)
                    || (xaResources[i] instanceof OracleXAPoolConnection)))
                isOracle = false;
        }

        // if all the XAResources are from Oracle drivers, the 2-pc commit
        // driver named by the jndi property (or the manager) is used.
        // For other drivers the Orion commit driver is used

        TwoPhaseCommitProvider commitProvider;

        if (!isOracle) { // The xaresource is not of Oracle Kind
            if (DEBUG) {
                debug("twoPhaseCommit()--OrionCommitDriver");
            }
            // The built-in driver receives the RMI connections, their count, the thread state and
            // this transaction.
            commitProvider = new OrionTwoPhaseCommitDriver(rmiConnections,
                    rmiConnectionsCount,
                    threadState,
                    this);
        } else {
            Object twopc_className = null;
            Object twopc_properties = null;

            // The application's JNDI context is tried first. Naming failures leave both values
            // null, so the manager's settings are used instead.
            try {
                // take it from Context as usual
                twopc_className = threadState.getCurrentState().getContextContainer().getApplication().getContext().lookup("twopc_className");
                twopc_properties = threadState.getCurrentState().getContextContainer().getApplication().getContext().lookup("twopc_properties");
            } catch (NameNotFoundException ne) {
            } catch (NamingException me) {
            }

            // When the class name is missing from the context, both the class name and the
            // properties come from the manager.
            if (twopc_className == null) {
                if (DEBUG) {
                    debug(
                            "twoPhaseCommit()--twopc_className=" + null + ", Context.lookup in commit = " + null);
                }
                // take it from Manager
                twopc_className = manager.get2pc_className();
                twopc_properties = manager.get2pc_properties();
            }

            // With no coordinator, every branch is rolled back. HeuristicRollbackException means
            // that rollback also failed; RollbackException means it succeeded.
            if (twopc_className == null) {
                System.out.println("commit()--Cannot do twoPhaseCommit: no commit co-ordinator specified in global application.xml");
                if (errorRollback(
                        "No CommitCoordinator found in global application.xml"))
                    throw new HeuristicRollbackException(
                            "No CommitCoordinator found in global application.xml: error during rollback also");

                throw new RollbackException(
                        "Cannot do twoPhaseCommit: no commit co-ordinator specified in global application.xml");
            }

            // use whatever is set in the configuration file
            try {
                if (DEBUG) {
                    debug("twoPhaseCommit(): CommitDriver is " +
                            twopc_className);
                }
                // Loaded and initialized with this class's loader. A class that does not implement
                // TwoPhaseCommitProvider fails the cast with ClassCastException.
                commitProvider = (TwoPhaseCommitProvider) (Class.forName(
                        (String) twopc_className, true, getClass().getClassLoader()))
                        .newInstance();

                // The looked-up properties must be a Properties object or null, or this cast
                // throws ClassCastException.
                commitProvider.setProperties((Properties) twopc_properties);
                commitProvider.setTransactionHandle(this);
            } catch (ClassNotFoundException cnf) {
                if (errorRollback(
                        "No CommitCoordinator found in global application.xml"))
                    throw new HeuristicRollbackException(
                            "No CommitCoordinator found in global application.xml: error during rollback also");

                throw new SystemException(
                        "Class for commit co-ordinator not found: " +
                                (String) twopc_className);
            } catch (InstantiationException ie) {
                if (errorRollback(
                        "No CommitCoordinator found in global application.xml: error during rollback also"))
                    throw new HeuristicRollbackException(
                            "No CommitCoordinator found in global application.xml");

                throw new SystemException(
                        "Instantiation error for commit co-ordinator : " +
                                (String) twopc_className);
            } catch (IllegalAccessException ia) {
                throw new SystemException(
                        "Illegal access for commit co-ordinator : " +
                                (String) twopc_className);
            }
        } // end else for use custom 2-pc-driver

        boolean committed = true;
        try {
            // The provider may also return false without throwing; that case is handled after the
            // catch blocks.
            committed = commitProvider.commit(xaResources, xids);
        } catch (RollbackException re) {
            // Each provider exception first rolls back all branches. If that rollback fails, the
            // exception becomes HeuristicRollbackException; otherwise the original type is
            // rethrown with the same message.
            if (errorRollback(re.getMessage())) {
                throw new HeuristicRollbackException(re.getMessage());
            } else {
                throw new RollbackException(re.getMessage());
            }
        } catch (HeuristicMixedException me) {
            if (errorRollback(me.getMessage()))
                throw new HeuristicRollbackException(me.getMessage());
            else
                throw new HeuristicMixedException(me.getMessage());
        } catch (HeuristicRollbackException he) {
            errorRollback(he.getMessage());
        } catch (SystemException se) {
            if (errorRollback(se.getMessage()))
                throw new HeuristicRollbackException(se.getMessage());
            else
                throw new SystemException(se.getMessage());
        }

        // Example: the provider returns false and every branch rolls back cleanly, giving
        // SystemException "Two phase Commit failed "; if any branch rollback throws, the result is
        // HeuristicRollbackException instead.
        if (!committed) {
            if (errorRollback("TwoPhase Commit failed"))
                throw new HeuristicRollbackException(
                        "Commit failed and even rollback also failed");
            else
                throw new SystemException("Two phase Commit failed ");
        }

        // Reached only after the provider reported a commit.
        status = STATUS_COMMITTED;
        updateDmsTxnStatus();

        if (manager.logger != null)
            log("commit succeeded");

        if (DEBUG)
            debug("twoPhaseCommit(): end");
    } // twoPhaseCommit

    /**
     * Rolls back every enlisted branch after a failed commit. An earlier rollback message is kept
     * over message. Returns true if any branch failed to roll back, and the status ends ROLLEDBACK
     * either way.
     */
    private boolean errorRollback(String message)
            throws RollbackException, SystemException,
            HeuristicRollbackException, HeuristicMixedException {
        if (DEBUG) {
            debug("errorRollback(msg): begin");
            debug("errorRollback(msg): begin--msg=" + message);
        }

        setRollbackMessage(message);

        boolean error = false;

        // Continues past failures, so every branch gets a rollback attempt.
        for (int i = 0; i < resourceCount; i++) {
            try {
                resources[i].rollback();
            } catch (XAException xae) {
                System.out.println(
                        "XAException in errorRollback " + xae.getMessage());
                addException(xae);
                error = true;
            } catch (Throwable t) {
                addException(t);
                error = true;
            }
        }

        status = STATUS_ROLLEDBACK;
        updateDmsTxnStatus();
        if (DEBUG) {
            debug("errorRollback(msg): end");
        }
        return error;
    } // errorRollback

    /**
     * Same contract as errorRollback, but calls forgetAndRollback on each branch, clearing any
     * heuristic outcome before rolling back.
     */
    private boolean errorForgetRollback(String message)
            throws RollbackException, SystemException,
            HeuristicRollbackException, HeuristicMixedException {
        if (DEBUG) {
            debug("errorForgetRollback(" + message + "): begin");
        }

        setRollbackMessage(message);

        boolean error = false;

        for (int i = 0; i < resourceCount; i++) {
            try {
                resources[i].forgetAndRollback();
            } catch (XAException xae) {
                System.out.println(
                        "XAException in errorForgetRollback " + xae.getMessage());
                addException(xae);
                error = true;
            } catch (Throwable t) {
                System.out.println(
                        "Throwable t in errorForgetRollback ");
                addException(t);
                error = true;
            }
        }

        status = STATUS_ROLLEDBACK;
        updateDmsTxnStatus();

        if (DEBUG) {
            debug("errorForgetRollback(msg): end");
        }
        return error;
    } // errorForgetRollback

    /**
     * this method is called whenever the tx should be ended...this can be
     * either on rollback or commit of the current tx. if the transaction was
     * not yet marked for rollback, it will be commited.
     *
     * @return true if the transaction was committed
     */
    public synchronized boolean end() throws SystemException {
        // Only the creating server may end the transaction.
        if (master != null)
            throw new IllegalStateException(
                    "A transaction can only be ended from the server that created it");

        // A marked transaction is rolled back, and false reports that nothing was committed.
        if (status == STATUS_MARKED_ROLLBACK) {
            rollback(true, null);

            return false;
        }

        try {
            // commit may itself roll back and throw. The catch blocks below decide which failures
            // surface.
            commit();

            return true;
        } catch (SystemException se) {
            addException(se);
            throw se;
        } catch (Throwable t) {
            // RollbackException, heuristic exceptions and runtime errors are recorded and reported
            // as false rather than thrown.
            addException(t);

            return false;
        }
    } // end

    /**
     * Get the current status...
     */
    public int getStatus() throws SystemException {
        return status;
    } // getStatus

    /**
     * Check equality with the given object
     */
    public boolean equals(Object o) {
        // Equal when the ID byte contents match and the creator server IDs match. Identity is not
        // required, so an object rebuilt from the same bytes on the same server compares equal.
        if (!(o instanceof ApplicationServerTransaction))
            return false;

        ApplicationServerTransaction oXid = (ApplicationServerTransaction) o;

        return ArrayUtils.compare(idBytes, 0, idBytes.length, oXid.idBytes, 0,
                oXid.idBytes.length)
                && this.serverID == oXid.serverID;
    } // equals

    /**
     * Check equality with the given object
     */
    public boolean equals(long serverID, byte[] idBytes) {
        // this.idBytes is never null after construction, so Arrays.equals gives false for a null
        // argument.
        return this.serverID == serverID && Arrays.equals(idBytes, this.idBytes);
    }

    /**
     * Set the desired transaction timeout in seconds.
     */
    public void setTransactionTimeout(int to) {
        // Example: 30 seconds becomes 30000 milliseconds.
        timeout = to * 1000;
    } // setTransactionTimeout

    /**
     * Get the current transaction timeout in milliseconds
     */
    public int getTransactionTimeout() {
        // Returns milliseconds narrowed to int, so after setTransactionTimeout(30) this returns
        // 30000.
        return (int) timeout;
    } // getTransactionTimeout

    /**
     * does nothing: the transaction is already started
     */
    public void begin() {
    } // begin

    /**
     * delist a resource and possibly set the current tx property to be
     * marked_Rollback
     */
    public synchronized boolean delistResource(XAResource xar,
                                               int flags) throws SystemException {
        if (DEBUG) {
            debug("delistResource(resource, mode): begin");
            debug("delistResource(resource, mode): begin--Begin_Resource_Count = "
                    + resourceCount);
            debug("delistResource(resource, mode): begin--mode = " + flags);
        }

        // only look through the resources if there are any...
        if (resources != null) {
            for (int i = 0; i < resourceCount; i++) {
                if (resources[i] != null) {
                    try {
                        // Uses the plain XAResource.isSameRM, not the user-name check used by
                        // enlistment. Only the first matching branch is delisted, with the
                        // caller's flags passed to leave unchanged.
                        if (!resources[i].getXAResource().isSameRM(xar))
                            continue;

                        // otherwise delist the object...
                        resources[i].leave(xar, flags);
                        return true;
                    } catch (XAException xae) // show we should roll back...
                    {
                        if (DEBUG) {
                            System.out.println("mode is " + flags);
                            xae.printStackTrace(System.out);
                        }
                        // A failed leave marks the transaction rollback-only with the error as
                        // cause (this takes effect only while ACTIVE), and the loop moves on.
                        // false comes back if no branch left successfully.
                        setRollbackOnly(
                                "Error delisting resource: " +
                                        xae, xae);
                    } finally {
                        if (DEBUG) {
                            debug("delistResource(resource,mode): end--End_Resource_Count="
                                    + resourceCount);
                        }
                    }
                }
            }
        }

        if (DEBUG) {
            debug("delistResource(resource,mode): end--End_Resource_Count="
                    + resourceCount);
        }
        return false;
    } // delistResource

    /**
     * add a rmi connection to the transaction. rmiConnection will be called
     * back on rollback
     */
    public boolean addRMIConnection(RMIConnection rmic)
            throws RollbackException {
        // With false, a rollback-marked transaction may still gain connections, so rollback can
        // reach them. Completed transactions throw IllegalStateException.
        checkStatus(false);

        if (rmiConnections == null) {
            rmiConnections = new RMIConnection[INITIAL_AMOUNT];
        } else {
            // Identity check over the whole array, unused null slots included. A connection
            // already present returns false.
            for (int i = 0; i < rmiConnections.length; i++) {
                if (rmic == rmiConnections[i])
                    return false;
            }
        }

        // Same doubling growth as the other arrays.
        if (rmiConnectionsCount >= rmiConnections.length) {
            RMIConnection[] newConnections = rmiConnections;
            rmiConnections = new RMIConnection[rmiConnections.length * 2];

            System.arraycopy(newConnections, 0, rmiConnections, 0,
                    newConnections.length);
        }

        rmiConnections[rmiConnectionsCount++] = rmic;

        return true;
    } // addRMIConnection

    /**
     * return the server ID for the creator of this transaction
     */
    public long getCreatorID() {
        return serverID;
    } // getCreatorID

    /**
     * Provide info on the rollback...
     */
    public String getRollbackMessage() {
        if (DEBUG) {
            debug("getRollbackMessage(): begin");
        }

        // An explicit reason wins, then the text of the first recorded exception, else null.
        // Example: no message but a recorded XAException gives "Error in transaction: " followed
        // by its toString.
        if (rollbackMessage != null) {
            if (DEBUG) {
                debug("getRollbackMessage(): end--returning " +
                        rollbackMessage);
            }
            return rollbackMessage;
        }

        if (exceptions != null && !exceptions.isEmpty()) {
            if (DEBUG) {
                debug("getRollbackMessage(): end--returning Error in transaction: "
                        + exceptions.get(0));
            }
            return "Error in transaction: " + exceptions.get(0);
        }
        if (DEBUG) {
            debug("getRollbackMessage(): end--returning null");
        }

        return null;
    } // getRollbackMessage

    /**
     * if something went wrong in the transaction...return the first
     * throwable..should be thrown by the container
     */
    public Throwable getFirstThrowable() {
        // The earliest throwable recorded by addException, in arrival order.
        if (exceptions != null && !exceptions.isEmpty())
            return (Throwable) exceptions.get(0);

        return null;
    } // getFirstThrowable

    /**
     * @return the next branch id: 8 server id bytes followed by 8 branch counter bytes
     */
    protected byte[] getNextBranchID() {
        // Layout is the manager's 8 server ID bytes, then the counter big-endian. Example: the
        // third call sees counter 2, so byte 15 is 2 and bytes 8 to 14 are 0.
        byte[] branchID = new byte[16];

        for (int i = 0; i < 8; i++) {
            branchID[i] = manager.serverIDBytes[i];
        }

        long nextID = currentBranchID++;

        branchID[8] = (byte) (nextID >> 56);
        branchID[9] = (byte) (nextID >> 48);
        branchID[10] = (byte) (nextID >> 40);
        branchID[11] = (byte) (nextID >> 32);
        branchID[12] = (byte) (nextID >> 24);
        branchID[13] = (byte) (nextID >> 16);
        branchID[14] = (byte) (nextID >> 8);
        branchID[15] = (byte) nextID;

        return branchID;
    } // getNextBranchID

    /**
     * acquire the next Xid
     */
    protected Xid getNextXid() {
        // Each call returns an Xid that carries the shared global idBytes and a new branch
        // qualifier.
        return new ApplicationServerTransactionID(0x1234, idBytes,
                getNextBranchID());
    } // getNextXid

    /**
     * store an exception in this transaction
     */
    public void addException(Throwable t) {
        // The list is created lazily. Duplicates are found by identity, so a throwable reaching
        // several catch paths is stored once.
        if (exceptions == null) {
            exceptions = new ArrayList();
        } else {
            for (int i = 0; i < exceptions.size(); i++) {
                if (exceptions.get(i) == t)
                    return;
            }
        }

        exceptions.add(t);
    } // addException

    /**
     * the beginFromMaster is called as a call by the RMIConnection when a
     * master sequence was completed. if success==true, the transaction can
     * continue, else not...the evaluation of the success value could have
     * occurred on a different server
     *
     * @return true if the transaction should be continued...
     */
    public boolean beginFromMaster(boolean success) throws Throwable {
        // Only an ACTIVE transaction is marked. One already marked or completed keeps its status.
        if (!success && status == STATUS_ACTIVE) {
            System.out.println(
                    "Marked rollback from beginfromMaster");
            status = STATUS_MARKED_ROLLBACK;
            updateDmsTxnStatus();
        }

        // Runs the synchronizations (at most once) and the container's before-completion step
        // whatever success is.
        beforeCompletion(success);

        // Throws the first recorded exception, which may predate this call, for example a resource
        // error from enlistment.
        if (exceptions != null && !exceptions.isEmpty())
            throw (Throwable) exceptions.get(0);

        // Example: success is true but a synchronization failed and marked rollback, so the result
        // is false.
        return success && status != STATUS_MARKED_ROLLBACK;
    } // beginFromMaster

    /**
     * called before completion: calls the registered synchronizations and
     * then the superclass before-completion handling.
     */
    protected void beforeCompletion(boolean commit) {
        // While PREPARING, all before-completion work is skipped, the superclass call included.
        if (status == STATUS_PREPARING)
            return;

        if (synchronizationCount > 0) {
            try {
                // A failure marks rollback-only. Because setRollbackOnly acts only on ACTIVE, a
                // failure during rollback (status ROLLING_BACK) is only logged.
                callSynchronizationBeforeCompletion();
            } catch (Throwable t) {
                // set as rollback
                log("Error in Synchronization.beforeCompletion()", t);
                try {
                    // Any SystemException from setRollbackOnly is ignored here.
                    setRollbackOnly();
                } catch (SystemException se) /* not handled */
                {
                }
            } // catchall
        }

        // let the container know about this one.
        super.beforeCompletion();
    } // beforeCompletion

    /**
     * end all resources in the connection with the given status of success
     */
    protected void endResources(boolean success) {
        // Each branch is ended with the success flag. A failure marks rollback-only with a message
        // naming the resource and its Xid, and the loop continues.
        for (int i = 0; i < resourceCount; i++) {
            try {
                resources[i].end(success);
            } catch (XAException xae) {
                try {
                    setRollbackOnly(
                            "Error ending resource TX for " +
                                    resources[i].getXAResource() + " (" +
                                    resources[i].getXid() + "): " + xae, xae);
                } catch (SystemException sua) {
                    addException(sua);
                }
            } // exception
        } // for resources
    } // endResources

    protected void leaveResources() throws SystemException {
        if (DEBUG) {
            debug("leaveResources: begin ");
        }

        for (int i = 0; i < resourceCount; i++) {
            try {
                // TMSUSPEND keeps each branch open so resumeResources can restore it later.
                resources[i].leave(XAResource.TMSUSPEND);
            } catch (XAException xae) {
                try {
                    setRollbackOnly("Error suspending resource TX for " +
                            resources[i].getXAResource() + " (" +
                            resources[i].getXid() + "): " + xae, xae);
                } catch (SystemException sue) {
                    addException(sue);
                }
            } // exception
        } // for resources
        if (DEBUG) {
            debug("leaveResources: end");
        }
    } // leaveResources

    protected void resumeResources() throws SystemException {
        if (DEBUG) {
            debug("resumeResources: begin ");
        }

        // Only a suspended transaction can resume. resume() relies on the flag still being set
        // when it calls this.
        if (!statusSuspended)
            throw new SystemException("transaction was not suspended properly");

        for (int i = 0; i < resourceCount; i++) {
            try {
                // A failure marks rollback-only, but the remaining branches are still resumed.
                resources[i].resume();
            } catch (XAException xae) {
                try {
                    setRollbackOnly(
                            "Error resuming resource TX for " +
                                    resources[i].getXAResource() + " (" +
                                    resources[i].getXid() + "): " + xae, xae);
                } catch (SystemException sue) {
                    addException(sue);
                }
            } // exception
        } // for resources

        if (DEBUG) {
            debug("resumeResources: end  ");
        }
    } // resumeResources

    /**
     * called after completion: free all resources..
     */
    public void freeResources() {
        if (DEBUG) {
            debug("freeResources(): begin");
        }

        // Removal from the manager comes first. queueNumber -1 then shows the transaction has been
        // removed.
        manager.removeTransaction(queueNumber, simpleID);
        queueNumber = -1;

        // Each synchronization gets afterCompletion with the final status. A failing one is logged
        // and does not stop the others.
        for (int i = 0; i < synchronizationCount; i++) {
            try {
                synchronizations[i].afterCompletion(status);
            } catch (Throwable t) {
                log("Error freeing Synchronization after TX", t);
            }
        } // for sync's

        super.freeResources();
        if (ApplicationServer.DMS_GATE) {

            // Only ROLLEDBACK counts as aborted in the DMS totals; every other final status
            // increments the committed counter.
            if (status == STATUS_ROLLEDBACK)
                ApplicationServerTransactionManager.incrAborted();
            else
                ApplicationServerTransactionManager.incrCommitted();

            destroyDmsNoun(); // destroy the DMS Instrumentation Noun
        }
        if (DEBUG) {
            debug("freeResources(): end");
        }
    } // freeResources

    /**
     * return the global identification for this transaction
     */
    public byte[] getGlobalID() {
        return idBytes;
    } // getGlobalID

    public void setMasterConnection(RMIConnection master) {
        this.master = master;
    } // setMasterConnection

    public RMIConnection getMasterConnection() {
        return master;
    } // getMasterConnection

    public void callSynchronizationBeforeCompletion() throws Throwable {
        // Once-only. The flag is set in finally, so even a run that threw is not repeated.
        if (synchronizationBeforeCompletionCalled)
            return;

        Throwable result = null;

        try {
            // Every synchronization is called even after one throws. All failures are recorded,
            // and the first is rethrown after the loop.
            for (int i = 0; i < synchronizationCount; i++) {
                try {
                    synchronizations[i].beforeCompletion();
                } catch (Throwable t) {
                    if (result == null)
                        result = t;

                    addException(t);
                }
            } // for
        } finally {
            synchronizationBeforeCompletionCalled = true;
        }

        if (result != null)
            throw result;
    } // callSynchronizationBeforeCompletion

    public boolean isDistributed() {
        // True when the transaction was created on another server or when other servers joined
        // through RMI connections.
        return master != null || rmiConnectionsCount > 0;
    } // isDistributed

    /**
     * Set the rollback message: if no rollback message was yet set, set it
     */
    protected void setRollbackMessage(final String msg) {
        // The first message wins. Example: errorRollback("TwoPhase Commit failed") after
        // setRollbackOnly("x", t) keeps "x".
        if (rollbackMessage == null)
            rollbackMessage = msg;
    } // setRollbackMessage

    protected void debug(final String text) {
        // Writes to standard output unconditionally, so callers guard calls with DEBUG.
        System.out.println(
                "Thr[" + threadState.getCurrentState().toString() + "]-" + "ApplicationServerTransaction." + text);
    }

    protected void debug(final String text, final Object object) {
        // Unlike debug(String), this goes to the manager's logger, and only when one exists.
        if (manager.logger != null)
            log(text + object);
    } // debug

    protected void logToGlobalServer(String text, Throwable t) {
        // Logs through the manager's server with the throwable, not through the transaction's
        // prefixed log.
        manager.server.log(text, t);
    } // logToGlobalServer

    public void setStatus(int s) {
        // Sets any status directly, bypassing the transitions the other methods enforce, and
        // mirrors it into DMS.
        status = s;
        updateDmsTxnStatus();
        // Under the data source DEBUG flag, prints a stack trace whenever a transaction is set
        // back to ACTIVE, showing which caller did it.
        if (DriverManagerDataSource.DEBUG && s == STATUS_ACTIVE) {
            int id = ThreadState.getCurrentState().id;
            String mess = "THR(" + Integer.toString(id) + ") " +
                    "currentMillTime(" + System.currentTimeMillis() +
                    ") " + "conn(NA) " + "setting_txn_to_be_active_again " +
                    getStatusName(status);
            new Exception(mess).printStackTrace(System.out);
        }
    } // end setStatus

    public boolean checkCurrentResourceIsEnlisted(XAResource xaResource) {
        if (DEBUG) {
            debug("checkCurrentResourceIsEnlisted(resource): begin");
        }
        if (currentResource == null) {
            if (DEBUG) {
                debug("checkCurrentResourceIsEnlisted(resource): end--currentResource==NULL--returning false");
            }
            return false;
        }
        // Identity comparison: a distinct resource object that equals the current one still gives
        // false.
        if (currentResource.getXAResource() == xaResource) {
            if (DEBUG) {
                debug("checkCurrentResourceIsEnlisted(resource): end--returning true");
            }
            return true;
        } else {
            if (DEBUG) {
                debug("checkCurrentResourceIsEnlisted(resource): end--returning false");
            }
            return false;
        }
    } // checkCurrentResourceIsEnlisted

    public static String getStatusName(int status) {
        // Example: 999 gives "Unknown: 999", while STATUS_UNKNOWN itself gives plain "Unknown".
        return status == STATUS_ACTIVE
                ? "Active"
                : status == STATUS_MARKED_ROLLBACK
                ? "Marked for rollback"
                : status == STATUS_PREPARED
                ? "Prepared"
                : status == STATUS_COMMITTED
                ? "Committed"
                : status == STATUS_ROLLEDBACK
                ? "Rolled back"
                : status == STATUS_UNKNOWN
                ? "Unknown"
                : status == STATUS_NO_TRANSACTION
                ? "No transaction"
                : status == STATUS_PREPARING
                ? "Preparing"
                : status == STATUS_COMMITTING
                ? "Committing"
                : status == STATUS_ROLLING_BACK
                ? "Rolling back" : "Unknown: " + status;
    }

    /**
     * log something for this transaction
     */
    public void log(String message) {
        // Without a manager logger, nothing is written.
        if (manager.logger == null)
            return;

        StringBuffer sb = new StringBuffer();

        sb.append(getIDString());

        // Each entry reads as the current date, then the ID string, then the message, separated by
        // ": ".
        manager.logger.log(
                new LogEvent(new Date() + ": " + sb.toString() + ": " + message));
    } // log
} // ApplicationServerTransaction
