/*
 * Reads a fixed table of tuning settings from JVM system properties once, during class
 * initialization, and serves the parsed values by property name. Each table entry is built by the
 * private constructor, which calls load to turn the property text into a Boolean, Long, Integer or
 * Double. load falls back to the entry's default when the text is missing, empty, not a valid
 * number, or a non-positive integer. A static block then indexes the same entries by property name
 * in a map that getKnob searches. The state and makeString methods walk the table in declaration
 * order, skipping entries flagged as undocumented, to report values to JMSStats or to build the
 * text that main prints.
 */
package com.dorbevel.server.jms;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance is immutable and pairs one property name with a type tag, a default, the loaded
 * value, a location label and help text. The constructor is private, so the static table below
 * holds every instance there is.
 */
public final class Knobs implements Comparable
{
  /**
   * Package-level property names. Each is both the system property key that load reads and the
   * lookup key for getKnob, so callers must pass exactly one of these strings to get a value back.
   */
  static final String SERVER_POLL         = "oc4j.jms.serverPoll";
  static final String MESSAGE_POLL        = "oc4j.jms.messagePoll";
  static final String EXPIRATION_INTERVAL = "oc4j.jms.expirationInterval";
  static final String LISTENER_ATTEMPTS   = "oc4j.jms.listenerAttempts";
  static final String MAX_OPEN_FILES      = "oc4j.jms.maxOpenFiles";
  static final String INTRA_SESSION       = "oc4j.jms.intraSession";
  static final String USE_UUID            = "oc4j.jms.useUUID";
  static final String LAZY_SYNC           = "oc4j.jms.lazySync";
  static final String SAVE_ALL_EXPIRED    = "oc4j.jms.saveAllExpired";
  static final String USE_SOCKETS         = "oc4j.jms.useSockets";
  static final String SOCKET_BUFSIZE      = "oc4j.jms.socketBufsize";
  static final String USE_PERSISTENCE     = "oc4j.jms.usePersistence";
  static final String DO_GC               = "oc4j.jms.doGc";
  static final String DEBUG               = "oc4j.jms.debug";
  static final String J2EE14              = "oc4j.jms.j2ee14";
  static final String NO_DMS              = "oc4j.jms.noDms";
  static final String COMPUTE_MSGSIZE     = "oc4j.jms.computeMsgsize";
  static final String FORCE_RECOVERY      = "oc4j.jms.forceRecovery";
  static final String PAGING_THRESHOLD    = "oc4j.jms.pagingThreshold";
  static final String FORCE_PERSISTENCE   = "oc4j.jms.forcePersistence";
  static final String USE_LOCKFILES       = "oc4j.jms.usePersistenceLockFiles";


  /**
   * System property name; also the map key and the sort key used by compareTo.
   */
  private final String  m_prop;
  /**
   * Type tag that selects the parse branch in load. Only "boolean", "long", "int" and "double" are
   * recognized; any other tag makes load return the default unchanged.
   */
  private final String  m_type;
  /**
   * Fallback value whose runtime class matches the type tag, so getValue yields the same class
   * whether or not the property was set.
   */
  private final Object  m_def;
  /**
   * Resolved once, inside the constructor; later changes to the system property are not seen,
   * because nothing reloads it.
   */
  private final Object  m_val;
  /**
   * Free-text label for where the setting applies, shown only by toString.
   */
  private final String  m_where;
  /**
   * When false, the entry is left out of state and makeString but is still returned by getKnob and
   * getKnobs.
   */
  private final boolean m_documented;
  /**
   * Multi-line help text printed after the "Explanation:" label in toString.
   */
  private final String  m_msg;

  /**
   * Building a knob also performs its system property lookup, so every lookup happens while the
   * static table is being created.
   */
  private Knobs(String   prop, 
                String   type, 
                Object   def, 
                String   where,
                boolean  isdocumented, 
                String   msg)
  {
    m_prop      = prop;
    m_type      = type;
    m_def       = def;
    // Must come after the three assignments above, because load is handed m_prop, m_type and
    // m_def, and those final fields must already hold their values.
    m_val       = load(m_prop, m_type, m_def);
    m_where     = where;
    m_documented= isdocumented;
    m_msg       = msg;
  }

