/*
 * Base for named JMS destinations that are read from and written to XML configuration. A
 * destination is identified by its name alone. It keeps a set of locations, an optional
 * description, and a persistence file path both as written (m_rfile) and resolved against a URL
 * (m_file). A DOM node is first flattened into a map by makeMap, then checked for a name and a
 * location. Definitions sharing a name are combined through merge. writeXML emits one element per
 * location and skips special destinations unless toXML asks for them.
 */
package com.dorbevel.server.jms;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;

import org.w3c.dom.Node;

public class DorbevelDestination
    implements Serializable, Destination, XMLizable
{
    protected DorbevelDestination(String name)
    {
        // Created with no location, description or persistence file, so writeXML prints nothing
        // for it until merge adds locations.
        JMSUtils.checkNull("DorbevelDestination", "name", name);
        m_name        = name;
        m_desc        = null;
        m_rfile       = null;
        m_file        = null;
        m_isSpecial   = false;
    }

    /**
     * Creates a special destination, which is only written out
     * to XML on explicit request.
     */
    protected DorbevelDestination(String name, String loc, String file)
    {
        m_name        = name;
        m_desc        = null;
        m_rfile       = file;
        m_file        = file;
        m_isSpecial   = true;
        // The given file path is kept as is in both fields and is not resolved against any URL.
        m_locs.add(loc);
    }

    protected DorbevelDestination(Node parent, URL url)
        throws InstantiationException
    {
        this(makeMap(parent), url);
    }

    protected DorbevelDestination(Map info, URL url)
        throws InstantiationException
    {
        m_name = (String)info.get(NAME);
        // Name and location are required through noNull; description and persistence file may be
        // absent.
        JMSUtils.noNull(info, NAME, m_name);

        String loc = (String)info.get(LOCATION);
        JMSUtils.noNull(info, LOCATION, loc);
        m_locs.add(loc);

        m_desc        = (String)info.get(DESCRIPTION);
        m_rfile       = (String)info.get(PERSISTENCE);
        // A relative persistence path is resolved against url, while m_rfile keeps the written
        // form so setPersistenceURL can resolve it again.
        m_file        = JMSUtils.getAbsolutePath(m_rfile, url);
        m_isSpecial   = false;
    }


    public boolean equals(Object obj)
    {
        if ( obj == null ) {
            return false;
        } else if ( obj instanceof DorbevelDestination ) {
            // Equality uses the name only, so two destinations with the same name but different
            // locations or different subclasses compare equal; hashCode agrees by hashing the
            // name.
            return ((DorbevelDestination)obj).getName().equals(m_name);
        } else {
            return false;
        }
    }

    public int hashCode()
    {
        return m_name.hashCode();
    }

    public String toString()
    {
        return JMSUtils.pp(this) + "[" + m_name + "]";
    }

    public String toXML()
    { 
        StringWriter sw = null;
        PrintWriter pw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw, true);
            // Passes true so special destinations are written too, unlike the public writeXML; any
            // failure is logged and yields an empty string.
            writeXML(pw, "", true);
            pw.flush();
            sw.flush();
            return sw.toString();
        } catch (Throwable ex) {
            JMSUtils.warn("toXML", ex);
            return "";
        } finally {
            JMSUtils.closeIt(pw);
            JMSUtils.closeIt(sw);
        }
    }

    public final synchronized void writeXML(PrintWriter out, String indent)
        throws IOException
    {
        writeXML(out, indent, false);
    }


    ////
    //// these methods give access to the guts
    //// of the object without locking it, thus
    //// we mark them package, not public, methods.
    ////

    final String getName()
    {
        return m_name;
    }

    final Set getLocations()
    {
        return m_locs;
    }


    final String getDescription()
    {
        return m_desc;
    }

    final String getPersistenceFile()
    {
        return m_file;
    }

    final void setPersistenceURL(URL newurl)
        throws InstantiationException
    {
        // Only a destination with a written file path gets its resolved path recomputed; otherwise
        // m_file stays unchanged.
        if ( ! JMSUtils.isNull(m_rfile) ) {
            m_file = JMSUtils.getAbsolutePath(m_rfile, newurl);
        }
    }

    static void checkDestination(Destination d)
        throws InvalidDestinationException
    {
        // null is accepted, as are the four concrete destination classes; any other Destination
        // raises InvalidDestinationException with message 1400.
        if (d == null
            || (d instanceof DorbevelQueue)
            || (d instanceof DorbevelTopic)
            || (d instanceof DorbevelTemporaryQueue)
            || (d instanceof DorbevelTemporaryTopic)) {
            // ok
        } else {
            throw new InvalidDestinationException
                (ErrorCodes.getMessage(1400, d,
                                       JMSUtils.getType(d)));
        }
    }

    final synchronized void merge(DorbevelDestination d)
        throws InstantiationException
    {
        // Merging destinations with different names is refused with message 1401.
        if ( ! m_name.equals(d.m_name) ) {
            JMSUtils.toInstantiationException(ErrorCodes.getMessage(1401,
                                                                    this, d.m_name));
        }

        // Locations are unioned, and the HashSet collapses duplicates.
        m_locs.addAll(d.m_locs);

        // adopt the other destination's persistence settings when
        // this one has none; conflicting settings are an error.
        if ( JMSUtils.isNull(m_rfile) ) {
            // Example: this "a.dat" with other null keeps "a.dat"; this null with other "b.dat"
            // adopts both forms of "b.dat"; "a.dat" with "b.dat" gives error 1402.
            m_rfile = d.m_rfile;
            m_file = d.m_file;
        } else if ( ! JMSUtils.isNull(m_rfile) && ! JMSUtils.isNull(d.m_rfile)
                    && ! m_rfile.equals(d.m_rfile) ) {
            JMSUtils.toInstantiationException(ErrorCodes.getMessage(1402,
                                                                    this, m_rfile, d.m_rfile));
        }
    }

    private void writeXML(PrintWriter out, String indent, boolean doSpecial)
        throws IOException
    {
        // special destinations are only written out on request
        if ( m_isSpecial && ! doSpecial ) return;

        // Prints one element per location, each repeating name, persistence file and description;
        // the HashSet gives no fixed order.
        for ( Iterator iter = m_locs.iterator(); iter.hasNext(); ) {
            out.println(indent + "<" + prefix());
            JMSUtils.encode(out, indent, NAME,       m_name);
            JMSUtils.encode(out, indent, LOCATION,   (String)iter.next());
            if ( ! JMSUtils.isNull(m_rfile) ) {
                JMSUtils.encode(out, indent, PERSISTENCE,  m_rfile);
            }
            out.println(indent + ">");
            if ( ! JMSUtils.isNull(m_desc) )
                out.println(indent + "    <" + DESCRIPTION + ">"
                            + getDescription()
                            + "</" + DESCRIPTION + ">");
            out.println(indent + "</" + prefix() + ">");
        }
    }

    private static Map makeMap(Node parent)
    {
        Map map = new HashMap();
        map.put(NAME, JMSUtils.get(parent, NAME, null));
        map.put(LOCATION, JMSUtils.get(parent, LOCATION, null));
        map.put(PERSISTENCE, JMSUtils.get(parent, PERSISTENCE, null));
        // The description comes from a child element; the other values come from JMSUtils.get on
        // the parent with null as the default.
        map.put(DESCRIPTION, XMLUtils.getSubnodeValue(parent, DESCRIPTION));
        return map;
    }


    private String prefix()
    {
        // The element tag is whatever JMSUtils.pp returns for this object, lowercased.
        return JMSUtils.pp(this).toLowerCase();
    }


    private String m_rfile = null;
    private String m_file = null;
    private final String m_name;
    /**
     * Filled by the constructors and merge, and returned directly by getLocations, so callers see
     * later changes.
     */
    private final Set m_locs = new HashSet();
    private final String m_desc;
    private final boolean m_isSpecial;

    // name of xml element
    public static final String NAME         = "name";
    public static final String LOCATION     = "location";
    public static final String DESCRIPTION  = "description";
    public static final String PERSISTENCE  = "persistence-file";

    // for serialization
    static final long serialVersionUID = 4534439564919779477L;
}
