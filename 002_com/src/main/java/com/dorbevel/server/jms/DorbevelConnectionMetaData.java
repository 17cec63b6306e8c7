/*
 * Reports fixed JMS 1.1 identity data for the provider, built from the JMSCommands version
 * constants. VERSION joins the major, minor and revision numbers with dots, and ID puts the
 * provider name and a space before it.
 */
package com.dorbevel.server.jms;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.jms.ConnectionMetaData;

public final class DorbevelConnectionMetaData implements ConnectionMetaData {
    public static final String PROVIDER = "Dorbevel JMS";
    public static final String VERSION = JMSCommands.JMS_MAJOR_VERSION + "." + JMSCommands.JMS_MINOR_VERSION + "." + JMSCommands.JMS_REV;
    public static final String ID = PROVIDER + " " + VERSION;

    public String getJMSVersion() {
        return "1.1";
    }

    public int getJMSMajorVersion() {
        return 1;
    }

    public int getJMSMinorVersion() {
        return 1;
    }

    public String getJMSProviderName() {
        return PROVIDER;
    }

    public String getProviderVersion() {
        return VERSION;
    }

    public int getProviderMajorVersion() {
        return JMSCommands.JMS_MAJOR_VERSION;
    }

    public int getProviderMinorVersion() {
        return JMSCommands.JMS_MINOR_VERSION;
    }

    /** The JMSX properties this provider sets on sent messages. */
    public Enumeration getJMSXPropertyNames() {
        // Builds a new enumeration on each call, over these two names in this fixed order.
        return Collections.enumeration(Arrays.asList(new String[] {"JMSXProducerTXID", "JMSXUserID"}));
    }
}
