/*
 * Asks an OPMN server for its cluster process dump and turns the result into server addresses.
 * Only processes of type OC4J whose status is Alive and whose process type name matches
 * oc4jInstanceName are kept. From those, only connections whose type matches connectionType, such
 * as the rmi or iiop constants, are used; all comparisons ignore case.
 */
package com.dorbevel.util;

import com.dorbevel.server.cluster.ServerIdentification;

import java.util.ArrayList;
import java.util.List;

import oracle.ias.opmn.optic.OpmnConn;
import oracle.ias.opmn.optic.OpmnProcess;
import oracle.ias.opmn.optic.OpmnQuery;
import oracle.ias.opmn.optic.OpticException;

public class OpmnHelper
{
    public static final String RMI_CONN_TYPE  = "rmi";
    public static final String IIOP_CONN_TYPE = "iiop";

    private static final String _query = "cluster/dump?type=dms&dmsarg=[nountype=opmn_ias_instance&format=xml]";
    /**
     * Public and mutable; set from the opmn.query.debug system property when the class loads, and
     * when true each returned process is printed.
     */
    public static boolean _debug = System.getProperty("opmn.query.debug", "false").equalsIgnoreCase("true");
    
    public static ServerIdentification[] getOc4jServers(String opmnHost,  int opmnPort, String oc4jInstanceName, String connectionType)
    {
        ArrayList list = new ArrayList();
        try
        { 
            List procList = OpmnQuery.getProc(opmnHost, opmnPort, _query);
            for (int i = 0; i < procList.size(); i++)
            {
                OpmnProcess p = (OpmnProcess) procList.get(i);
                if (_debug)
                    System.out.println("OpmnProcess[" + i + "]: " + p);
                if (
                    p.getType().equalsIgnoreCase("OC4J")                      && 
                    p.getStatus().equalsIgnoreCase("Alive")                   &&
                    p.getProcessTypeName().equalsIgnoreCase(oc4jInstanceName)
                   )
                {
                    List portList = p.getConnList();
                    for (int j = 0; j< portList.size(); j++)
                    {
                        OpmnConn oc = (OpmnConn) portList.get(j);
                        if (oc.getType().equalsIgnoreCase(connectionType))
                            list.add(new ServerIdentification(oc.getHost(), Integer.parseInt(oc.getPort()), -1L));
                    }
                }
            }
        }
        catch (OpticException oe)
        {
            // A query failure is only printed, and the servers gathered so far, possibly none, are
            // still returned as an array.
            System.err.println("Error: " + oe.getMessage());
        }
        return (ServerIdentification[]) list.toArray(new ServerIdentification[list.size()]);
    }
}
