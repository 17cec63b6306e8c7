package com.dorbevel.server.rmi;

/**
 * Periodic task of an RMI server: sends the object releases queued on its connections.
 */
public class RMITask implements Runnable {
    private RMIServer server;

    public RMITask(RMIServer server) {
        this.server = server;
    }

    public void run() {
        server.handleReleases();
    }
}