  /**
   * Orders knobs by property name, which lets a caller sort the table. Anything that is not a
   * Knobs, including null, compares as -1, so this knob sorts before it.
   */
  public int compareTo(Object o)
  {
    if (o == null || !(o instanceof Knobs))
    {
      return -1;
    }
    else
    {
      // Uses plain String ordering, which is case-sensitive. All names share one lowercase prefix,
      // so the suffix decides the order: "debug" sorts before "doGc" because 'e' precedes 'o'.
      return m_prop.compareTo(((Knobs)o).m_prop);
    }
  }

  /**
   * getValue returns the object loaded at construction, whose class matches the type tag, so
   * callers cast it to Boolean, Long, Integer or Double accordingly.
   */
  public String  getProperty() { return m_prop; }
  public String  getType()     { return m_type; }
  public Object  getDefault()  { return m_def; }
  public Object  getValue()    { return m_val; }
  
  public String  getWhere()    { return m_where; }
  public String  getMessage()  { return m_msg; }
  
  /**
   * Builds a help block with the labels padded so the values line up in one column, followed by
   * the explanation after a blank line. makeString joins these blocks for documented knobs.
   */
  public String toString()
  {
    // Default and current value are printed through their toString, so a server poll property set
    // to "30000" shows "Default: 15000" and "Current value: 30000".
    return
        "JVM property:  " + getProperty() + "\n" +
        "Type:          " + getType() + "\n" +
        "Default:       " + getDefault() + "\n" +
        "Current value: " + getValue() + "\n" +
        "Where:         " + getWhere() + "\n" +
        "Explanation:" + "\n" +
        "" + "\n" +
        "" + getMessage() + "\n" +
        "";
  }



