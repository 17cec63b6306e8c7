/*
 * Holds the settings of one pooled JDBC data source and moves them between three forms: a settings
 * map, a <data-source> XML element, and XML written back out. The map constructor and toMap use
 * the same keys. The Node constructor reads attributes first and then lets child elements override
 * them. writeXML prints the current fields and leaves out several values that are still at their
 * defaults. Fatal database error codes are kept as a plain int array: they are parsed from a
 * fatal-error-codes child element and rebuilt into a FatalErrorCodesConfig only when written.
 */
package com.dorbevel.server;

import com.dorbevel.security.SecuritySensitive;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.oc4j.admin.management.callbackinterfaces.JDBCResourceCallBackIf;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is for customization of data-source tags
 */
public class DataSourceConfig extends AbstractDescribable
    implements Serializable, XMLizable, Cloneable,
	JDBCResourceCallBackIf {

    // for Serializable
    public static final long serialVersionUID = 67564345L;

    protected String connectionDriver;
    protected String url;
    protected String sourceLocation;
    protected String xaSourceLocation;
    protected String className;
    protected String username;
    private String password;
    protected String description;
    protected boolean isDefault;
    protected int maxInactivityTimeout;
    /**
     * -1 marks the value as unset: writeXML writes login-timeout only when the value is zero or
     * more.
     */
    protected int loginTimeout = -1;
    protected int minConnections;
    protected int maxConnections;
    protected int stmtCacheSize;
    protected String schemaPath;
    protected String host;
    /**
     * Stays 0 unless a port is given; writeXML writes the port only when it is positive.
     */
    protected int port;

    /**
     * -1 marks the value as unset; the XML constructor keeps it when the attribute is missing or
     * not a number, and writeXML writes it only when positive.
     */
    protected long taskManagerInterval = -1;

    protected String xaLocation;
    protected String pooledLocation;
    protected String ejbLocation;

    protected boolean implicit;

    // connection retry
    protected long connectionRetryInterval = 1 * 1000;
    /**
     * The defaults here (3 attempts, a 1000 ms retry interval and a 60000 ms wait) are the same
     * values writeXML compares against to decide whether to write each attribute, so changing a
     * default means changing that comparison too.
     */
    protected int maxConnectionAttempts = 3;
    /**
     * Held in milliseconds; the XML form is in seconds, multiplied by 1000 on read and divided by
     * 1000 on write.
     */
    protected long waitTimeout = 60 * 1000;

    /**
     * Null until a property is set or a map supplies one; setProperty creates it lazily, and
     * writeXML and clone both check it for null.
     */
    protected Properties properties;

    /**
     * Configuration attribute name for the minimum number of available
     * connections that will be maintained by the connection pool cleaner.
     */
    public static final String DS_ATTR_CLEAN_AVAILABLE_CONNECTIONS_THRESHOLD =
            "clean-available-connections-threshold";

    /**
     * Configuration attribute name to enable or disable RAC support.
     */
    public static final String DS_ATTR_RAC_ENABLED = "rac-enabled";

    /**
     * Default minimum number of available connections that will be maintained
     * by the connection pool cleaner.
     */
    public static final int DEFAULT_CLEAN_AVAILABLE_CONNECTIONS_THRESHOLD = 30;

    /**
     * Default value for RAC support is disabled.
     */
    public static final boolean DEFAULT_RAC_ENABLED = false;

    /**
     * Minimum number of available connections that will be maintained
     * by the connection pool cleaner.
     */
    protected int m_cleanAvailableConnectionsThreshold =
            DEFAULT_CLEAN_AVAILABLE_CONNECTIONS_THRESHOLD;

    /**
     * Rac support status
     */
    protected boolean  m_racEnabled = DEFAULT_RAC_ENABLED;

    /**
     * Error codes that are considered fatal.
     */
    private int[] m_fatalErrorCodes = new int[0];

    /**
     * Builds the configuration from a settings map as produced by toMap.
     **/
    public DataSourceConfig(Map p_settingsMap) {
        // Reads the keys that toMap writes; the location key becomes the inherited name that
        // getLocation returns. Each value is cast straight to String, so a map holding another
        // type under one of these keys fails with ClassCastException.
        setName ((String) p_settingsMap.get ("location"));
        setDisplayName ((String) p_settingsMap.get ("displayName"));
        setDescription ((String)p_settingsMap.get ("description"));

        connectionDriver = (String) p_settingsMap.get ("connectionDriver");
        url = (String) p_settingsMap.get ("url");
        sourceLocation = (String) p_settingsMap.get ("sourceLocation");
        xaSourceLocation = (String) p_settingsMap.get ("xaSourceLocation");
        className = (String) p_settingsMap.get ("className");
        username = (String) p_settingsMap.get ("username");
        password = (String) p_settingsMap.get ("password");
        description = (String) p_settingsMap.get ("description");
        // Only a Boolean.TRUE value turns the flag on; a missing key, a false Boolean or the
        // string "true" all leave it false.
        isDefault = Boolean.TRUE.equals (p_settingsMap.get ("default"));
        setInactivityTimeout (ObjectUtils.getInt (
                p_settingsMap.get ("maxInactivityTimeout"), 0));
        // For loginTimeout the inactivity timeout just read is passed as the second argument,
        // rather than the field's -1 initial value.
        loginTimeout = ObjectUtils.getInt (p_settingsMap.get ("loginTimeout"),
                maxInactivityTimeout);
        // For minConnections, maxConnections and port, the field's own current value (0 on a new
        // instance) is passed as the second argument.
        minConnections = ObjectUtils.getInt (p_settingsMap.get("minConnections"),
                minConnections);

        // The threshold is changed only when the key is present, so a map without it keeps the
        // default of 30.
        Object temp = p_settingsMap.get(DS_ATTR_CLEAN_AVAILABLE_CONNECTIONS_THRESHOLD);
        if (temp != null) {
            setCleanAvailableConnectionsThreshold(ObjectUtils.getInt(temp,
                DEFAULT_CLEAN_AVAILABLE_CONNECTIONS_THRESHOLD));
        }
        setRacEnabled(ObjectUtils.toBoolean(
                p_settingsMap.get(DS_ATTR_RAC_ENABLED)));

        maxConnections = ObjectUtils.getInt (p_settingsMap.get("maxConnections"),
                maxConnections);
        stmtCacheSize = ObjectUtils.getInt (p_settingsMap.get("stmtCacheSize"),
                0);
        host = (String) p_settingsMap.get ("host");
        port = ObjectUtils.getInt (p_settingsMap.get ("port"), port);
        schemaPath = (String) p_settingsMap.get ("schemaPath");
        xaLocation = (String) p_settingsMap.get ("xaLocation");
        pooledLocation = (String) p_settingsMap.get ("pooledLocation");
        ejbLocation = (String) p_settingsMap.get ("ejbLocation");
        // A map that names an ejbLocation but no pooledLocation gets a pooled location derived
        // from the location: jdbc/Orders becomes jdbc/Orders_non_tx. The name must already be set,
        // which is why this step follows setName; with no name the result is null_non_tx.
        if (pooledLocation == null && ejbLocation != null)
            pooledLocation = getLocation() + "_non_tx";
        implicit = Boolean.TRUE.equals (p_settingsMap.get ("implicit"));
        connectionRetryInterval = ObjectUtils.getLong(
                p_settingsMap.get ("connectionRetryInterval"), connectionRetryInterval);
        maxConnectionAttempts = ObjectUtils.getInt(
                p_settingsMap.get ("maxConnectionAttempts"), maxConnectionAttempts);
        waitTimeout = ObjectUtils.getLong(p_settingsMap.get ("waitTimeout"), waitTimeout);
        // The Properties object is stored by reference, so later changes made through either
        // holder are seen by both.
        properties = (Properties) p_settingsMap.get ("properties");
    }

    /**
     * Leaves every other field at its initial value; only the implicit flag, which no setter in
     * this class changes, is fixed here.
     */
    public DataSourceConfig(boolean implicit) {
        this.implicit = implicit;
    }

    /**
     * Builds the configuration from a <data-source> element. The class attribute is required and
     * the other attributes are optional; child elements read later replace the matching attribute
     * values.
     */
    public DataSourceConfig(Node me)
	throws InstantiationException {
        // A null class attribute stops construction with InstantiationException before any other
        // field is set.
        final String className = XMLUtils.getNodeAttribute(me, "class");
	    if (className == null)
	        throw new InstantiationException("No 'class' attribute specified for <data-source> tag");
	    setClassName(className);

	    String location = XMLUtils.getNodeAttribute(me, "location");
	    if(location != null) {
		    setName(location);
	    }
	    schemaPath = XMLUtils.getNodeAttribute(me, "schema");
	    host = XMLUtils.getNodeAttribute(me, "host");
	    sourceLocation = XMLUtils.getNodeAttribute(me, "source-location");
	    xaSourceLocation = XMLUtils.getNodeAttribute(me,
                                                     "xa-source-location");

	    this.className = XMLUtils.getNodeAttribute(me, "class");
	    connectionDriver = XMLUtils.getNodeAttribute(me, "connection-driver");
	    setDisplayName(XMLUtils.getNodeAttribute(me, "name"));
	    username = XMLUtils.getNodeAttribute(me, "username");
	    password = XMLUtils.getNodeAttribute(me, "password");
	    url = XMLUtils.getNodeAttribute (me, "url");
	    // Long.parseLong throws NumberFormatException for null as well as for bad text, so a
	    // missing or a malformed taskmanager-interval both leave the -1 default.
	    try {
	        taskManagerInterval = Long.parseLong(XMLUtils.getNodeAttribute(
                    me, "taskmanager-interval"));
	    } catch (NumberFormatException nfe) {}
	    xaLocation = XMLUtils.getNodeAttribute (me, "xa-location");
	    pooledLocation = XMLUtils.getNodeAttribute (me, "pooled-location");
	    ejbLocation = XMLUtils.getNodeAttribute (me, "ejb-location");

	    // When location, xa-location and ejb-location are all equal, _xaLocation is appended to
	    // the xa-location field, so jdbc/A becomes jdbc/A_xaLocation and no longer matches the
	    // other two.
	    if(xaLocation != null &&
                location != null &&
                ejbLocation != null &&
		location.equals(xaLocation) && location.equals(ejbLocation)) {
		/*
		 * If the location, xa-location and ejb-location match
		 * then we have a problem.
		 * We just change the locations
		 */
		location  = location + "_location";
		xaLocation = xaLocation + "_xaLocation";
	    }

	    // The derived pooled location uses the name set from the location attribute earlier: with
	    // location jdbc/A and an ejb-location but no pooled-location, the result is jdbc/A_non_tx.
	    if (pooledLocation == null && ejbLocation != null) {
        	pooledLocation = getLocation() + "_non_tx";
    	    }

	    final String waitTimeoutString = XMLUtils.getNodeAttribute(me,
                                                                   "wait-timeout");
	    final String timeoutString = XMLUtils.getNodeAttribute (me,
                                                                "inactivity-timeout");
	    final String minConnectionsString = XMLUtils.getNodeAttribute(me,
                                                                      "min-connections");
	    final String maxConnectionsString = XMLUtils.getNodeAttribute(me,
                                                                      "max-connections");
	    final String loginTimeoutString = XMLUtils.getNodeAttribute(me,
								        "login-timeout");

	    // stmt-cache-size
	    String stmtCacheSize = XMLUtils.getNodeAttribute(me,
							     "stmt-cache-size");

	    // max-connection-attempts
	    final String connectionAttemptsString
                = XMLUtils.getNodeAttribute(me, "max-connection-attempts");

	    // connection-retry-interval
	    final String connectionRetryInterval
                = XMLUtils.getNodeAttribute(me, "connection-retry-interval");

            // clean-available-connections-threshold
            final String cleanAvailableConnectionsThresholdString
                    = XMLUtils.getNodeAttribute(me,
                        DS_ATTR_CLEAN_AVAILABLE_CONNECTIONS_THRESHOLD);

            // rac-enabled
            final String racEnabledString = XMLUtils.getNodeAttribute(me,
                                                            DS_ATTR_RAC_ENABLED);

            // Unlike wait-timeout, a threshold that is not an integer is ignored and the default
            // of 30 stays.
            if (cleanAvailableConnectionsThresholdString != null) {
                try {
                    setCleanAvailableConnectionsThreshold(Integer.parseInt(
                        cleanAvailableConnectionsThresholdString));
                } catch (NumberFormatException ignored) {
                }
            }

            // Any value other than true in some letter case, such as yes or 1, turns RAC support
            // off; TRUE turns it on.
            if (racEnabledString != null) {
                setRacEnabled(racEnabledString.equalsIgnoreCase("true"));
            }

            // The wait-timeout property is in seconds
            if (waitTimeoutString!=null)
                try {
                    // Seconds become milliseconds, so wait-timeout="30" stores 30000. Of all the
                    // numeric attributes, only this one makes bad number text fatal to
                    // construction.
                    waitTimeout=Long.parseLong(waitTimeoutString)*1000;

                } catch (NumberFormatException e) {
                    throw new InstantiationException("Bad format for wait-timeout attribute in data-source: " + waitTimeoutString);
                }

	    // max-connection-attempts is an integer
        if (connectionAttemptsString != null) {
            try {
                // A non-numeric value keeps the default of 3 attempts.
                maxConnectionAttempts = Integer.parseInt
                        (connectionAttemptsString);
            } catch (NumberFormatException nfe) {}
        }

	    // connection-retry-interval may be a double-precision value in seconds.
	    if (connectionRetryInterval != null) {
            try {
                // Fractional seconds are allowed and are converted to milliseconds with the
                // fraction cut off: "2.5" gives 2500 and "0.0015" gives 1. The local String
                // shadows the field, hence the this. prefix.
                this.connectionRetryInterval = (int)
                        (Double.parseDouble(connectionRetryInterval) * 1000);
            } catch (NumberFormatException nfe) {}
        }

	    final String portString = XMLUtils.getNodeAttribute (me, "port");

	    // From here on, each numeric attribute ignores text that is not an integer and keeps its
	    // prior value.
	    if (timeoutString != null)
          try {
            maxInactivityTimeout = Integer.parseInt (timeoutString);
          } catch (NumberFormatException e) {
          }

	    if (portString != null)
          try {
            port = Integer.parseInt (portString);
          } catch (NumberFormatException e) {
          }

	    if (loginTimeoutString != null)
          try {
            loginTimeout = Integer.parseInt (loginTimeoutString);
          } catch (NumberFormatException e) {
          }

	    if (minConnectionsString != null)
          try {
            minConnections = Integer.parseInt (minConnectionsString);
          } catch (NumberFormatException e) {
          }

	    if (maxConnectionsString != null)
          try {
            maxConnections = Integer.parseInt (maxConnectionsString);
          } catch (NumberFormatException e) {
          }

	    if (stmtCacheSize != null)
          try {
            this.stmtCacheSize = Integer.parseInt (stmtCacheSize);
          } catch (NumberFormatException e) {
          }

        // Child elements are processed after all attributes, so a child such as <url> or
        // <max-connections> overrides the same setting given as an attribute; if a child repeats,
        // the last one wins.
        final NodeList subnodes = me.getChildNodes();
        final int len = subnodes.getLength();
        for (int i = 0; i < len; i++) {
            final Node subnode = subnodes.item(i);
            final String subNodeName = subnode.getNodeName();

            // Text nodes between elements are skipped by name; elements with names not tested
            // below fall through every branch and are ignored.
            if (!subNodeName.equals("#text")) {
                if (subNodeName.equals("source-location")) {
                    this.setSourceLocation(XMLUtils.getStringValue(subnode));
                }
                else if (subNodeName.equals("class-name")) {
                    this.setClassName(XMLUtils.getStringValue(subnode));
                }
                else if (subNodeName.equals("description")) {
                    this.setDescription(XMLUtils.getStringValue(subnode));
                }
                else if (subNodeName.equals("property")) {
                    // Each property child must carry both a name and a value, or construction
                    // fails; a repeated name keeps the later value.
                    String key = XMLUtils.getNodeAttribute(subnode, "name");
                    String value = XMLUtils.getNodeAttribute(subnode, "value");
                    if (key == null) {
                        throw new InstantiationException("data-source tag with missing name attribute");
                    }
                    if (value == null) {
                        throw new InstantiationException("data-source tag with missing value attribute");
                    }
                    this.setProperty(key, value);
                }
                else if (subNodeName.equals("connection-driver")) {
                    this.setConnectionDriver(XMLUtils.getStringValue(subnode));
                }
                else if (subNodeName.equals("name")) {
                    this.setDisplayName(XMLUtils.getStringValue(subnode));
                }
                else if (subNodeName.equals("username")) {
                    this.setUsername(XMLUtils.getStringValue(subnode));
                }
                else if (subNodeName.equals("password")) {
                    this.setPassword(XMLUtils.getStringValue(subnode));
                }
                else if (subNodeName.equals("url")) {
                    this.setURL(XMLUtils.getStringValue(subnode));
                }
                else if (subNodeName.equals("inactivity-timeout")) {
                    try {
                        this.setInactivityTimeout(Integer.parseInt(XMLUtils.getStringValue(subnode)));
                    }
                    catch (NumberFormatException ex2) {
                    }
                }
                else if (subNodeName.equals("max-connections")) {
                    try {
                        this.setMaxConnections(Integer.parseInt(XMLUtils.getStringValue(subnode)));
                    }
                    catch (NumberFormatException ex3) {
                    }
                }
                else if (subNodeName.equals("stmt-cache-size")) {
                    try {
                        this.setStmtCacheSize(Integer.parseInt(XMLUtils.getStringValue(subnode)));
                    }
                    catch (NumberFormatException ex4) {
                    }
                }
                else if (subNodeName.equals("url")) {
                    this.setURL(XMLUtils.getStringValue(subnode));
                }
                else if (subNodeName.equals("default")) {
                    // The presence of a <default> child alone marks the source as default; its
                    // content is not read.
                    this.setDefault(true);
                }
            }
        }
        // Runs after the children so that a value from a class-name child is rewritten too:
        // ConnectionDataSource becomes DriverManagerDataSource and DefaultXADataSource becomes
        // DriverManagerXADataSource, and any other class name is kept.
        if (this.className != null && this.className.equals("com.dorbevel.sql.ConnectionDataSource"))
		this.className = "com.dorbevel.sql.DriverManagerDataSource";
        else if (this.className != null && this.className.equals("com.dorbevel.sql.DefaultXADataSource"))
		this.className = "com.dorbevel.sql.DriverManagerXADataSource";

        // Instantiate the fatal error codes
        setFatalErrorCodes(me);
    }

    public int getCleanAvailableConnectionsThreshold() {
        return m_cleanAvailableConnectionsThreshold;
    }

    /**
     * No range check: any int, including zero or a negative number, is stored and later written
     * out as given.
     */
    public void setCleanAvailableConnectionsThreshold(
            int cleanAvailableConnectionsThreshold) {
        this.m_cleanAvailableConnectionsThreshold =
            cleanAvailableConnectionsThreshold;
    }

    public boolean isRacEnabled() {
        return m_racEnabled;
    }

    public void setRacEnabled(boolean racEnabled) {
        this.m_racEnabled = racEnabled;
    }

    public long getTaskManagerInterval() {
        return taskManagerInterval;
    }

    public void setTaskManagerInterval(long _interval) {
        taskManagerInterval = _interval;
    }

    /**
     * Location is stored as the inherited name, so setLocation also changes what getName returns.
     */
    public String getLocation () {
        return getName();
    }

    public void setLocation (String location) {
        setName(location);
    }

    public String getConnectionDriver () {
        return connectionDriver;
    }

    public void setConnectionDriver (String connectionDriver) {
        this.connectionDriver = connectionDriver;
    }

    public String getURL () {
        return url;
    }

    public void setURL (String url) {
        this.url = url;
    }

    public String getClassName () {
        return className;
    }

    public void setClassName (String className) {
        this.className = className;
    }

    public String getSourceLocation () {
        return sourceLocation;
    }

    public void setSourceLocation (String sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public boolean isDefault () {
        return isDefault;
    }

    public void setDefault (boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getUsername () {
        return username;
    }

    public void setUsername (String username) {
        this.username = username;
    }

    public String getPassword() {
        // When no global SecuritySensitive instance is set, the stored text is returned as is;
        // otherwise it is decoded on every call.
        if (SecuritySensitive.global() == null) return password;
        return SecuritySensitive.global().decode(password, null);
    }

    // Need a method for direct access to obfuscated password
    public String getObfuscatedPassword() {
        // Returns the stored value without decoding, for callers that need to save or compare the
        // stored form.
        return password;
    }

    public void setPassword (String password) {
        this.password = password;
    }

    public String getDescription () {
        return description;
    }

    public void setDescription (String description) {
        this.description = description;
    }

    public void setMinConnections (int min) {
	minConnections = min;
    }

    public void setMaxConnections (int max) {
	maxConnections = max;
    }

    public void setStmtCacheSize (int s) {
	stmtCacheSize = s;
    }

    public void setInactivityTimeout (int seconds) {
        maxInactivityTimeout = seconds;
    }

    public int getMinConnections () {
        return minConnections;
    }

    public int getMaxConnections () {
        return maxConnections;
    }

    public int getStmtCacheSize ()
    {
	return stmtCacheSize;
    }

    public int getInactivityTimeout () {
        return maxInactivityTimeout;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }

    public void setLoginTimeout(int timeout) {
        loginTimeout = timeout;
    }

    /**
     * Writes the start tag with one attribute per line, each prefixed by the indention string plus
     * a tab, closes it, then writes description, property and fatal-error-codes children.
     * Attribute and text strings pass through XMLUtils.encode.
     */
    public void writeXML (PrintWriter out, String indention) {
	out.println(indention + "<data-source");
	if (className != null)
	    out.println(indention + "\tclass=\"" + XMLUtils.encode(className) + "\"");
	if (getDisplayName() != null)
	    out.println(indention + "\tname=\"" + XMLUtils.encode(getDisplayName()) + "\"");
	if (getLocation() != null)
	    out.println(indention + "\tlocation=\"" + XMLUtils.encode(getLocation()) + "\"");
	if (getPooledLocation() != null)
	    out.println(indention + "\tpooled-location=\"" + XMLUtils.encode(getPooledLocation()) + "\"");
	if (getXALocation() != null)
	    out.println(indention + "\txa-location=\"" + XMLUtils.encode(getXALocation()) + "\"");
	if (getEJBLocation() != null)
	    out.println(indention + "\tejb-location=\"" + XMLUtils.encode(getEJBLocation()) + "\"");
	if (sourceLocation != null)
	    out.println(indention + "\tsource-location=\"" + XMLUtils.encode(sourceLocation) + "\"");
    if (xaSourceLocation != null)
        out.println(indention + "\txa-source-location=\"" + XMLUtils.encode(xaSourceLocation) + "\"");
	if (connectionDriver != null)
	    out.println(indention + "\tconnection-driver=\"" + XMLUtils.encode(connectionDriver) + "\"");
	if (username != null)
	    out.println(indention + "\tusername=\"" + XMLUtils.encode(username) + "\"");

	// taskmanager-interval
	if (getTaskManagerInterval() > 0)
	    out.println(" taskmanager-interval=\""
			+ getTaskManagerInterval() + "\"");

	// The stored form of the password is written, not the decoded value getPassword would return,
	// so reading the output back gives the same stored text.
	if (password != null)
	    out.println(indention + "\tpassword=\"" + XMLUtils.encode(password) + "\"");

	if (url != null)
	    out.println(indention + "\turl=\"" + XMLUtils.encode(url) + "\"");

	if (schemaPath != null)
	    out.println(indention + "\tschema=\"" + XMLUtils.encode(schemaPath) + "\"");

	if (host != null)
	    out.println(indention + "\thost=\"" + XMLUtils.encode(host) + "\"");

	if (port > 0)
	    out.println(indention + "\tport=\"" + port + "\"");

	// Zero is a real value and is written; only the -1 unset marker is skipped.
	if (loginTimeout >= 0)
	    out.println(indention + "\tlogin-timeout=\"" + loginTimeout + "\"");

	if (minConnections > 0)
	    out.println(indention + "\tmin-connections=\"" + minConnections + "\"");

	if (maxConnections > 0)
	    out.println(indention + "\tmax-connections=\"" + maxConnections + "\"");

	// clean-available-connections-threshold
	out.println(indention + "\t" +
	    DS_ATTR_CLEAN_AVAILABLE_CONNECTIONS_THRESHOLD + "=\"" +
            getCleanAvailableConnectionsThreshold() + "\"");

	// rac-enabled
	out.println(indention + "\t" +
            DS_ATTR_RAC_ENABLED + "=\"" + isRacEnabled() + "\"");

	if (stmtCacheSize > 0)
	    out.println(indention + "\tstmt-cache-size=\"" + stmtCacheSize + "\"");

	// A wait timeout is written only when it differs from the 60000 ms default, and it is
	// converted back to whole seconds, so 30000 is written as 30.
	if ((waitTimeout) != (60 * 1000))
	    out.println(indention + "\twait-timeout=\"" + (waitTimeout / 1000) + "\"");

	if (getInactivityTimeout() > 0)
	    out.println(indention + "\tinactivity-timeout=\"" + getInactivityTimeout() + "\"");

	// connection retry
	if (maxConnectionAttempts != 3)
	    out.println(indention + "\tmax-connection-attempts=\"" +
                        maxConnectionAttempts + "\"");
	// A whole number of seconds is written as an integer (3000 as 3); otherwise a decimal is
	// written (2500 as 2.5), which the constructor's Double parsing reads back.
	if (connectionRetryInterval != (1 * 1000)) {
	    if ((connectionRetryInterval % 1000) == 0)
		out.println(indention + "\tconnection-retry-interval=\"" +
			    (connectionRetryInterval / 1000) + "\"");
	    else
		out.println(indention + "\tconnection-retry-interval=\"" +
			    ((float)connectionRetryInterval / 1000.0) + "\"");
	}

	// Closes the start tag; everything after this is written as child elements.
	out.println(indention + ">");

	if (description != null)
	    out.println(indention + "\t<description>" +
			XMLUtils.encode(description) +
			"</description>");

	// Properties.keys follows hash order, so the property elements may come out in a different
	// order from the one they were read in.
	if (properties != null) {
	    for (Enumeration keys = properties.keys();
		 keys.hasMoreElements();)
	    {
		final String key = (String)keys.nextElement();
		String value = properties.getProperty(key);
		// getProperty returns null for an entry whose value is not a String; that entry is then
		// written with an empty value.
		if (value == null) value = "";
		out.println(indention + "\t<property name=\"" + XMLUtils.encode(key) +
			    "\" value=\"" + XMLUtils.encode(value) + "\"/>");
	    }
	}

        try
        {
            // The element is written only when codes exist; each int is wrapped in an
            // ErrorCodeConfig, and FatalErrorCodesConfig turns the set into XML. If building it
            // throws InstantiationException, the codes are left out and the data-source element is
            // still closed.
            if(m_fatalErrorCodes.length > 0 )
            {
                // Construct a FatalErrorCodesConfig instance from the data-source
                // instance's information
                ErrorCodeConfig[] ecc = new ErrorCodeConfig[m_fatalErrorCodes.length];
                for(int i=0; i<m_fatalErrorCodes.length;i++)
                {
                    ecc[i] = new ErrorCodeConfig(m_fatalErrorCodes[i]);
                }

                FatalErrorCodesConfig fecc = new FatalErrorCodesConfig(ecc);
	        out.println(indention + "\t" + fecc.createXML());
            }
        }
        catch(InstantiationException ie)
        {
            // ignored: the fatal error codes are left out of the output
        }

	out.println(indention + "</data-source>");
    }

    public String getDatabaseSchemaPath () {
	return schemaPath;
    }

    public String getXALocation () {
        return xaLocation;
    }

    public String getPooledLocation () {
        return pooledLocation;
    }

    public String getEJBLocation () {
        return ejbLocation;
    }

    public boolean isImplicit() {
	return implicit;
    }

    public int getPort() {
	return port;
    }

    public void setPort (int port) {
	this.port = port;
    }

    public String getHost() {
	return host;
    }

    public void setHost (String host) {
	this.host = host;
    }

    public Properties getProperties() {
	return properties;
    }

    /**
     * Creates the Properties object on first use; a repeated key replaces the earlier value.
     */
    public void setProperty(String key, String value) {
	if (properties == null)
	    properties = new Properties();
	properties.setProperty(key, value);
    }

    public void setXASourceLocation(String xaSourceLocation) {
        this.xaSourceLocation = xaSourceLocation;
    }
    public String getXASourceLocation() {
        return xaSourceLocation;
    }

    // connection retry

    public int getMaxConnectionAttempts() {
        return maxConnectionAttempts;
    }

    public long getConnectionRetryInterval() {
	return connectionRetryInterval;
    }

    public void setMaxConnectionAttempts(int attempts) {
	this.maxConnectionAttempts = attempts;
    }

    public void setConnectionRetryInterval(long interval) {
	this.connectionRetryInterval = interval;
    }

    // for JDBCResourceCallBackIf
    public void setXALocation(String location) {
	this.xaLocation = location;
    }

    // for JDBCResourceCallBackIf
    public void setPooledLocation(String location) {
	this.pooledLocation = location;
    }

    // for JDBCResourceCallBackIf
    public void setCMTLocation(String location) {
	// The callback's CMT location is stored as the EJB location, which writeXML emits as
	// ejb-location.
	this.ejbLocation = location;
    }

    // for JDBCResourceCallBackIf
    public void setDriverClassName(String className) {
	// The callback's driver class name goes into connectionDriver, not into className, which holds
	// the data source class.
	this.connectionDriver = className;
    }

    /**
     * @return Returns the waitTimeout.
     */
    public long getWaitTimeout() {
        return waitTimeout;
    }

    /**
     * @param waitTimeout The waitTimeout to set.
     */
    public void setWaitTimeout(long waitTimeout) {
        this.waitTimeout = waitTimeout;
    }

    /**
     * Clone
     **/
    public Object clone() {
        // Copies the fields through the superclass, then gives the copy its own Properties with
        // the same entries, so setProperty on one object does not change the other. The fatal
        // error code array is passed through setFatalErrorCodes, which keeps the same array
        // reference, so both objects share it.
        try {
            DataSourceConfig dsc = (DataSourceConfig) super.clone();
            if(properties != null) {
                dsc.properties = new Properties();
                dsc.properties.putAll(properties);
            }

            // Clone the fatal error codes
            dsc.setFatalErrorCodes(this.getFatalErrorCodes());

            return dsc;
        }
        catch(CloneNotSupportedException f) {
            // return a null clone rather than throwing a RuntimeException
            return null;
        }
    }

    /**
     * Returns the settings as a map, in the form read by the map constructor.
     **/
    public Map toMap() {
        // Puts every field under the key the map constructor reads. Location, displayName and
        // description are added only when set, while the other strings are stored even when null.
        // Int fields are boxed as Integer; the retry interval and wait timeout are stored as Long.
        Map map = new HashMap();

        if (this.getName() != null) {
            map.put("location", this.getName());
        }
        if (this.getDisplayName() != null) {
            map.put("displayName", this.getDisplayName());
        }
        if (this.getDescription() != null) {
            map.put("description", this.getDescription());
        }
        map.put("connectionDriver", this.connectionDriver);
        map.put("url", this.url);
        map.put("sourceLocation", this.sourceLocation);
        map.put("xaSourceLocation", this.xaSourceLocation);
        map.put("className", this.className);
        map.put("username", this.username);
        map.put("password", this.password);
        map.put("description", this.description);
        // Booleans are stored as Boolean objects because the map constructor treats only
        // Boolean.TRUE as on.
        map.put("default", isDefault?Boolean.TRUE:Boolean.FALSE);
        map.put("maxInactivityTimeout",
                ObjectUtils.getInteger(this.maxInactivityTimeout));
        map.put("loginTimeout",
                ObjectUtils.getInteger(this.loginTimeout));
        map.put("maxInactivityTimeout",
                ObjectUtils.getInteger(this.maxInactivityTimeout));
        map.put("loginTimeout",
                ObjectUtils.getInteger(this.loginTimeout));
        map.put("minConnections",
                ObjectUtils.getInteger(this.minConnections));
        map.put("maxConnections",
                ObjectUtils.getInteger(this.maxConnections));
        map.put(DS_ATTR_CLEAN_AVAILABLE_CONNECTIONS_THRESHOLD,
                ObjectUtils.getInteger(getCleanAvailableConnectionsThreshold()));
        map.put(DS_ATTR_RAC_ENABLED, isRacEnabled()?Boolean.TRUE:Boolean.FALSE);
        map.put("stmtCacheSize", ObjectUtils.getInteger(this.stmtCacheSize));
        map.put("schemaPath", this.schemaPath);
        map.put("host", this.host);
        map.put("port", ObjectUtils.getInteger(this.port));
        map.put("xaLocation", this.xaLocation);
        map.put("pooledLocation", this.pooledLocation);
        map.put("ejbLocation", this.ejbLocation);
        map.put("implicit", implicit?Boolean.TRUE:Boolean.FALSE);
        map.put("connectionRetryInterval", new Long(this.connectionRetryInterval));
        map.put("maxConnectionAttempts",
                ObjectUtils.getInteger(this.maxConnectionAttempts));
        map.put("waitTimeout", new Long(waitTimeout));
        // The Properties object and the fatal error code array go in by reference, so changes made
        // through the map reach this instance.
        map.put("properties", this.properties);
        map.put("fatalErrorCodes", m_fatalErrorCodes);

        return map;
    }

    /**
     * Called from the Node constructor after all other parsing. When no fatal-error-codes child
     * exists, the field keeps its empty array; any InstantiationException from
     * FatalErrorCodesConfig propagates and aborts construction.
     */
    private void setFatalErrorCodes(Node dataSourceConfigRootNode)
            throws InstantiationException {
        // Search for the fatal-error-codes subnode.  If it's present,
        // it is parsed into a FatalErrorCodesConfig instance and its
        // codes are stored.
        //
        Node node = XMLUtils.getSubnode(dataSourceConfigRootNode,
                                        "fatal-error-codes");
        if (node != null) {
            FatalErrorCodesConfig fecc = new FatalErrorCodesConfig(node);
            ErrorCodeConfig[] errorCodeConfigs = fecc.getErrorCodes();

            // Store the fatal errors codes
            int numErrorCodes = errorCodeConfigs.length;
            // The array is replaced rather than appended to, and holds the parsed codes in their
            // parsed order.
            m_fatalErrorCodes = new int[numErrorCodes];

            for (int i=0; i<errorCodeConfigs.length; i++) {
                m_fatalErrorCodes[i] = errorCodeConfigs[i].getCode();
            }
        }
    }

    /**
     * @param fatalErrorCodes The list of error codes that are considered
     * fatal.
     */
    public void setFatalErrorCodes(int[] fatalErrorCodes) {
        // Null is turned into an empty array so that writeXML can read length without a null
        // check; a non-null array is kept as given, not copied.
        if (fatalErrorCodes == null) {
            fatalErrorCodes = new int[0];
        }

        this.m_fatalErrorCodes = fatalErrorCodes;
    }

    /**
     * @return the fatal error codes
     */
    public int[] getFatalErrorCodes() {
        return m_fatalErrorCodes;
    }
}
