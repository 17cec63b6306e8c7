/*
 * Loads classes by asking a remote server for their bytes over an RMIConnection and defining them
 * locally with the stored code source. Loaders are pooled per parent loader in a static map.
 * getInstance hands out one whose used flag is false and points it at the new connection and
 * application, or creates one. disconnect frees it again. findClass switches to a dedicated copy
 * of the connection when the main one is busy reading. follow moves a loader onto a new connection
 * once its current one is no longer alive.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.server.administration.RemoteData;

import java.io.IOException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RMIClassLoader 
extends com.dorbevel.util.OC4JSecureClassLoader {
	private String applicationName;
	private RMIConnection connection;
	private RMIConnection dedicatedConnection;
	private CodeSource codeSource;
	private volatile boolean used;
	
	/**
	 * Keyed by parent loader; each list holds every loader made for that parent.
	 */
	private static Map classLoaders = new HashMap();
	private static final Object classLoadersLockObject = new Object();
	
	
	/**
	 * The scan leaves loader null unless it stops on a free one. Doing this under the static lock
	 * stops two callers from claiming the same loader. used is set only after
	 * initConnectionParameters, which clears it.
	 */
	public static 
	RMIClassLoader getInstance(
			ClassLoader parent,
			RMIConnection connection, 
			String applicationName,
			CodeSource codeSource){
			
			RMIClassLoader loader = null;
			synchronized (classLoadersLockObject) {
				Collection loaderList = (Collection)classLoaders.get(parent);
				if (loaderList == null) {
					loaderList = new ArrayList(); 
					classLoaders.put(parent, loaderList);
				}
				for (Iterator it = loaderList.iterator(); it.hasNext();)	{
					loader = (RMIClassLoader)it.next();
					if (!(loader.used)) 
						break;
					else
						loader = null;
				}
				if (loader == null) {
					loader = new RMIClassLoader(
							parent, 
							connection, 
							applicationName,
							codeSource);
					loaderList.add(loader);
				} else {
					loader.initConnectionParameters(
							connection, 
							applicationName, 
							codeSource);
				}
				loader.used = true;		
			}
			return loader;	
	}

	
	/**
	 * A null parent is rejected only after super has run.
	 */
	protected RMIClassLoader(
			ClassLoader parent, 
			RMIConnection connection, 
			String applicationName,
			CodeSource codeSource){
		super(parent);
		if (parent == null)
			throw new NullPointerException("parent was null");
		this.connection = connection;
		initConnectionParameters(connection, applicationName, codeSource);
	}
	
	
	protected void 
	initConnectionParameters(
			RMIConnection aConnection, 
			String anApplicationName, 
			CodeSource aCodeSource){
		synchronized (this) {
			applicationName = anApplicationName;
			connection = aConnection;	
			codeSource = aCodeSource;
			// Calling this alone marks the loader free; getInstance sets the flag again right
			// after.
			used = false;
		}
	}

	public Class 
	findClass(String name) throws ClassNotFoundException {
		// Names containing "__Proxy" are refused without any remote request.
		if (name.indexOf("__Proxy") >= 0)
			throw new ClassNotFoundException(name);

		try {
			RMIConnection connection = this.connection;
			synchronized (this) {
				// a connection busy reading cannot serve the request, so a dedicated one is used
				if (connection.isReading() || this.dedicatedConnection != null) {
					// Once created, the dedicated connection is used for every later lookup until
					// follow or disconnect clears it. Its overriding loader is reset to the
					// caller's context loader each time.
					if (this.dedicatedConnection == null ) {
						this.dedicatedConnection = new RMIConnection(connection);
					}
					this.dedicatedConnection.setOverridingLoader(Thread.currentThread().getContextClassLoader());
					connection = this.dedicatedConnection;
				}
			}

			RemoteData remoteData = 
				connection.getServerClass(
					connection.getServer().getContext(
						applicationName, 
						null, 
						null, 
						false, 
						false),
					name, 
					getClassLastModified(name));

			byte[] data = remoteData == null 
					? null 
					: remoteData.getData();
			
			// A null RemoteData, null bytes, or an IOException or NamingException all end in the
			// ClassNotFoundException below.
			if (data != null) {
				return defineClassEntry (name, data, 0, data.length, codeSource);
			}
			
		} catch (IOException e) {
			 
		} catch (javax.naming.NamingException e) {
			 
		}

		throw new ClassNotFoundException(name);	
	}
	
	
	public 
	long getClassLastModified(
			String name) {
		// findClass passes this as the last-modified time, so every request sends -1.
		return -1;
	}

	/**
	 * Loads the classes it has not loaded yet through aConnection, where the connection it loaded them through has
	 * gone down (a cluster peer that ended); those it has loaded stay.
	 */
	void follow(RMIConnection aConnection) {
		synchronized (this) {
			// A loader whose connection is still alive keeps it.
			if (connection != null && connection.isAlive())
				return;
			if (dedicatedConnection != null)
				dedicatedConnection.disconnect("RMIClassLoader dedicatedConnection", false);
			dedicatedConnection = null;
			connection = aConnection;
		}
	}

	void 
	disconnect() {		
		synchronized (this) {
			// The connection fields are cleared only when a dedicated connection existed; used is
			// reset either way.
			if (this.dedicatedConnection != null) {
				this.dedicatedConnection.disconnect(
						"RMIClassLoader dedicatedConnection", 
						false);
				this.dedicatedConnection = null;
				this.connection = null;			
			}
			used = false;
		}
	}
}