  /* All knobs, each loaded from its system property when created. */
  private static final Map    s_map   = new HashMap();
  /**
   * Declaration order here is the order in which state and makeString report. The map declared
   * just above is created before this array and filled by the static block that follows. Defaults
   * are computed at compile time; for example, the expiration default is 60 * 1000 = 60000 and the
   * socket buffer default is 64 * 1024 = 65536.
   */
  private static final Knobs[]s_knobs =
  {
    new Knobs(SERVER_POLL, 
              "long", 
              new Long(15000), 
              "JMS client", 
              true,
"Control the time interval, in milliseconds, over which a JMS client\n" +
"connection polls the OC4J server to see if the server is still alive.\n" +
"If a server death is detected, the JMS client connection will attempt\n" +
"to invoke its exception listener (if one has been configured).\n" +
"\n" +
"The system property should be set when starting a JMS application\n" +
"client program, or when starting the OC4J server (for web and ejb\n" +
"clients) and remains in effect for all JMS connections within that\n" +
"JVM.\n" +
"\n" +
"Unreasonable values for the server poll interval (i.e. 0 or negative)\n" +
"will be ignored and the default used.\n"
    ),
    new Knobs(MESSAGE_POLL, 
              "long", 
              new Long(1000), 
              "JMS client", 
              true,
"Control the time interval, in milliseconds, of the maximum amount of\n" +
"time a JMS client message consumer will wait during blocking receives\n" +
"and message listeners, before polling the OC4J server to see if the\n" +
"receive can be satisfied.\n" +
"\n" +
"This value does not apply to \"receiveNoWait()\".\n" +
"\n" +
"This value applies to a timed receive only if the wait interval\n" +
"specified in the receive call is larger than the poll interval.\n" +
"\n" +
"The system property should be set when starting a JMS application\n" +
"client program, or when starting the OC4J server (for web and ejb\n" +
"clients) and remains in effect for all JMS consumers within that\n" +
"JVM.\n" +
"\n" +
"Unreasonable values for the message poll interval (i.e. 0 or negative)\n" +
"will be ignored and the default used.\n"
    ),
    new Knobs(EXPIRATION_INTERVAL, 
              "long", 
              new Long(60 * 1000), 
              "OC4J server", 
              false,
"Control the time interval, in milliseconds, at which the OC4J JMS\n" +
"server-side message expiration task will run.  A JMS client will never\n" +
"see expired messages, regardless of the value of this interval, but the\n" +
"expired message objects themselves will be cleaned out of the server\n" +
"(and persistence files, if any) only periodically, as controlled by\n" +
"this interval.\n" +
"\n" +
"Excessively frequent expiration can degrade server performance.\n" +
"\n" +
"The system property should be set when starting the OC4J server, and\n" +
"remains in until the server is shutdown.\n" +
"\n" +
"Unreasonable values for the expiration interval (i.e. 0 or negative)\n" +
"will be ignored and the default used.\n"
    ),
    new Knobs(LISTENER_ATTEMPTS, 
              "int", 
              new Integer(5), 
              "JMS client", 
              true,
"Control the maximum number of times a message will be delivered by a\n" +
"JMS session to a message listener before considering the message to\n" +
"have been `processed'.\n" +
"\n" +
"A session does not consider a message to have been successfully\n" +
"processed by a listener until the listener returns from the call to\n" +
"`onMessage()' without throwing any exceptions (or throwing exceptions\n" +
"only after invoking one of `commit()', `rollback()', or `recover()' on\n" +
"the session delivering the message, or invoking `acknowledge()' on the\n" +
"message itself).\n" +
"\n" +
"If the listener does throw exceptions (as above), the session will\n" +
"attempt to immediately redeliver the original message to the listener\n" +
"(no JMS headers in the message will be changed, and all changes made to\n" +
"the message by the previous invocation of the listener will be\n" +
"discarded).\n" +
"\n" +
"After the maximum number of attempts has been reached, the session will\n" +
"move the message to the OC4J JMS exception queue, and proceed to the\n" +
"next message.  When moving the undeliverable message to the exception\n" +
"queue, OC4J will use the delivering session for message enqueue---this\n" +
"means that if the session is later recovered or rolledback, the\n" +
"exception message will be removed from the exception queue, and the\n" +
"original message (with appropriate redelivery properties updated) will\n" +
"be retained in the original destination.\n" +
"\n" +
"The system property should be set when starting a JMS application\n" +
"client program, or when starting the OC4J server (for web and ejb\n" +
"clients) and remains in effect for all JMS consumers within that\n" +
"JVM.\n" +
"\n" +
"Unreasonable values for the listener attempts value (i.e. 0 or negative)\n" +
"will be ignored and the default used.\n"
    ),
    new Knobs(MAX_OPEN_FILES, 
              "int", 
              new Integer(64), 
              "OC4J server", 
              true,
"Control the maximum number of persistence files that the OC4J server\n" +
"will keep open at any given time.\n" +
"\n" +
"Persistence files are used to store messages sent to non-temporary\n" +
"destinations that have been configured (via `config/jms.xml') to use\n" +
"file-based persistence.\n" +
"\n" +
"In order to limit the number of open files (and open file descriptors),\n" +
"the OC4J server will not keep open more than the configured maximum\n" +
"number of files.  If more persistent destinations are configured and\n" +
"accessed, the OC4J server will use an LRU scheme to close those files\n" +
"not in use and (re)open files for use by other destinations as\n" +
"necessary.\n" +
"\n" +
"The maximum number of open files does not limit the total number of\n" +
"destinations (persistent or otherwise) that can be configured and used\n" +
"in an OC4J server.\n" +
"\n" +
"This parameter also does not apply to temporary destinations since\n" +
"these destinations cannot be persistified.\n" +
"\n" +
"The system property should be set when starting the OC4J server, and\n" +
"remains in until the server is shutdown.\n" +
"\n" +
"Unreasonable values for the maximum number of open files (i.e. 0 or\n" +
"negative) will be ignored and the default used.\n"
    ),
    new Knobs(INTRA_SESSION, 
              "boolean" ,
              new Boolean(true), 
              "OC4J server", 
              false,
"Control if a message can be sent and subsequently received in the same\n" +
"transaction within a transacted session.\n" +
"\n" +
"By default, sent messages are visible for receives within the same\n" +
"transaction/transacted session, even before commit.\n" +
"\n" +
"The system property should be set when starting the OC4J server, and\n" +
"remains in effect for all JMS clients (application, web, and ejb),\n" +
"until the server is shutdown.\n" +
"\n" +
"JMS client-side behavior w.r.t. intra-session visibility of messages is\n" +
"controlled by the OC4J server setting.\n"
    ),
    new Knobs(USE_UUID, 
              "boolean",
              new Boolean(false), 
              "JMS client", 
              false,
"Control whether to use a cryptographically secure, but significantly\n" +
"resource/time expensive, universally unique identifier (UUID) generator\n" +
"in the OC4J JMS server and all JMS clients.\n" +
"\n" +
"UUIDs offer better guarantees of uniqueness and do not leak information\n" +
"about the system.\n" +
"\n" +
"If UUIDs are disabled, the OC4J JMS server and all JMS clients assume\n" +
"that the value:\n" +
"\n" +
"hostname.UID\n" +
"\n" +
"is unique prefix across all JVMs and hosts.  The `UID' is an intra-host\n" +
"unique ID as generated by `java.rmi.server.UID'.  The JDK documents the\n" +
"conditions under which UID is intra-host unique.  The `hostname.UID'\n" +
"prefix is used within each JVM to generate unique IDs.\n" +
"\n" +
"If the condition of uniqueness does not hold true, very bad things can\n" +
"happen at the JMS client and the OC4J server.\n" +
"\n" +
"Caveat user.\n" +
"\n" +
"The system property should be set when starting a JMS application\n" +
"client program, or when starting the OC4J server (for web and ejb\n" +
"clients) and remains in effect for all JMS operations within that\n" +
"JVM.\n"
    ),
    new Knobs(LAZY_SYNC, 
              "boolean",
              new Boolean(false), 
              "OC4J server", 
              false,
"Flush data to persistence files only at significant commit/rollback\n" +
"points.  Normal data writes will be buffered.\n" +
"\n" +
"Enabling lazy syncs can significantly improve the performance of\n" +
"persistent JMS destinations, but may result in greater corruption of\n" +
"messages and transactions, depending on how much data the IO subsystem\n" +
"buffers, how much data is partially written to disk (partial writes are\n" +
"dangerous since they are equivalent to corrupted writes when a failure\n" +
"occurs), and in what order the buffered data is written to files.\n" +
"\n" +
"Caveat user.\n" +
"\n" +
"The system property should be set when starting the OC4J server, and\n" +
"remains in effect for all JMS clients (application, web, and ejb),\n" +
"until the server is shutdown.\n"
    ),
    new Knobs(SAVE_ALL_EXPIRED, 
              "boolean", 
              new Boolean(false), 
              "OC4J server", 
              true,
"Save all expired messages in the OC4J JMS exception queue, even if the\n" +
"messages are part of a non-persistent or temporary destination.\n" +
"\n" +
"By default, only messages on persistent destinations will be saved to\n" +
"the exception queue on expiration.\n" +
"\n" +
"The system property should be set when starting the OC4J server, and\n" +
"remains in effect for all JMS clients (application, web, and ejb),\n" +
"until the server is shutdown.\n"
    ),
    new Knobs(USE_SOCKETS, 
              "boolean",
              new Boolean(false), 
              "JMS client", 
              false,
"Control whether to always use TCP/IP sockets to communicate between the\n" +
"JMS client and OC4J JMS server.\n" +
"\n" +
"The default is to use normal procedure calls to communicate between a\n" +
"web or ejb client and an OC4J server within the same JVM.\n" +
"\n" +
"Using TCP/IP or procedures calls are functionally identical, but may\n" +
"have different performance characteristics.\n" +
"\n" +
"The system property should be set when starting a JMS application\n" +
"client program, or when starting the OC4J server (for web and ejb\n" +
"clients) and remains in effect for all JMS operations within that\n" +
"JVM.\n"
    ),
    new Knobs(SOCKET_BUFSIZE, 
              "int", 
              new Integer(64 * 1024), 
              "JMS client", 
              true,
"Use the specified buffer size per TCP/IP socket for socket-based\n" +
"input/output streams.  This knob is relevant only for remote\n" +
"application clients and for OC4J container clients when socket\n" +
"communication is forced.\n" +
"\n" +
"The buffer size per socket is limited to a minimum value of 8kBytes.\n" +
"The primary effect of changing buffer size is in the performance of\n" +
"message enqueue/dequeue---larger messages will benefit from larger\n" +
"buffer sizes.\n" +
"\n" +
"The system property should be set when starting a JMS application\n" +
"client program, or when starting the OC4J server (for web and ejb\n" +
"clients) and remains in effect for all JMS operations within that\n" +
"JVM.\n"
    ),
    new Knobs(USE_PERSISTENCE, 
              "boolean",
              new Boolean(true), 
              "OC4J Server", 
              false,
"Control whether to use file-based persistence for any JMS suitably\n" +
"configured destination or for the OC4J JMS exception queue.\n" +
"\n" +
"By default, file-based persistence is disabled everywhere.  This flag\n" +
"must be used to enable file-based persistence in standalone mode, or in\n" +
"configurations where there will be no sharing violations of the\n" +
"persistence files.\n" +
"\n" +
"The system property should be set when starting the OC4J server, and\n" +
"remains in effect for all JMS clients (application, web, and ejb),\n" +
"until the server is shutdown.\n"
    ),
    new Knobs(DO_GC, 
              "boolean",
              new Boolean(false), 
              "JMS client", 
              false,
"Control whether the JMS libraries and OC4J JMS server will explicitly\n" +
"invoke the JVM's garbage collector at specific program points:\n" +
"connection creation/termination, and initialization/shutdown.\n" +
"\n" +
"For well-written JMS programs that clean up their state by calling\n" +
"`close()' on all JMS objects they create, this option is not required.\n" +
"Badly written JMS programs may need to force garbage collection to\n" +
"avoid running out of JVM and operating system resources.\n" +
"\n" +
"Finally, garbage collection is not a panacea for bad resource\n" +
"management, since the JVM never guarantees that finalizers for orphaned\n" +
"objects will ever execute.  There is no substiture for well-written\n" +
"software.\n" +
"\n" +
"The system property should be set when starting a JMS application\n" +
"client program, or when starting the OC4J server (for web and ejb\n" +
"clients) and remains in effect for all JMS operations within that\n" +
"JVM.\n"
    ),
    new Knobs(DEBUG, 
              "boolean",
              new Boolean(false), 
              "JMS client", 
              true,
"Control whether JMS clients and the OC4J JMS server will log `NORMAL'\n" +
"trace events.  By default, NORMAL events are not logged.  Turning on\n" +
"tracing will produce copious output useful for debugging, but little\n" +
"else.\n" +
"\n" +
"Other OC4J log events: warnings, errors, and critical errors will\n" +
"always be logged regardless of the setting of this knob.\n" +
"\n" +
"Events are logged to `stderr' always (on remote application clients and\n" +
"the OC4J JMS server).  Events generated in the OC4J JMS server are also\n" +
"logged to either the `server.log' or `jms.log', depending on when the\n" +
"event occurred---events that occur before the JMS server is completely\n" +
"initialized may be logged to `server.log'; other events will be logged\n" +
"to `jms.log'.\n" +
"\n" +
"The system property should be set when starting a JMS application\n" +
"client program, or when starting the OC4J server (for web and ejb\n" +
"clients and the JMS server itself) and remains in effect for all\n" +
"operations within that JVM.\n"
    ),
    new Knobs(J2EE14, 
              "boolean",
              new Boolean(false), 
              "JMS client", 
              false,
"Control whether JMS clients and the OC4J JMS server implement the\n" +
"restrictions imposed by the J2EE 1.4 specification w.r.t the\n" +
"interaction of JMS clients and the J2EE vehicle they execute in\n" +
"(section J2EE.6.6 in the specification).\n" +
"\n" +
"The restrictions imposed by J2EE 1.4 pertain primarily to the use of\n" +
"listeners, and to the use of multiple active JMS sessions inside a JMS\n" +
"connection inside a J2EE server.\n" +
"\n" +
"J2EE 1.4 compliance will become the default in future, but is not the\n" +
"default for J2EE 1.3.\n" +
"\n" +
"The system property should be set when starting a JMS application\n" +
"client program, or when starting the OC4J server (for web and ejb\n" +
"clients and the JMS server itself) and remains in effect for all\n" +
"operations within that JVM.\n"
    ),
    new Knobs(NO_DMS, 
              "boolean",
              new Boolean(false), "JMS client", true,
"Control whether JMS clients and the OC4J JMS server collect DMS\n" +
"statistics or not.  By default, DMS statistics are collected for all\n" +
"relevant objects.\n" +
"\n" +
"The system property should be set when starting a JMS application\n" +
"client program, or when starting the OC4J server (for web and ejb\n" +
"clients and the JMS server itself) and remains in effect for all\n" +
"operations within that JVM.\n"
    ),
    new Knobs(COMPUTE_MSGSIZE, 
              "boolean",
              new Boolean(false), "JMS client", false,
"Control whether JMS clients and the OC4J JMS server compute a valid\n" +
"size (in bytes) for JMS message objects.  Since the computation of\n" +
"message size is an expensive operation, it is disabled by default.  DMS\n" +
"statistics pertaining to message sizes (and, indirectly, store sizes)\n" +
"will be inaccurate unless this control knob is enabled.\n" +
"\n" +
"The system property should be set when starting a JMS application\n" +
"client program, or when starting the OC4J server (for web and ejb\n" +
"clients and the JMS server itself) and remains in effect for all\n" +
"operations within that JVM.\n"
    ),
    new Knobs(FORCE_RECOVERY, 
              "boolean",
              new Boolean(false), "OC4J Server", true,
"Control whether the OC4J JMS server forcibly recovers corrupted\n" +
"persistence files.\n" +
"\n" +
"Forcible recovery will almost always enable the OC4J JMS server to\n" +
"correctly startup and make the persistence files/destinations available\n" +
"for use, but at the cost of losing messages and/or masking user\n" +
"misconfiguration.  Therefore, forcible recovery is disabled by\n" +
"default.  If the OC4J JMS server is unable to correctly recover from\n" +
"corrupted persistence files, enabling this knob may help.\n" +
"\n" +
"The system property should be set when starting the OC4J server, and\n" +
"remains in effect for all JMS clients (application, web, and ejb),\n" +
"until the server is shutdown.\n"
    ),
    new Knobs(PAGING_THRESHOLD,
              "double",
              new Double(1.0), "OC4J Server", false,
"Control whether the OC4J JMS server will page out message bodies to\n" +
"persistence files when the server JVM runs low on memory.\n" +
"\n" +
"If the value (1-freeMemory/totalMemory) (i.e. the ratio of allocated to\n" +
"total memory in the JVM) goes over the value of this control knob, the\n" +
"OC4J JMS server will attempt to page out the message bodies.  If the\n" +
"value of allocated to total memory in the JVM falls below specified the\n" +
"threshold the OC4J JMS server will retain message bodies in JVM\n" +
"memory.\n" +
"\n" +
"By default, no paging is enabled, i.e. the value of the knob is 1.0.\n" +
"Setting it to 0.0 forces paging always.  Only message bodies are\n" +
"considered for paging---message headers and properties are never\n" +
"paged.  Messages sent to non-persistent destinations or having a\n" +
"non-persistent delivery mode are never considered for paging.\n" +
"\n" +
"The system property should be set when starting the OC4J server, and\n" +
"remains in effect for all JMS clients (application, web, and ejb),\n" +
"until the server is shutdown.\n" +
"\n" +
"Unreasonable values for the paging threshold (i.e. outside the range\n" +
"[0,1]) will be folded to the nearest value in the valid range, i.e.\n" +
"negative values will mean 0, and values greater than 1 will mean 1.\n"
    ),
    new Knobs(FORCE_PERSISTENCE,
              "boolean",
              new Boolean(false), "OC4J Server", false,
"Control whether to force file-based persistence for OC4J JMS.\n" +
"\n" +
"By default, file-based persistence is disabled everywhere.  If this\n" +
"flag is enabled, it overrides all other persistence-related settings\n" +
"(including other control knobs and the presence/absence of OPMN and\n" +
"other clustering services/environments).\n" +
"\n" +
"The system property should be set when starting the OC4J server, and\n" +
"remains in effect for all JMS clients (application, web, and ejb),\n" +
"until the server is shutdown.\n"
    ),
    new Knobs(USE_LOCKFILES,
              "boolean",
              new Boolean(true), "OC4J Server", true,
"Control whether lock files should be used to protect against\n" +
"OC4J JMS persistence files used by a OC4J process from being overwritten\n" +
"by other (wrongly configured) OC4J processes\n" +
"\n" +
"By default, lock files are used to protect against accidental overwrite\n" +
"of OC4J JMS persistence files by other processes. But this requires users\n" +
"to manually remove lock files when OC4J is terminated abnormally.\n" +
"\n" +
"Setting this system property to false tells OC4J JMS to not create lock\n" +
"files for persistent destinations. Beware that doing so could\n" +
"cause persistence files to become corrupted if multiple OC4J processes\n" +
"attempt to use the same persistence file\n" +
"\n" +
"The system property should be set when starting the OC4J server, and\n" +
"remains in effect for all JMS clients (application, web, and ejb),\n" +
"until the server is shutdown.\n"
    )
  };


