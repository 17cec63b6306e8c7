/*
 * Builds and sizes the pool of threads that handle server connections, then reports its load. The
 * constructor obtains an ApplicationContextClassLoader through a privileged action and installs a
 * thread factory tied to this pool and thread group. init must then run: it reads minimum and
 * maximum sizes, keep-alive time, queue length and the debug flag from the server's config and
 * only afterwards starts the pooled threads. printShort prints a one-line status snapshot.
 */
package com.dorbevel.server;

import com.dorbevel.server.http.HttpRequestHandler;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.rmi.RMIServer;

import java.security.AccessController;

import oracle.j2ee.util.ApplicationContextClassLoaderAction;

public final class ConnectionThreadPool extends ApplicationServerThreadPool 
{
    private HttpRequestHandler httpHandlerCache = null;
    private HttpRequestHandler httpHandler = null;
    private ApplicationServer server;

    public ConnectionThreadPool(ApplicationServer server, ThreadGroup group)
    {
        super(server, group);
        
        // The loader is built inside AccessController.doPrivileged, so its creation is checked
        // against this code's own permissions rather than those of the calling code.
        ApplicationContextClassLoader loader = (ApplicationContextClassLoader) 
            AccessController.doPrivileged(
                new ApplicationContextClassLoaderAction(server));
            
        setClassLoader(loader);
        
        setThreadPoolFactory(
          new ApplicationServerThreadPoolFactory(this, group, false));
        
        // init and printShort read the server through this field, so it must be set before either
        // runs.
        this.server = server;
    }

    public void init()
    {
        ApplicationServerConfig config = server.config;
        setPoolSize(config.getConnectionMinPoolSize(), config.getConnectionMaxPoolSize());
        long atime = config.getConnectionKeepAliveTime();
        setKeepAliveTime(atime);

        setQueueSize(config.getConnectionQueueSize());

        // The debug flag has to be set before the isDebug check below, or the settings dump would
        // reflect the previous flag.
        setDebug(config.isConnectionPoolDebug());

        if (isDebug())
        {
            System.out.println("Connection Min Pool Size          : " + config.getConnectionMinPoolSize());
            System.out.println("Connection Max Pool Size          : " + config.getConnectionMaxPoolSize());
            System.out.println("Connection Queue Size             : " + config.getConnectionQueueSize());
            System.out.println("Connection Thread Keep Alive Time : " + config.getConnectionKeepAliveTime());
        }

        // The pooled threads start only after sizes, keep-alive and queue length are applied, so
        // they start with the configured limits.
        super.initPooled();
    }
    
    public void printShort()
    {
        // With a server, a line such as "<millis>:CxP[5] CxQ[0] - WebC[2] RmiC[1] " is printed
        // only when both the HTTP and RMI servers exist; if either is missing, nothing is printed.
        if(server != null)
        {
            HttpServer http = server.getHttpServer();
            RMIServer rmi = server.getRMIServer();
            if(http != null && rmi != null)
            {
                System.out.println(
                    System.currentTimeMillis() + ":" +
                    "CxP[" + getPoolSize() + "] " +
                    "CxQ[" + getQueueSize() + "] - " +
                    "WebC[" + http.getRunningHandlers() + "] " +
                    "RmiC[" + rmi.getNumHandlers() + "] ");
            }
        }
        else
        {
            // Without a server, only the pool size and queue size are printed, for example
            // "<millis>: TPool - P[5] Q[0]".
            System.out.println(
                System.currentTimeMillis() + ": TPool - " +
                "P[" + getPoolSize() + "] " + "Q[" + getQueueSize() + "]");
        }
    }
}
