// Stand-in for the outside monitoring library's address book (oracle.dms.address.AddressBook): the Spy addresses from the
// property oracle.dms.spy.addresses. The process manager's port and host are read from
// <oracle home>/opmn/conf/opmn.xml (attributes request="port" and host="name").
package oracle.dms.address;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dms.util.DMSProperties;

public class AddressBook
{
    private List<AddressEntry> m_addrs = new ArrayList<>();

    /** The process manager's request port, or -1 when none is configured. */
    public static int getOpmnRequestPort()
    {
        String p = opmnConf("request");
        return p == null ? -1 : Integer.parseInt(p);
    }

    public static String getOpmnHost()
    {
        return opmnConf("host");
    }

    private static String opmnConf(String attr)
    {
        try
        {
            String home = DMSProperties.getProperty("oracle.ons.oraclehome");
            Matcher m = Pattern.compile("\\b" + attr + "=\"([^\"]*)\"").matcher(Files.readString(Paths.get(home, "opmn", "conf", "opmn.xml")));
            return m.find() ? m.group(1) : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Reads the addresses from the property, if forced or none are known. */
    public synchronized void discoverAddresses(boolean force)
    {
        if (!force && !m_addrs.isEmpty())
            return;
        m_addrs = new ArrayList<>();
        String spec = DMSProperties.getProperty("oracle.dms.spy.addresses");
        for (String s : spec == null ? new String[0] : spec.split(","))
            if (s.trim().length() > 0)
                m_addrs.add(new AddressEntry(s.trim()));
    }

    public synchronized AddressEntry[] getAddresses()
    {
        return m_addrs.toArray(new AddressEntry[0]);
    }

    public synchronized void removeAddress(AddressEntry addr)
    {
        m_addrs.remove(addr);
    }

    /** Forgets the addresses until the next discovery. */
    public synchronized void cleanup()
    {
        m_addrs = new ArrayList<>();
    }
}