  /**
   * Runs after s_knobs is built, because static initializers execute in textual order. It
   * registers each knob under its property name so that findKnob can find it; if two entries
   * shared a name, the later one would replace the earlier.
   */
  static
  {
    // Any Throwable here is swallowed, which would leave the map partly filled; getKnob then
    // returns null for names that were not yet added.
    try
    {
      for (int i=0; i<s_knobs.length; i++)
      {
        // This getProperty is the instance accessor returning m_prop, not the static
        // system-property reader of the same name below; the two are told apart by their parameter
        // lists.
        s_map.put(s_knobs[i].getProperty(), s_knobs[i]);
      }
    }
    catch (Throwable ex)
    {
      // ignore errors
    }
  }

  /**
   * Reads a system property inside AccessController.doPrivileged. Under a security manager, the
   * permission check then stops at this class's protection domain instead of requiring every
   * caller on the stack to hold the permission. Returns null when the property is unset.
   */
  static String getProperty(final String prop)
  {
    return (String) AccessController.doPrivileged
        (new PrivilegedAction()
    {
      // The anonymous action captures prop, which is why the parameter is declared final.
      public Object run()
      {
        return System.getProperty(prop);
      }
    });
  }

  /**
   * Consulted only by state and makeString.
   */
  private boolean isDocumented()
  {
    return m_documented;
  }

