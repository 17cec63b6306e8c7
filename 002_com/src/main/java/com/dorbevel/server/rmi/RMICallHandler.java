/*
 * Runs one remote method call and writes its result or thrown exception back over the connection's
 * output stream, tagged with the call ID. On the server side, meaning a connection that is not a
 * client, the thread's ThreadState is loaded with the user, application and this handler. The
 * given transaction is first claimed by removing it from connection.clientTransactions. After the
 * call, whatever transaction the state then holds is announced if it changed and put back into the
 * map, so a later call can claim it. Every write happens under the lock on the stream, so replies
 * from concurrent handlers do not interleave.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.util.AwareRunnable;

import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.HashMap;

public class RMICallHandler implements Runnable, AwareRunnable {
	public RMIConnection connection;
	private com.dorbevel.security.User user;
	private ApplicationServerTransaction transaction;
	private Method method;
	private Object object;
	private Object[] args;
	public int callID;
	public Long objectId = new Long(-1);

	public RMICallHandler(RMIConnection connection,
			Method method, 
			Object object, 
			Object[] args, 
			int callID,
			com.dorbevel.security.User user,
			ApplicationServerTransaction transaction) {
		this.connection = connection;
		this.method = method;
		this.object = object;
		this.args = args;		
		this.callID = callID;
		this.user = user;
		this.transaction = transaction;	
	}

	/**
	 * Catches every Throwable so a failure is logged to stderr instead of escaping the thread.
	 */
	public void run() {
		Thread thread = Thread.currentThread();
		try {
			run(thread);
		} catch (Throwable e) {
			System.err.println("Uncaught exception RMICallHandler " + e
					+ " - " + e.getMessage());
			e.printStackTrace(System.err);
		}
	}

	/**
	 * On a server connection the thread must be an ApplicationServerThread, or the cast below
	 * throws.
	 */
	public void
	run(Thread genericThread) {
		ApplicationServerThread thread = null;
		ThreadState state = null;
		if ( ! connection.isClient() ) {	
			thread = (ApplicationServerThread)genericThread;
			state = thread.state;
		}
		RMIOutputStream out = connection.out;
		Object response = null;
		boolean gotError = false;
		try {
			ApplicationServerTransaction transaction = this.transaction;
			if ( state != null ) {
				state.user = user;
				state.contextContainer = connection.application;
				state.rmiHandler = this;
				try {
					// The map acts as a claim: remove must return this very instance, so an absent
					// entry, or an equal but different object, drops the connection. A null map
					// throws inside this try and is reported to the caller below.
					if ( transaction != null && !connection.clusterConnection) {
						synchronized (connection) {
							if (connection.clientTransactions.remove(transaction) != transaction) {
								connection.disconnect("Duplicate transaction usage", true);
								return;
							} else {								
								state.transaction = transaction;
							}
						}
					}
				} catch (Exception e) {
					System.err.println("Connection error ");
					System.err.println("connection =  " + connection + " transaction=" + transaction);
					if (connection != null)
						System.err.println("connection.clientTransactions =  " + connection.clientTransactions);
					throwRemoteException(out, state, transaction, e);
					return;
				}
			}
			try {
				ThreadState 
				_threadState = ThreadState.getCurrentState();
				// These flags stay set only for the invoke; the success path clears them here and
				// throwRemoteException clears them on failure.
				_threadState
				.set_callerIsORMI();
				_threadState
				.set_firstEJBOnStack();
				response = method.invoke(
					object, 
					args);
				_threadState
				.reset_callerIsORMI();				
			}
			catch (InvocationTargetException e) {
				throwRemoteException(out, state, transaction, e);
				return;
			}
			catch (Throwable t) {
				throwRemoteException(out, state, transaction, t);
				return;				
			}
			
			synchronized (out) {
				// A dead or missing connection gets no reply at all.
				if ( connection == null 
					|| ! connection.isAlive() ) return;
				IOUtils.writeCompressedInt(out, 10);
				IOUtils.writeCompressedInt(out, callID);

				if ( state != null ) {				
					// Identity check: if the invoked method replaced or cleared the transaction,
					// the altered-transaction record is written before the result.
					if ( state.transaction != transaction ) {
						writeAlteredReturnTransaction(state.transaction);
					}				
					if ( state.transaction != null ) {								
						synchronized (connection)  {					
							if (connection.clientTransactions == null)
								connection.clientTransactions = new HashMap<>();
							// Registering it again lets the client's next call that uses it pass
							// the claim at the top of this method.
							connection.clientTransactions.put(
								state.transaction,
								state.transaction);
						}						
					}
				}

				// The failure path writes 7 here instead of 5.
				IOUtils.writeCompressedInt(out, 5);
				try {
					out.writeType(
						method
						.getReturnType(),
						response);
				} catch (NotSerializableException se) {
					if (RMIServer.DEBUG)
						System.err.println("Socket Write Error (3): " + se);
					gotError = true;
				} finally {					
					try { 
						out.flush(); 
					}
					catch(SocketException se) {} 
					
					out.reset();
				}
				if (gotError)
					connection.disconnect("RMICallHandler return value not serializable", true);
			}
		} catch (IOException e) {
			synchronized (out) {
				connection.disconnect("RMICallHandler IO error: " + e, true);
				System.err.println("RMICallHandler IO error: " + e);
				e.printStackTrace(System.err);
			}
		} finally {
			// Runs on every exit, including the early returns, so the pooled thread's state does
			// not carry this call's user or transaction into the next one.
			if ( state != null ) {				
				if ( state.transaction != null ) {								
					state.transaction = null;
				}
				state.reset(connection==null?null:connection.application);
			}
		}
	}

	/**
	 * Writes the same header and transaction records as the success path. An
	 * InvocationTargetException is unwrapped so the client sees the method's own exception. If
	 * that exception cannot be serialized, the NotSerializableException is sent in its place.
	 */
	private void 
	throwRemoteException(RMIOutputStream out, ThreadState state, ApplicationServerTransaction transaction, Throwable e) throws IOException {
			ThreadState.getCurrentState().reset_callerIsORMI();
			synchronized (out) {
				if (connection == null || !connection.isAlive())
					return;
				IOUtils.writeCompressedInt(out, 10);
				IOUtils.writeCompressedInt(out, callID);

				if (state != null) {
					if (state.transaction != transaction) {
						writeAlteredReturnTransaction(state.transaction);
					}
					if (state.transaction != null) {
						synchronized (connection) {
							if (connection.clientTransactions == null)
								connection.clientTransactions = new HashMap<>();
							connection.clientTransactions.put(state.transaction, state.transaction);
						}
					}
				}

				IOUtils.writeCompressedInt(out, 7);
				if (RMIServer.DEBUG) {
					System.err.println("RMI Exception passing by to client");
					e.printStackTrace(System.err);
				}
				try {
					if (e instanceof InvocationTargetException) {
						InvocationTargetException ie = (InvocationTargetException) e;
						out.writeException(ie.getTargetException());
					} else {
						out.writeException(e);
					}
				} catch (NotSerializableException se) {
					if (RMIServer.DEBUG)
						System.err.println("Socket Write Error (1): " + se);
					out.writeException(se);
				} finally {					
					try { out.flush(); }
					catch(SocketException se) {} 
					
					out.reset();
				}
			}
	}

	/**
	 * Writes 51, then a presence flag and, for a non-null transaction, its ID. Callers hold the
	 * lock on the stream.
	 */
	protected 
	void 
	writeAlteredReturnTransaction(ApplicationServerTransaction transaction)
	throws IOException {
		RMIOutputStream out = connection.out;
		IOUtils.writeCompressedInt(out, 51);
		if ( transaction == null ) {
			out.writeBoolean(false);
		}
		else {
			out.writeBoolean(true);
			connection.writeTransactionID(transaction);
		}
	}
}