  /**
   * Parses property text into the type named by type, returning def whenever the text is missing
   * or not acceptable. ret starts as def and is replaced only after a parse succeeds, so a parse
   * exception leaves the default in place.
   */
  private static Object load(String prop, String type, Object def)
  {
    Object ret = def;
    // Catches everything, including a SecurityException from the lookup and a
    // NumberFormatException from parsing. It prints the trace and then returns whatever ret holds.
    try
    {
      // gets the knob and takes action only on NULL, "" or disallowed values
      String v = getProperty(prop);

      // return default value
      if (v == null || v.equals(""))
        return ret;
      
      // Boolean(String) yields true only for "true" in any letter case. Any other text, such as
      // "yes", "1" or " true" with a leading space, yields false rather than the default, so a
      // knob whose default is true is turned off by any non-"true" value.
      if (type.equals("boolean"))
      {
        ret = new Boolean(v);
      }
      else
          if (type.equals("long"))
      {
        // Long(String) does not trim its input, so " 30000" throws and falls back to the default,
        // while "30000" parses.
        ret = new Long(v);
        // Zero and negative numbers are rejected: a server poll value of "-1" or "0" gives back
        // the 15000 default.
        if (((Long)ret).longValue() <= 0)
        {
          ret = def;
        }
      }
      else
          if (type.equals("int"))
      {
        // Text outside the int range, such as "3000000000", throws NumberFormatException, so the
        // catch block returns the default.
        ret = new Integer(v);
        // Same positivity rule as for longs: a max-open-files value of "0" returns 64.
        if (((Integer)ret).intValue() <= 0)
        {
          ret = def;
        }
      }
      else
          if (type.equals("double"))
      {
        // Unlike the integer types, doubles get no range check here, so "1.5", "-0.2" or "NaN"
        // come back exactly as parsed.
        ret = new Double(v);
      }
    }
    catch (Throwable ex)
    {
      // Writes to standard error; the method still returns normally with the default.
      ex.printStackTrace();
    }
    return ret;
  }


  private static Knobs findKnob(String name)
  {
    // Checks containsKey before calling get, returning null for names not in the table, including
    // null itself, which HashMap accepts as a key.
    return (s_map.containsKey(name)) ? (Knobs)s_map.get(name) : null;
  }


  /**
   * Returns the loaded value for a property name, or null if the name is not one of the table's
   * properties. The caller must know the knob's type to cast the result.
   */
  static Object getKnob(String name)
  {
    Knobs k = findKnob(name);
    return (k == null) ? null : k.getValue();
  }


  /**
   * Passes the name and current value of each documented knob, as text, to JMSStats.state under
   * the given name, in table order.
   */
  static void state(String dmsName)
  {
    for (int i=0;i<s_knobs.length; i++)
    {
      // Undocumented knobs still take effect through getKnob; they are only left out of this
      // report.
      if (!s_knobs[i].isDocumented())
        continue; // skip internal knobs
      
      // The expression "" + value converts the value with String.valueOf, so a Long of 15000 is
      // passed as "15000" and a Boolean as "true" or "false".
      JMSStats.state(dmsName, s_knobs[i].getProperty(), "" + s_knobs[i].getValue());
    }
  }


  /**
   * Get a list of all the knobs.
   */
  public static Knobs[] getKnobs()
  {
    // Returns the table array itself, undocumented entries included, in declaration order.
    return s_knobs;
  }


  /**
   * Returns a heading followed by the toString block of each documented knob, in table order.
   */
  static String makeString()
  {
    String ret = "OC4J JMS configuration knobs:\n";
    for (int i=0;i<s_knobs.length; i++)
    {
      if (!s_knobs[i].isDocumented())
        continue; // skip internal knobs

      // Each block ends with the message's own trailing newline plus one more, so consecutive
      // knobs are separated by a blank line.
      ret += s_knobs[i].toString();
    }
    return ret;
  }

  /**
   * Command-line entry point that prints DorbevelConnectionMetaData.ID, then the documented knob
   * listing, and exits with status 0. Its arguments are ignored.
   */
  public static void main(String[] argv)
  {
    System.out.println(DorbevelConnectionMetaData.ID);
    System.out.println(makeString());
    // System.exit ends the JVM at once, even if the class loading above started other non-daemon
    // threads.
    System.exit(0);
  }
}
