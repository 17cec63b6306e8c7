/*
 * Provides static helpers for a JMS provider built on the Dorbevel* classes, plus a command-line
 * tool whose main parses generic options, builds a DorbevelConnectionFactory and dispatches one
 * command; browse, drain, copy and move all run through scan. On the library side, setState stores
 * a client ID, connection ID and clone flag as attributes of the current ThreadState, and
 * getClientID, getConnectionID and doClone read them back for the same thread. packWrite/packRead
 * and cuteWrite/cuteRead write and read a tagged binary format, and each pair must agree on the
 * DATA_* tag bytes and field order. convert copies messages from other providers into Dorbevel
 * types, and the remaining helpers wrap exceptions, serialize objects, build IDs, normalize host
 * addresses and pass log calls to JMSServer.log.
 */
package com.dorbevel.server.jms;

import com.dorbevel.io.ClassLoaderObjectInputStream;
import com.dorbevel.server.ThreadState;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSubscriber;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.transaction.xa.XAException;

import oracle.j2ee.util.UUID;

import org.w3c.dom.Node;

/**
 *  Some _much_ used utils.
 */

public final class JMSUtils {
  /**
   * Private so the class cannot be instantiated; every member is static.
   */
  private JMSUtils () {
  }

  /**
   * Parsing runs in two passes: generic options come before the command word and command options
   * come after it. Every error path goes through usage, which calls System.exit(1), so no code
   * after a failing check runs. Each command catches its own Throwable and prints it, so main
   * still ends with exit status 0 after a failed command.
   */
  public static void main (String[] argv) {
    System.out.println (DorbevelConnectionMetaData.ID);

    // default generic options

    String host      = "";
    // Used when -port is absent; the host default of "" is later mapped to the wildcard address by
    // toAddress.
    int    port      = 9127;
    String user      = null;
    String pass      = null;
    String clientID  = "";
    boolean noXact   = false;

    // With no arguments at all, only the bare usage text is printed.
    if (argv.length == 0) usage (null);
    
    int argc = 0;

    // Stops at the first argument without a leading "-", which becomes the command. An option with
    // a value consumes it through ++argc, and the loop's argc++ then steps past it. Example:
    // ["-host","h","-port","1","browse"] moves argc through 0, 1, 2, 3 and stops at 4, so "browse"
    // is the command.
    for (; ((argc < argv.length) && (argv[argc].startsWith ("-"))); argc++) {
      if (peekArg (argv, argc, "-host", 1)) {
        host = argv[++argc];
      }
      else if (peekArg (argv, argc, "-port", 1)) {
        // A non-numeric value throws NumberFormatException out of main, since this parse is not
        // guarded.
        port = Integer.parseInt (argv [++argc]);
      }
      else if (peekArg (argv, argc, "-username", 1)) {
        user = argv [++argc];
      }
      else if (peekArg (argv, argc, "-password", 1)) {
        pass = argv [++argc];
      }
      else if (peekArg (argv, argc, "-clientID", 1)) {
        clientID = argv [++argc];
      }
      else if (peekArg (argv, argc, "-noXact", 0)) {
        noXact = true;
      }
      else {
        usage ("unknown generic option `" + argv [argc] + "'");
      }
    }

    // Reached when the arguments held only options, so no command word is left.
    if (argc >= argv.length) usage ("no <command> specified");

    String cmd = argv [argc++];

    // default command options;

    String selector  = null;
    boolean noLocal  = false;
    String name      = null;
    boolean doPrint  = true;
    int count        = 0;

    // Command options follow the same consume-and-advance scheme as the generic options above.
    for (; ((argc < argv.length) && (argv[argc].startsWith ("-"))); argc++) {
      if (peekArg (argv, argc, "-selector", 1)) {
        selector = argv [++argc];
      }
      else if (peekArg (argv, argc, "-noLocal", 1)) {
        // new Boolean(String) yields true only for "true" in any letter case; every other value
        // yields false.
        noLocal = new Boolean (argv [++argc]).booleanValue ();
      }
      else if (peekArg (argv, argc, "-name", 1)) {
        name = argv [++argc];
      }
      else if (peekArg (argv, argc, "-silent", 0)) {
        doPrint = false;
      }
      else if (peekArg (argv, argc, "-count", 1)) {
        count = Integer.parseInt (argv [++argc]);
      }
      else {
        usage ("unknown option `" + argv [argc] + "' for command `" + cmd + "'");
      }
    }

    DorbevelConnectionFactory cf = null;
    
    try {
      // Host resolution happens here, before the command is even known, so "help" and "check" also
      // need a resolvable host. Any failure is reported as an unknown hostname and ends the
      // process.
      cf = makeCf (host, port, user, pass, clientID);
    }
    catch (Throwable ex) {
      usage ("unknown hostname `" 
             + host 
             + "': lookup threw exception " 
             + ex.toString ());
    }

    if (cmd.equals ("help")) {
      help ();
    }
    else if (cmd.equals ("check")) {
      // The optional second selector is the next positional argument, if there is one; sel treats
      // it as absent when it is missing or empty.
      if (isNull (selector)) usage (cmd + " requires a non-null `-selector'");
      sel (selector, (argc >= argv.length) ? null : argv [argc++]);
    }
    else if (cmd.equals ("knobs")) {
      knobs (cf);
    }
    else if (cmd.equals ("stats")) {
      stats (cf);
    }
    else if (cmd.equals ("subscribe")) {
      // The length check must come before argv[argc] is read, or a missing topic would throw
      // ArrayIndexOutOfBoundsException instead of printing usage.
      if  (argc >= argv.length) usage (cmd + " requires a <topic>");
      if (isNull (name)) usage (cmd + " requires a non-null `-name'");
      if (isNull (argv [argc])) usage (cmd + " requires a non-null <topic>");
      subs (cf, argv [argc++], noXact, name, selector, noLocal);
    }
    else if (cmd.equals ("unsubscribe")) {
      if (isNull (name)) usage (cmd + " requires a non-null `-name'");
      // Passing a null topic makes subs take its unsubscribe branch, and the selector and noLocal
      // flag are not used there.
      subs (cf, null, noXact, name, null, false);
    }
    else if (cmd.equals ("destinations")) {
      dest (cf);
    }
    else if (cmd.equals ("durables")) {
      durable (cf);
    }
    else if (cmd.equals ("browse")) {
      // browse always prints (doPrint is true) and never deletes, so -silent has no effect on it.
      if (argc +0 >= argv.length) usage (cmd + " requires a <destination>");
      if (isNull (argv [argc])) usage (cmd + " requires a non-null <destination>");
      scan (cf, argv [argc++], null, noXact, name, selector, true, false, count);
    }
    else if (cmd.equals ("drain")) {
      if (argc +0 >= argv.length) usage (cmd + " requires a <destination>");
      if (isNull (argv [argc])) usage (cmd + " requires a non-null <destination>");
      // drain has no sink destination; messages are consumed destructively and only printed,
      // unless -silent is given.
      scan (cf, argv [argc++], null, noXact, name, selector, doPrint, true, count);
    }
    else if (cmd.equals ("copy")) {
      if (argc +1 >= argv.length) usage (cmd + " requires two <destination>s");
      if (isNull (argv [argc]) || isNull (argv [argc+1])) usage (cmd + " requires non-null <destination>s");
      // Java evaluates arguments left to right, so the first argv[argc++] is the source and the
      // second is the sink.
      scan (cf, argv [argc++], argv [argc++], noXact, name, selector, doPrint, false, count);
    }
    else if (cmd.equals ("move")) {
      if (argc +1 >= argv.length) usage (cmd + " requires two <destination>s");
      if (isNull (argv [argc]) || isNull (argv [argc+1])) usage (cmd + " requires non-null <destination>s");
      // move is copy with deletion: messages are consumed from the source and sent to the sink.
      scan (cf, argv [argc++], argv [argc++], noXact, name, selector, doPrint, true, count);
    }
    else {
      usage ("unknown command `" + cmd + "'");
    }

    // Reached only when no usage or help call has already exited the process.
    System.exit (0);
  }

  /**
   * Returns false when argv[argc] is some other option. When it matches, at least nargs more
   * arguments must follow: "-port" as the last of 4 arguments (argc 3) gives 3+1 >= 4 and exits
   * through usage. With nargs 0 the check can never fail, because argc is always less than
   * argv.length.
   */
  private static boolean peekArg (String[] argv, int argc, String option, int nargs) {
    if (!argv [argc].equals (option)) return false;
    if (argc + nargs >= argv.length) usage ("option <" + option + "> requires `" + nargs + "' arguments");
    return true;
  }

  private static DorbevelConnectionFactory makeCf (String host, 
                                                   int port, 
                                                   String user, 
                                                   String pass,
                                                   String clientID)
    throws InstantiationException {
    // toAddress maps an empty host to the wildcard address. The factory gets the given client ID,
    // the fixed flag true and CLIENT_ACKNOWLEDGE, whereas the public createConnectionFactory
    // passes false and a null client ID.
    return new DorbevelConnectionFactory (toAddress (host), 
                                          port, 
                                          user, 
                                          pass, 
                                          clientID,
                                          true,
                                          Session.CLIENT_ACKNOWLEDGE);
  }
                         
  /**
   * Never returns: prints the message between "***" markers if it is non-empty, then the usage
   * text, and exits with status 1.
   */
  private static void usage (String msg) {
    if (!isNull (msg)) System.out.println ("*** " + msg + " ***\n");
    System.out.println (USAGE);
    System.exit (1);
  }

  /**
   * Exits with status 1 like usage does, even though printing help is a requested command.
   */
  private static void help () {
    System.out.println (HELP);
    System.exit (1);
  }

  /**
   * Parsing with MessageSelector.getSelector throws on an invalid selector, and that failure is
   * caught and printed instead of the report. The second selector is parsed before anything is
   * printed, so a bad second selector hides the report for the first one too. "equal" compares the
   * two parsed selector objects, not the raw strings.
   */
  private static void sel (String sel1, String sel2) {
    try {
      MessageSelector s1 = MessageSelector.getSelector (sel1);
      MessageSelector s2 = (isNull (sel2)) ? null : MessageSelector.getSelector (sel2);
      System.out.println ("selector:       \"" + sel1 + "\" is valid.");
      System.out.println ("    canonical:  \"" + s1.getCanonicalString () + "\"");
      System.out.println ("    idempotent: " + s1.isIdempotent ());
      if (s2 != null) {
        System.out.println ("selector:       \"" + sel2 + "\" is valid.");
        System.out.println ("    canonical:  \"" + s2.getCanonicalString () + "\"");
        System.out.println ("    idempotent: " + s2.isIdempotent ());
        System.out.println ("    equal:      " + s1.equals (s2));
      }
      System.out.println ("");
    }
    catch (Throwable ex) {
      ex.printStackTrace ();
    }
  }

  /**
   * createConnection may fail before c is assigned; closeIt ignores null, so the finally block
   * needs no separate guard.
   */
  private static void knobs (DorbevelConnectionFactory cf) {
    DorbevelConnection c = null;
    try {
      c = (DorbevelConnection) cf.createConnection ();
      System.out.println (c.knobs ());
    }
    catch (Throwable ex) {
      ex.printStackTrace ();
    }
    finally {
      closeIt (c);
    }
  }

  /**
   * Works the same way as knobs but prints the connection's stats() output.
   */
  private static void stats (DorbevelConnectionFactory cf) {
    DorbevelConnection c = null;
    try {
      c = (DorbevelConnection) cf.createConnection ();
      System.out.println (c.stats ());
    }
    catch (Throwable ex) {
      ex.printStackTrace ();
    }
    finally {
      closeIt (c);
    }
  }

  /**
   * Serves two purposes: a non-empty topic name creates or replaces the durable subscription, and
   * a null or empty one unsubscribes the name. The subscriber is closed at once, because the
   * command only needs the subscription to be registered; under JMS, closing a durable subscriber
   * does not remove its subscription.
   */
  private static void subs (DorbevelConnectionFactory cf, 
                            String tN, 
                            boolean noXact, 
                            String name, 
                            String selector, 
                            boolean noLocal) {
    DorbevelConnection c = null;
    DorbevelSession s = null;
    try {
      c = (DorbevelConnection) cf.createConnection ();
      // Transacted unless -noXact is given, in which case the session auto-acknowledges.
      s = (noXact) ? (DorbevelSession) c.createSession (false, Session.AUTO_ACKNOWLEDGE)
        : (DorbevelSession) c.createSession (true, Session.SESSION_TRANSACTED);
      if (!isNull (tN)) {
        TopicSubscriber sub = (TopicSubscriber)
            s.createDurableSubscriber (s.createTopic (tN), name, selector, noLocal);
        closeIt (sub);
      }
      else {
        s.unsubscribe (name);
      }
    }
    catch (Throwable ex) {
      ex.printStackTrace ();
    }
    finally {
      // The session is closed before its connection, the reverse of the order they were created
      // in.
      closeIt (s);
      closeIt (c);
    }
  }

  /**
   * Entries that are not DorbevelDestination are skipped, as are destinations whose XML is null or
   * empty.
   */
  private static void dest (DorbevelConnectionFactory cf) {
    DorbevelConnection c = null;
    try {
      c = (DorbevelConnection) cf.createConnection ();
      List l = c.listDestinations ();
      for (int i = 0; i < l.size (); i++) {
        if (l.get (i) instanceof DorbevelDestination) {
          DorbevelDestination d = (DorbevelDestination) l.get (i);
          String xml = d.toXML ();
          if (!isNull (xml)) {
            System.out.println (d.toXML ());
          }
        }
      }
    }
    catch (Throwable ex) {
      ex.printStackTrace ();
    }
    finally {
      closeIt (c);
    }
  }

  /**
   * listDurables may return non-durable consumer records, so only entries whose isDurable() is
   * true are printed.
   */
  private static void durable (DorbevelConnectionFactory cf) {
    DorbevelConnection c = null;
    try {
      c = (DorbevelConnection) cf.createConnection ();
      List l = c.listDurables ();
      for (int i = 0; i < l.size (); i++) {
        ConsumerInfo cons = (ConsumerInfo) l.get (i);
        if (cons.isDurable ()) System.out.println (cons.toXML ());
      }
    }
    catch (Throwable ex) {
      ex.printStackTrace ();
    }
    finally {
      closeIt (c);
    }
  }

  /**
   * Shared engine for browse, drain, copy and move. A null d1N means there is no sink, and doDel
   * chooses a destructive consumer over a browser. maxMsgs <= 0 means no limit. Topics need a
   * durable subscription name that already exists under the connection's client ID.
   */
  private static void scan (DorbevelConnectionFactory cf, 
                            String d0N, 
                            String d1N, 
                            boolean noXact, 
                            String name, 
                            String selector, 
                            boolean doPrint, 
                            boolean doDel,
                            int maxMsgs) {
    DorbevelConnection c = null;
    DorbevelSession s = null;
    DorbevelMessageBrowser b = null;
    DorbevelMessageConsumer r = null;
    DorbevelMessageProducer p = null;

    boolean noLocal = false;

    try {
      c = (DorbevelConnection) cf.createConnection ();
      // look for destinations

      Map    dmap = getDestinations (c);
      // Lookup is by provider destination name. HashMap.get(null) returns null, so d1 stays null
      // for the single-destination commands.
      Destination d0   = (Destination) dmap.get (d0N);
      Destination d1   = (Destination) dmap.get (d1N);

      // usage exits, so none of the code below runs with a null source.
      if (d0 == null) usage ("unknown destination name `" + d0N + "'");
      if (!isNull (d1N) &&
          d1 == null) usage ("unknown destination name `" + d1N + "'");

      // must specify name if need to drain a topic
      
      if (d0 instanceof Topic) {
        // A topic can only be read through an existing durable subscription, so the name is
        // required and is matched on both client ID and subscription name.
        if (isNull (name)) usage ("invalid durable subscription, cannot be null/empty");
        boolean found = false;
        List    l     = c.listDurables ();
        for (int i = 0; i < l.size (); i++) {
          ConsumerInfo cons = (ConsumerInfo) l.get (i);
          if (cons.getClientID ().equals (c.getClientID ()) && 
              cons.getName ().equals (name)) {
            // When deleting, the subscriber is recreated with the stored selector and noLocal
            // flag, so createDurableSubscriber reopens the subscription in its original state
            // instead of replacing it. A browse keeps the command-line selector.
            if (doDel) {
              selector = cons.getSelector ().getSelectorString ();
              noLocal = cons.isNoLocal ();
            }
            found = true;
            break;
          }
        }
        if (!found) {
          usage ("unable to locate durable subscription `" + name + "' in clientID `" + c.getClientID () + "'");
        }
      }

      // In the transacted case, receives and sends stay pending until the single commit after the
      // loop.
      s = (noXact) ? (DorbevelSession) c.createSession (false, Session.AUTO_ACKNOWLEDGE)
        : (DorbevelSession) c.createSession (true, Session.SESSION_TRANSACTED);

      // no loops
      if (getName(d0).equals (getName (d1))) {
        // getName(null) is "", so a single-destination command passes this check unless the source
        // name is itself empty; copy or move from X to X stops here.
        usage ("loop detected, source=" + d0 + " sink=" + d1);
      }

      // make/check directionality
      if (!doDel) {
        // The browser is given the subscription name and selector.
        b = s.makeBrowser (d0, name, selector);
      }
      else { 
        // A topic reopens the durable subscription found above; a queue gets a plain consumer
        // created from the destination alone.
        r = (d0 instanceof Topic)
          ? (DorbevelMessageConsumer) s.createDurableSubscriber ((Topic) d0, name, selector, noLocal)
          : (DorbevelMessageConsumer) s.createConsumer (d0);
      }

      // A producer exists only for copy and move; drain and browse leave p null, so nothing is
      // sent.
      p = (d1 == null) ? null : (DorbevelMessageProducer) s.createProducer (d1);

      // start the browsing
      
      c.start ();

      // messages to which we should xfer
      // extreme measure: keep track of all messages
      // we have processed.

      int count            = 0;
      Message msg          = null;
      Enumeration e        = (b == null) ? null : b.getEnumeration ();
      Set seen             = new HashSet ();

      // Example: -count 3 makes the loop stop once count reaches 3, while -count 0 loops until no
      // message is returned.
      while ((maxMsgs <= 0) || count < maxMsgs) {
        // receiveNoWait returns null when no message is immediately available, and the browser
        // yields null once its enumeration is exhausted; either ends the loop below.
        msg = (doDel) ? (Message) r.receiveNoWait () 
          : ((e.hasMoreElements ()) ? (Message) e.nextElement () : null);

        if (msg == null) break;

        // Guards against processing the same message ID twice within one run; a skipped message is
        // not counted.
        if (seen.contains (msg.getJMSMessageID ())) {
          System.err.println ("*** skipping " + msg.getJMSMessageID () + ", already seen ***"); 
        }
        else {
          // Messages with a null or empty ID are never recorded, so they can never be skipped as
          // duplicates.
          if (!isNull (msg.getJMSMessageID ())) {
            seen.add (msg.getJMSMessageID ());
          }
          count++;
          if (doPrint) pp (msg);
          if (p != null) {
            // Under JMS, send assigns the message a new JMSMessageID, so the add below records the
            // copy's ID as well; if the copy turns up later in the scan it is skipped.
            p.send (msg);
            if (!isNull (msg.getJMSMessageID ())) {
              seen.add (msg.getJMSMessageID ());
            }
          }
        }
      }
      
      // One commit covers every receive and send of the run. If an exception skips it, the
      // transacted session is closed without committing, and JMS then rolls the work back.
      if (s.getTransacted ()) s.commit ();
      // Written to standard error so it stays apart from the message XML printed to standard
      // output.
      System.err.println (count + " messages processed");
    }
    catch (Throwable ex) {
      ex.printStackTrace ();
    }
    finally {
      // Resources are closed in reverse order of creation; closeIt tolerates the nulls left by a
      // branch that was not taken.
      closeIt (p);
      closeIt (r);
      closeIt (b);
      closeIt (s);
      closeIt (c);
    }
  }

  /**
   * Only DorbevelDestination entries are included, keyed by queue or topic name; a later entry
   * with the same name replaces the earlier one.
   */
  private static Map getDestinations (DorbevelConnection c)
    throws JMSException {
    Map ret  = new HashMap ();
    List  l  = c.listDestinations ();
    for (int i=0; i<l.size (); i++) {
      if (l.get (i) instanceof DorbevelDestination) {
        DorbevelDestination d = (DorbevelDestination) l.get (i);
        ret.put (getName (d), d);
      }
    }
    return ret;
  }

  private static void pp (Message msg) 
    throws JMSException {
    System.out.println (toXML (msg));
  }

  /**
   * A Dorbevel message is cloned before rendering; a message from another provider is converted
   * with a null session, which builds Dorbevel message types directly.
   */
  public static String toXML (Message msg)
    throws JMSException {
    DorbevelMessage nmsg = (msg instanceof DorbevelMessage) 
      ? ((DorbevelMessage) msg).cloneMessage ()
      : (DorbevelMessage) convert (null, msg);
    return nmsg.toXML ();
  }

  /**
   * Does nothing when the thread has no ThreadState; any failure is logged as an error, not
   * thrown, so callers always continue.
   */
  static void setState (String clientID, String connID, boolean doClone) {
    try {
      ThreadState curr = ThreadState.getCurrentState ();
      if (curr != null) {
        curr.setAttribute (CLIENT_ID, clientID);
        curr.setAttribute (CONNECTION_ID, connID);
        curr.setAttribute (DO_CLONE, new Boolean (doClone));
      }
    }
    catch (Throwable ex) {
      error ("setState", ex);
    }
  }

  /**
   * fold turns an unset attribute into "", so callers never see null.
   */
  static String getClientID () {
    return fold ((String) getState (CLIENT_ID));
  }

  static String getConnectionID () {
    return fold ((String) getState (CONNECTION_ID));
  }

  /**
   * A thread that never called setState gets true, so messages are cloned by default.
   */
  static boolean doClone () {
    Boolean b = (Boolean) getState (DO_CLONE);
    // default to cloning
    return (b == null) ? true : b.booleanValue ();
  }

  /**
   * Returns either a clone or the same instance, depending on the current thread's flag.
   */
  static DorbevelMessage checkClone (DorbevelMessage msg)
    throws JMSException {
    return (msg == null) ? null : (doClone ()) ? msg.cloneMessage () : msg;
  }

  /**
   * Returns null when there is no ThreadState, when the key is unset, or when the lookup throws
   * (which is logged).
   */
  private static Object getState (String key) {
    Object ret = null;
    try {
      ThreadState curr = ThreadState.getCurrentState ();
      if (curr != null) {
        ret = curr.getAttribute (key);
      }
    }
    catch (Throwable ex) {
      error ("getState(" + key + ")", ex);
    }
    return ret;
  }

  /**
   * Null yields "". Anything that is not a Queue is cast to Topic, so any other Destination type
   * throws ClassCastException here.
   */
  static String getName (Destination dest)
    throws JMSException {
    return (dest == null) ? "" 
      : (dest instanceof Queue) ? ((Queue) dest).getQueueName () : ((Topic) dest).getTopicName ();
  }

  /**
   * Null counts as a provider destination; cuteWrite tests for null separately, before calling
   * this.
   */
  static boolean isMy (Destination d) {
    return (d == null) || 
      (d instanceof DorbevelDestination) || 
      (d instanceof DorbevelTemporaryDestination);
  }

  static boolean isQ (Destination d) {
    return (d instanceof Queue);
  }

  static boolean isT (Destination d) {
    return (d instanceof Topic);
  }
  
  static boolean isTemp (Destination d) {
    return (d instanceof TemporaryQueue) || (d instanceof TemporaryTopic);
  }

  /**
   * Example: a TemporaryQueue gives "TemporaryQueue". Anything that is not a Queue, null included,
   * is labelled "Topic".
   */
  static String pp (Destination d) {
    return ((isTemp (d)) ? "Temporary" : "") + ((isQ (d)) ? "Queue" : "Topic");
  }

  /**
   * Queues give "queue" and every other value, null included, gives "topic".
   */
  static String domain (Destination d) {
    return (isQ (d)) ? "queue" : "topic";
  }

  /**
   * Format: a tag byte, then for DATA_DEST the name as UTF, an isQueue boolean and an isTemporary
   * boolean; temporary destinations add the connection ID as UTF and a domain byte. Destinations
   * from other providers are written as DATA_NULL and so read back as null.
   */
  static void cuteWrite (Destination d, DataOutput dout)
    throws IOException {
    if (d == null || !isMy (d)) {
      dout.writeByte (DATA_NULL);
    }
    else {
      dout.writeByte (DATA_DEST);
      if (d instanceof DorbevelDestination) {
        DorbevelDestination dd = (DorbevelDestination) d;
        dout.writeUTF (dd.getName ());
        dout.writeBoolean (isQ (d));
        dout.writeBoolean (false);
      }
      else {
        DorbevelTemporaryDestination td = (DorbevelTemporaryDestination) d;
        dout.writeUTF (td.getName ());
        dout.writeBoolean (isQ (d));
        dout.writeBoolean (true);
        dout.writeUTF (td.getConnectionID ());
        dout.writeByte (td.getDomain ());
      }
    }
  }

  /**
   * Reads exactly the fields cuteWrite wrote, in the same order. The domain byte is sign-extended
   * to int, and any tag other than DATA_NULL or DATA_DEST throws IOException.
   */
  static Destination cuteRead (DataInput dinp)
    throws IOException {
    Object o           = null;
    byte code          = dinp.readByte ();
    switch (code) {
      case DATA_NULL:
        o = null; break;
      case DATA_DEST:
        String name    = dinp.readUTF ();
        if (name == null) {
          o = null;
        }
        else {
          boolean isQ  = dinp.readBoolean ();
          boolean isTmp = dinp.readBoolean ();
          Destination d  = null;
          if (!isTmp) {
            o = (isQ) ? new DorbevelQueue (name) : new DorbevelTopic (name);
          }
          else {
            String connID = dinp.readUTF ();
            int domain    = (int) dinp.readByte ();
            o = (isQ) ? (Destination) new DorbevelTemporaryQueue (name, connID, domain)
              : (Destination) new DorbevelTemporaryTopic (name, connID, domain);
          }
        }
        break;
      default:
        throw new IOException (ErrorCodes.getMessage (2602, 
                                                      "cuteRead", 
                                                      code + "",
                                                      ""));
    }
    
    return (Destination) o;
  }

  /**
   * Write a (constrained scalar) object to the dataOutput.
   */

  static void packWrite (Object val, DataOutput out)
    throws IOException {
    
    // Each value is one tag byte from DATA_* followed by its payload. Example: Integer 5 gives the
    // tag 7 and then the four bytes 00 00 00 05. Strings use writeUTF, which fails with
    // UTFDataFormatException above 65535 encoded bytes.
    if (val == null) {
      out.writeByte (DATA_NULL);
    }
    else if (val instanceof Boolean) {
      out.writeByte (DATA_BOOLEAN);
      out.writeBoolean (((Boolean) val).booleanValue ());
    }
    else if (val instanceof Byte) {
      out.writeByte (DATA_BYTE);
      out.writeByte (((Byte) val).byteValue ());
    }
    else if (val instanceof byte[]) {
      // A byte array is written as an int length followed by the raw bytes, so packRead knows how
      // many to read back.
      out.writeByte (DATA_BYTES);
      out.writeInt (((byte[]) val).length);
      out.write ((byte[]) val);
    }
    else if (val instanceof Character) {
      out.writeByte (DATA_CHAR);
      out.writeChar (((Character) val).charValue ());
    }
    else if (val instanceof Double) {
      out.writeByte (DATA_DOUBLE);
      out.writeDouble (((Double) val).doubleValue ());
    }
    else if (val instanceof Float) {
      out.writeByte (DATA_FLOAT);
      out.writeFloat (((Float) val).floatValue ());
    }
    else if (val instanceof Integer) {
      out.writeByte (DATA_INT);
      out.writeInt (((Integer) val).intValue ());
    }
    else if (val instanceof Long) {
      out.writeByte (DATA_LONG);
      out.writeLong (((Long) val).longValue ());
    }
    else if (val instanceof Short) {
      out.writeByte (DATA_SHORT);
      out.writeShort (((Short) val).shortValue ());
    }
    else if (val instanceof String) {
      out.writeByte (DATA_STRING);
      out.writeUTF ((String) val);
    }
    else {
      // Any type not listed above, such as Date or Object, is rejected with an IOException.
      throw new IOException (ErrorCodes.getMessage (2602, 
                                                    "packWrite", 
                                                    val,
                                                    getType (val)));
    }
  }

  /**
   * Mirror of packWrite: the tag byte picks both the wrapper type and how many payload bytes to
   * read. A negative stored length makes the array allocation throw NegativeArraySizeException.
   */
  static Object packRead (DataInput inp)
    throws IOException {
    Object ret = null;
    byte code = inp.readByte ();
    switch (code) {
      case DATA_NULL:
        ret  = null; break;
      case DATA_BOOLEAN:
        ret = new Boolean (inp.readBoolean ()); break;
      case DATA_BYTE:
        ret = new Byte (inp.readByte ()); break;
      case DATA_BYTES:
        int size    = inp.readInt ();
        byte[] buf  = new byte[size];
        inp.readFully (buf);
        ret  = buf; break;
      case DATA_CHAR:
        ret = new Character (inp.readChar ()); break;
      case DATA_DOUBLE:
        ret = new Double (inp.readDouble ()); break;
      case DATA_FLOAT:
        ret = new Float (inp.readFloat ()); break;
      case DATA_INT:
        ret = new Integer (inp.readInt ()); break;
      case DATA_LONG:
        ret = new Long (inp.readLong ()); break;
      case DATA_SHORT:
        ret = new Short (inp.readShort ()); break;
      case DATA_STRING:
        ret = inp.readUTF (); break;
      default:
        throw new IOException (ErrorCodes.getMessage (2602, 
                                                      "packRead", 
                                                      code + "",
                                                      ""));
    }
    return ret;
  }

  /**
   * An interrupt is logged as a warning and the method returns early instead of throwing.
   */
  static void sleep (long ms) {
    try {
      Thread.sleep (ms);
    }
    catch (InterruptedException ex) {
      warn ("sleep", ex);
    }
  }

  /**
   * The caller must already hold o's monitor, otherwise Object.wait throws
   * IllegalMonitorStateException, which is not caught here. An interrupt is logged and swallowed.
   */
  static void wait (Object o, long ms) {
    try {
      o.wait (ms);
    }
    catch (InterruptedException ex) {
      warn ("wait", ex);
    }
  }

  /**
   * Produces Class.toString(), for example "class java.lang.String", or null for a null object.
   */
  static String getType (Object obj) {
    return (obj == null) ? null : obj.getClass ().toString ();
  }

  /**
   * Maps null to "" and returns other strings unchanged.
   */
  public static String fold (String v) {
    return (v == null) ? "" : v;
  }

  /**
   * Treats null and "" alike; a string of spaces is not considered null.
   */
  public static boolean isNull (String v) {
    return (v == null) || (v.equals (""));
  }

  /**
   * toInstantiationException always throws, and it also logs the failure as critical.
   */
  public static void noNull (Object func, String name, String v)
    throws InstantiationException {
    if (isNull (v)) {
      toInstantiationException (ErrorCodes.getMessage (2600, 
                                                       func, 
                                                       name));
    }
  }

  /**
   * Unlike noNull, an empty string passes; only null is rejected.
   */
  public static void checkNull (Object func, String name, Object v) {
    if (v == null) {
      throw new NullPointerException (ErrorCodes.getMessage (2600, 
                                                             func, 
                                                             name));
    }
  }

  /**
   * Reads a length-prefixed serialized object; a length of 0 (what write emits for null) or a
   * negative length returns null without reading any more bytes.
   */
  static Serializable read (DataInputStream dataInp) 
    throws IOException {
    Serializable ret = null;
    int len          = dataInp.readInt ();
    if (len > 0) {
      byte[] data = new byte [len];
      dataInp.readFully (data);
      ret = toSerializable (data);
    }
    return ret;
  }

  /**
   * Null is written as length 0, so read returns null for it.
   */
  static void write (Serializable val, DataOutputStream dataOut) 
    throws IOException {
    if (val == null) {
      dataOut.writeInt (0);
    }
    else {
      byte[] data = toBytes (val);
      dataOut.writeInt (data.length);
      dataOut.write (data);
    }
  }

  /**
   * Convert some other JMS Message to a Dorbevel JMS Message.
   *
   * The entire body is read and copied into the new message.
   */

  static Message convert (Session s, Message msg) 
    throws JMSException {
    // fast path for known messages
    if (msg == null || (msg instanceof DorbevelMessage)) return msg;
    // convert message bodys
    Message ret = null;
    // With no session the Dorbevel classes are built directly; with a session its factory methods
    // are used. The instanceof order decides the body type, and an untyped message becomes a plain
    // DorbevelMessage.
    if (msg instanceof BytesMessage) {
      ret = (s == null) ? (Message) new DorbevelBytesMessage () : s.createBytesMessage ();
    }
    else if (msg instanceof MapMessage) {
      ret = (s == null) ? (Message) new DorbevelMapMessage () : s.createMapMessage  ();
    }
    else if (msg instanceof ObjectMessage) {
      ret = (s == null) ? (Message) new DorbevelObjectMessage () : s.createObjectMessage ();
    }
    else if (msg instanceof StreamMessage) {
      ret = (s == null) ? (Message) new DorbevelStreamMessage () : s.createStreamMessage ();
    }
    else if (msg instanceof TextMessage) {
      ret = (s == null) ? (Message) new DorbevelTextMessage () : s.createTextMessage ();
    }
    else {
      ret = (s == null) ? (Message) new DorbevelMessage () : s.createMessage ();
    }
    // convert headers
    convertHeaders (ret, msg);
    // convert body
    if (msg instanceof BytesMessage) {
      // Headers and properties are already copied. Bytes and stream bodies go through helpers that
      // also restore the source's read position.
      convertBody ((BytesMessage) ret, (BytesMessage) msg);
    }
    else if (msg instanceof MapMessage) {
      // Every map entry is copied through getObject/setObject, so each value keeps its original
      // type.
      Enumeration e = ((MapMessage) msg).getMapNames ();
      while ((e != null) && e.hasMoreElements ()) {
        String k = (String) e.nextElement ();
        ((MapMessage) ret).setObject (k, ((MapMessage) msg).getObject (k));
      }
    }
    else if (msg instanceof ObjectMessage) {
      Serializable body = ((ObjectMessage) msg).getObject ();
      // A null body is left unset on the copy rather than being set to null.
      if (body != null) ((ObjectMessage) ret).setObject (body);
    }
    else if (msg instanceof StreamMessage) {
      convertBody ((StreamMessage) ret, (StreamMessage) msg);
    }
    else if (msg instanceof TextMessage) {
      String body = ((TextMessage) msg).getText ();
      if (body != null) ((TextMessage) ret).setText (body);
    }

    return ret;
  }

  /**
   * Counts the bytes still unread, copies the whole body after a reset, then puts the source back
   * where it was. Example: a 10000-byte body with 3000 already read gives fromEof 7000 and totLen
   * 10000, so 3000 bytes are skipped again. A write-only source throws
   * MessageNotReadableException; its body is then written back so it ends up writable again.
   */
  private static void convertBody (BytesMessage ret, BytesMessage msg)
    throws JMSException {
    int len = 0;
    byte[] buf      = new byte[4096];
    boolean inRead  = true;
    int fromEof     = 0;
    try {
      while ((len = msg.readBytes (buf)) > 0) fromEof += len;
    }
    catch (MessageNotReadableException ex) {
      // The source was in write mode; the reset below still lets the body be read for the copy.
      inRead  = false;
      fromEof = 0;
    }
    catch (Throwable ex) {
      warn (ErrorCodes.getMessage (2601, "Bytes", msg), ex);
      inRead  = false;
      fromEof = 0;
    }

    // clearBody puts the copy into write mode, and reset rewinds the source to its first byte.
    ret.clearBody ();
    msg.reset ();
    int totLen = 0;
    while ((len = msg.readBytes (buf)) > 0) {
      ret.writeBytes (buf, 0, len);
      totLen += len;
    }

    // fixup for messages that may or may not be read
    if (inRead) {
      msg.reset ();
      // Skips in chunks of up to 4096 bytes; a short read ends the loop early.
      int toSkip = totLen - fromEof;
      while (toSkip > 0) {
        len = msg.readBytes (buf, (toSkip < buf.length) ? toSkip : buf.length);
        if (len <= 0) break;
        toSkip -= len;
      }
    }
    else {
      // Rewinds the copy and rebuilds the source's body from it, which leaves the source in write
      // mode as it was found.
      ret.reset ();
      msg.clearBody ();
      while ((len = ret.readBytes (buf)) > 0) msg.writeBytes (buf, 0, len);
    }
    // The copy is returned rewound and ready to read from the start.
    ret.reset ();
  }

  /**
   * Same approach as the bytes version, but counts stream items instead of bytes, with
   * MessageEOFException marking the end. Example: 5 items with 2 already read gives fromEof 3 and
   * totLen 5, so 2 items are skipped after the reset.
   */
  private static void convertBody (StreamMessage ret, StreamMessage msg) 
    throws JMSException {

    boolean inRead  = true;
    int fromEof     = 0;
    try {
      while (true) {
        msg.readObject ();
        fromEof++;
      }
    }
    catch (MessageNotReadableException ex) {
      inRead  = false;
      fromEof = 0;
    }
    catch (MessageEOFException ex) {
      // Reaching the end of the stream is the expected way out of the counting loop.
      reallyDoNothing (ex);
    }
    catch (Throwable ex) {
      warn (ErrorCodes.getMessage (2601, "Stream", msg), ex);
      inRead  = false;
      fromEof = 0;
    }

    ret.clearBody ();
    msg.reset ();

    int totLen = 0;
    try {
      while (true) {
        ret.writeObject (msg.readObject ());
        totLen++;
      }
    }
    catch (MessageEOFException ex) {
      reallyDoNothing (ex);
    }

    // fixup for messages that may or may not be read
    if (inRead) {
      // Restores the position by re-reading totLen - fromEof items from the start.
      msg.reset ();
      int toSkip = totLen - fromEof;
      while (toSkip > 0) { 
        msg.readObject ();
        toSkip--;
      }
    }
    else {
      // Rebuilds a write-only source item by item from the copy, leaving it writable again.
      ret.reset ();
      msg.clearBody ();
      try {
        while (true) {
          msg.writeObject (ret.readObject ());
        }
      }
      catch (MessageEOFException ex) {
        reallyDoNothing (ex);
      }
    }
    // As in the bytes version, the copy is returned rewound for reading.
    ret.reset ();
  }

  /**
   * Every standard header is copied first. Destination and ReplyTo are guarded because they may
   * hold another provider's Destination, which the target may reject; failures of the other
   * setters propagate to the caller. Properties are copied last.
   */
  static void convertHeaders (Message ret, Message msg) 
    throws JMSException {
    ret.setJMSCorrelationID (msg.getJMSCorrelationID ());
    ret.setJMSDeliveryMode  (msg.getJMSDeliveryMode ());
    ret.setJMSExpiration    (msg.getJMSExpiration ());
    ret.setJMSMessageID     (msg.getJMSMessageID ());
    ret.setJMSPriority      (msg.getJMSPriority ());
    ret.setJMSRedelivered   (msg.getJMSRedelivered ());
    ret.setJMSTimestamp     (msg.getJMSTimestamp ());
    ret.setJMSType          (msg.getJMSType ());
    try {
      ret.setJMSDestination   (msg.getJMSDestination ());
    }
    catch (Throwable ex) {
      warn ("JMSDestination", ex);
    }
    try {
      ret.setJMSReplyTo       (msg.getJMSReplyTo ());
    }
    catch (Throwable ex) {
      warn ("JMSReplyTo", ex);
    }

    convertProperties (ret, msg);
  }

  private static void convertProperties (Message ret, Message msg)
    throws JMSException {
    // Names that DorbevelMessage.isJMSHeader reports as headers are skipped, because the header
    // setters above already copied them.
    Enumeration pe = msg.getPropertyNames ();
    while ((pe != null) && pe.hasMoreElements ()) {
      String k = (String) pe.nextElement ();
      // skip JMS properties
      if (!DorbevelMessage.isJMSHeader (k)) ret.setObjectProperty (k, msg.getObjectProperty (k));
    }
  }

  public static String toString (JMSException ex) {
    // Includes the linked exception's stack trace, unlike pp(Throwable).
    return pp (ex, true);
  }

  static String pp (Throwable ex) {
    return pp (ex, false);
  }

  static String pp (Throwable ex, boolean doLinked) {
    return pp (ex, doLinked, true);
  }

  /**
   * Writes either a full stack trace or a single toString line, then appends the linked
   * exception's stack trace if requested. If formatting throws, ex.toString() is returned instead.
   */
  static String pp (Throwable ex, boolean doLinked, boolean includeStackTrace) {
    String ret = "";
    try {
      StringWriter swr = new StringWriter ();
      PrintWriter  pwr = new PrintWriter (swr, true);
      if (includeStackTrace) {
        ex.printStackTrace (pwr);
      }
      else {
        pwr.println (ex.toString ());
      }
      if (doLinked && ex instanceof JMSException) {
        JMSException jex = (JMSException) ex;
        Exception    lex = jex.getLinkedException ();
        if (lex != null) lex.printStackTrace (pwr);
      }
      ret = swr.toString ();
      closeIt (pwr);
      closeIt (swr);
    }
    catch (Throwable nex) {
      ret = ex.toString ();
    }
    return ret;
  }

  private static Exception toException (Throwable ex) {
    // Errors and other non-Exception throwables are wrapped as an Exception whose message is their
    // formatted stack trace.
    return (ex instanceof Exception) ? (Exception) ex : new Exception (pp (ex));
  }

  /**
   * An existing JMSException is returned unchanged and msg is dropped. EOFException becomes
   * MessageEOFException, so readers see the JMS end-of-data signal; anything else becomes a
   * JMSException with the cause linked.
   */
  static JMSException makeJMSException (String msg, Throwable ex) {
    JMSException nex = null;
    if (ex instanceof JMSException) {
      nex = (JMSException) ex;
    }
    else if (ex instanceof EOFException) {
      nex = new MessageEOFException (msg);
      nex.setLinkedException (toException (ex));
    }
    else {
      nex = new JMSException (msg);
      nex.setLinkedException (toException (ex));
    }
    return nex;
  }

  /**
   * Every toJMSException overload that throws does so unconditionally; the void return exists only
   * for callers' signatures.
   */
  static void toJMSException (String msg) throws JMSException {
    throw new JMSException (msg);
  }

  static void toJMSException (String msg, Throwable ex) throws JMSException {
    throw makeJMSException (msg, ex);
  }

  /**
   * Returns without throwing when the list is null or empty. Each element is cast to JMSException,
   * so any other element type throws ClassCastException.
   */
  static void toJMSException (String msg, List exList) throws JMSException {
    if (exList != null && exList.size () != 0) {
      String ret = msg + " Exception[] = {\n";
      Iterator iter = exList.iterator ();
      while (iter.hasNext ()) {
        JMSException ex = (JMSException) iter.next ();
        ret += pp (ex) + "\n";
      }
      ret += "}";
      throw new JMSException (ret);
    }
  }

  static void toRuntimeException (String msg, Throwable ex) {
    // Runtime exceptions are rethrown as they are; checked ones are wrapped with msg and their
    // formatted stack trace.
    throw ((ex instanceof RuntimeException) ? (RuntimeException) ex 
           : new RuntimeException (msg + ": " + pp (ex)));
  }

  /**
   * Logs the new exception as critical when it is created, so every path through here logs once,
   * even if a caller later catches it.
   */
  static InstantiationException makeInstantiationException (String msg) {
    InstantiationException ex = new InstantiationException (msg);
    fatal (ex);
    return ex;
  }

  static void toInstantiationException (String msg) throws InstantiationException {
    throw makeInstantiationException (msg);
  }

  static void toInstantiationException (String msg, Throwable ex) throws InstantiationException {
    toInstantiationException (msg, ex, true);
  }

  static void toInstantiationException (String msg, Throwable ex, boolean includeStackTrace) throws InstantiationException {

    // An existing InstantiationException is rethrown unchanged and is not logged again.
    throw ((ex instanceof InstantiationException) 
           ? (InstantiationException) ex 
           : makeInstantiationException (msg + ": " + pp (ex, false, includeStackTrace)));
  }

  static void toInstantiationException (String msg, List exList) throws InstantiationException {
    toInstantiationException (msg, exList, true);
  }

  /**
   * Like the JMS list version, it throws only for a non-empty list, but it accepts any Throwable
   * and logs through makeInstantiationException.
   */
  static void toInstantiationException (String msg, List exList, boolean includeStackTrace) throws InstantiationException {
    if (exList != null && exList.size () != 0) {
      String ret = msg + " Exception[] = {\n";
      Iterator iter = exList.iterator ();
      while (iter.hasNext ()) {
        Throwable ex = (Throwable) iter.next ();
        ret += pp (ex, false, includeStackTrace) + "\n";
      }
      ret += "}";
      throw makeInstantiationException (ret);
    }
  }

  /**
   * Builds a fresh exception of the same class through its (String) constructor, with the
   * original's full stack trace as the message and no cause attached. A class without that
   * constructor makes this warn and return the original. stringClass is looked up once and then
   * reused.
   */
  private static Exception convert (Exception ex) {
    Exception ret = ex;
    try {
      Constructor ctor = 
          ex.getClass ().getConstructor 
              (new Class[] {(stringClass == null)
                            ? (stringClass = classForName ("java.lang.String")) : stringClass});
      ret = (Exception) ctor.newInstance (new Object[] {pp (ex)});
    }
    catch (Throwable nex) {
      warn ("convert(" + ex + ")", nex);
    }
    return ret;
  }

  /**
   * When the original is a JMSException, its linked exception is flattened the same way and
   * relinked. The cast is valid because convert returns either the same class or the original
   * object.
   */
  static Exception makeRemoteException (Exception ex) {
    Exception nex = convert (ex);
    if (ex instanceof JMSException) {
      JMSException jex = (JMSException) ex;
      Exception    lex = jex.getLinkedException ();
      if (lex != null) ((JMSException) nex).setLinkedException (convert (lex));
    }
    return nex;
  }

  /**
   * The XA error code is set on the exception before it is thrown, so the caller can inspect it.
   */
  static void toXAException (String msg, int code) throws XAException {
    XAException ex = new XAException (msg);
    ex.errorCode = code;
    throw ex;
  }

  static void toXAException (String msg, Throwable ex, int code) throws XAException {
    // An existing XAException is rethrown with its own error code; code applies only to the new
    // wrapper.
    if (ex instanceof XAException) throw (XAException) ex;
    XAException nex = new XAException (msg + ": " + pp (ex));
    nex.errorCode = code;
    throw nex;
  }

  /**
   * Null and Serializable objects pass. Anything else returns false, or throws RuntimeException
   * when doCheck is true.
   */
  static boolean check (boolean doCheck, String which, Object obj) {
    if (obj == null || (obj instanceof Serializable)) return true;
    if (!doCheck) return false;
    throw new RuntimeException (ErrorCodes.getMessage (2606, which, obj));
  }

  public static byte[] toBytes (byte magic, 
                                Serializable data) throws IOException {
    // The result is one byte longer than the serialized form: the magic byte at index 0, the
    // serialized data from index 1.
    byte[] buf = toBytes (data);
    byte[] ret = new byte[1+buf.length];
    ret[0] = magic;
    System.arraycopy (buf, 0, ret, 1, buf.length);
    return ret;
  }
  
  /**
   * Standard Java serialization into memory. For a DorbevelMessage, the serialized length is
   * stored through setSize after writeObject, so that size is not part of the bytes just produced.
   */
  public static byte[] toBytes (Serializable data) throws IOException {
    byte[] ret                     = null;
    ByteArrayOutputStream bout     = null;
    ObjectOutputStream    oout     = null;
    try {
      bout = new ByteArrayOutputStream ();
      oout = new ObjectOutputStream (bout);
      oout.writeObject (data);
      oout.flush ();
      ret = bout.toByteArray ();
      if (ret != null && data != null && data instanceof DorbevelMessage) {
        ((DorbevelMessage) data).setSize (ret.length);
      }
    }
    finally {
      closeIt (oout);
      closeIt (bout);
    }
    return ret;
  }

  public static Serializable toSerializable (byte[] data, int off, int len) throws IOException {
    Serializable ret             = null;
    ByteArrayInputStream binp    = null;
    ObjectInputStream    oinp    = null;
    try {
      // Classes resolve through the thread's context class loader, or else through the loader of
      // ByteArrayInputStream.
      ClassLoader ccl = Thread.currentThread ().getContextClassLoader ();
      binp = new ByteArrayInputStream (data, off, len);
      oinp = new ClassLoaderObjectInputStream (binp, 
                                               (ccl == null) ? binp.getClass().getClassLoader()
                                               : ccl);
      ret  = (Serializable) oinp.readObject ();
      // For a DorbevelMessage, the length of the whole array is recorded as its size, matching
      // what toBytes records on the sending side.
      if (data != null && ret != null && ret instanceof DorbevelMessage) {
        ((DorbevelMessage) ret).setSize (data.length);
      }
    }
    catch (ClassNotFoundException ex) {
      // Turned into an IOException subtype, so callers only need to handle IOException.
      throw new InvalidClassException (ex.toString ());
    }
    catch (SecurityException ex) {
      // A SecurityException is printed and swallowed, and null is returned.
      ex.printStackTrace ();
    }
    finally {
      closeIt (oinp);
      closeIt (binp);
    }
    return ret;
  }

  public static Serializable toSerializable (byte[] data) throws IOException {
    // Deserializes the whole array; a null array throws NullPointerException at data.length.
    return toSerializable (data, 0, data.length);
  }

  /**
   * Closes by the first matching type in the chain below; objects of any other type are silently
   * ignored. Null is a no-op, and close failures are logged as warnings instead of thrown.
   */
  static void closeIt (Object obj) {
    if (obj == null) return;
    try {
      if (obj instanceof InputStream) ((InputStream) obj).close ();
      else if (obj instanceof OutputStream) ((OutputStream) obj).close ();
      else if (obj instanceof Writer) ((Writer) obj).close ();
      else if (obj instanceof Connection) ((Connection) obj).close ();
      else if (obj instanceof Session) ((Session) obj).close ();
      else if (obj instanceof MessageProducer) ((MessageProducer) obj).close ();
      else if (obj instanceof MessageConsumer) ((MessageConsumer) obj).close ();
      else if (obj instanceof QueueBrowser) ((QueueBrowser) obj).close ();
    }
    catch (Throwable ex) {
      warn ("closeIt(" + obj + ")", ex);
    }
  }

  /**
   * A bad offset or length (IndexOutOfBounds, or a negative size) becomes a JMSException with the
   * cause linked.
   */
  static byte[] clone (byte[] buf, int off, int len) throws JMSException {
    byte[] ret = null;
    try {
      ret = new byte[len];
      System.arraycopy (buf, off, ret, 0, len);
    }
    catch (Throwable ex) {
      toJMSException ("clone("
                      + buf
                      + ","
                      + off
                      + ","
                      + len
                      + ")",
                      ex);
    }
    return ret;
  }

  /**
   * A null array gives a null result instead of an error.
   */
  static byte[] clone (byte[] data) throws JMSException {
    byte[] ret = null;
    try {
      if (data != null) {
        ret = new byte[data.length];
        System.arraycopy (data, 0, ret, 0, data.length);
      }
    }
    catch (Throwable ex) {
      toJMSException ("clone("
                      + data
                      + ")",
                      ex);
    }
    return ret;
  }

  /**
   * Always throws; the message carries both the value and its runtime class from getType.
   */
  static void badFormat (String func, Object v) throws MessageFormatException {
    throw new MessageFormatException (ErrorCodes.getMessage (2602, 
                                                             func, 
                                                             v,
                                                             getType (v)));
  }

  /**
   * Throws only when JMSServer.J2EE14 is set and the caller is inside a container; otherwise it
   * does nothing.
   */
  static void assertNotContainer (Object who, String method) throws JMSException {
    if (JMSServer.J2EE14 && JMSServer.inContainer ()) {
      toJMSException (ErrorCodes.getMessage (2603, who, method));
    }
  }

  // domains: 0 = queue, 1 = topic, 2 = unified
  static void assertDomain (Object o, int want, int have) throws IllegalStateException {
    // A unified session (have == 2) accepts any wanted domain. Example: want 0 with have 1 throws,
    // with the text "queue" and "topic".
    if (have   != 2 
        && want != have) {
      throw new IllegalStateException (ErrorCodes.getMessage (2604, 
                                                              o,
                                                              pp (want), 
                                                              pp (have)));
    }
  }

  /**
   * Any value other than 0 or 1, including -1, prints as "unified".
   */
  static String pp (int domain) {
    return (domain == 0) 
        ? "queue" 
        : ((domain == 1) 
           ? "topic" 
           : "unified");
  }

  /**
   * Example: (true, 1) gives "XATopic"; a unified domain adds nothing, so (true, 2) gives just
   * "XA".
   */
  static String pp (boolean isXA, int domain) {
    return ((isXA) ? "XA" : "") 
        + ((domain == 0) 
           ? "Queue" 
           : ((domain == 1) ? "Topic" : ""));
  }

  /**
   * Case-insensitive; null is not valid.
   */
  static boolean isValid (String domain) {
    return "queue".equalsIgnoreCase (domain) 
        || "topic".equalsIgnoreCase (domain) 
        || "unified".equalsIgnoreCase (domain);
  }

  /**
   * Inverse of pp(int) for the three names, case-insensitively; any other string gives -1.
   */
  static int toDomain (String domain) {
    return "queue".equalsIgnoreCase (domain) 
        ? 0 
        : "topic".equalsIgnoreCase (domain)
        ? 1
        : "unified".equalsIgnoreCase (domain) 
        ? 2
        : -1;
  }

  /**
   * A transacted session always shows as SESSION_TRANSACTED, whatever ackMode holds. An unknown
   * mode shows its number.
   */
  static String ppAckMode (boolean isXact, int ackMode) {
    return (isXact)
      ? "SESSION_TRANSACTED"
      : (ackMode == Session.AUTO_ACKNOWLEDGE)
      ? "AUTO_ACKNOWLEDGE"
      : (ackMode == Session.DUPS_OK_ACKNOWLEDGE)
      ? "DUPS_OK_ACKNOWLEDGE"
      : (ackMode == Session.CLIENT_ACKNOWLEDGE)
      ? "CLIENT_ACKNOWLEDGE"
      : "<acknowledgeMode=" + ackMode + ">";
  }

  static String ppDelMode (int delMode) {
    // Message.DEFAULT_DELIVERY_MODE is PERSISTENT in JMS, so every other value shows as
    // NON_PERSISTENT.
    return (delMode == Message.DEFAULT_DELIVERY_MODE)
      ? "PERSISTENT"
      : "NON_PERSISTENT";
  }
    
  /**
   * Advances the iterator. Its elements must be WeakReferences to JMSObject, and the result is
   * null once the referent has been collected.
   */
  static JMSObject get (Iterator iter) {
    return (JMSObject) ((WeakReference) iter.next ()).get ();
  }
  
  /**
   * Drops entries whose object was collected or is closed. It locks the set itself, so any other
   * code iterating the set must lock it too.
   */
  static void sync (Set s) {
    if (s == null) return;
    synchronized (s) {
      for (Iterator iter = s.iterator (); iter.hasNext (); ) {
        JMSObject c = get (iter);
        if (c == null || c.isClosed ()) iter.remove ();
      }
    }
  }

  /**
   * Falls back to def when the attribute is missing or empty, or when the lookup throws (which is
   * logged).
   */
  public static String get (Node n, String attr, String def) {
    String ret = def;
    try {
      ret = XMLUtils.getNodeAttribute (n, attr);
      if (isNull (ret)) ret = def;
    }
    catch (Throwable ex) {
      warn ("get", ex);
    }
    return ret;
  }

  public static void encode (PrintWriter out, String indent, 
                             String attr, String v) throws IOException {
    // A null value writes nothing; any other value is written as an indented attr="..." line,
    // escaped through XMLUtils.encode.
    if (v != null) {
      out.println (indent + "    " + attr + "=\"" + XMLUtils.encode (v) + "\"");
    }
  }

  /**
   * Copies all remaining elements into a list and sorts it with s_cmp, so the input iterator is
   * exhausted afterwards.
   */
  static Iterator sortXMLs (Iterator iter) {
    List l = new ArrayList ();
    while (iter.hasNext ()) {
      l.add (iter.next ());
    }
    Collections.sort (l, s_cmp);
    return l.iterator ();
  }

  /**
   * Reads the "port.jms" knob. Under JMSServer.IN_OPMN an empty setting becomes -1, which
   * checkPort accepts there; a knob failure is thrown as InstantiationException.
   */
  public static int getPort (int def) throws InstantiationException {
    String prop = null;
    try {
      prop = Knobs.getProperty ("port.jms");
      if (isNull (prop) && JMSServer.IN_OPMN) {
        prop = "-1";
      }
    }
    catch (Throwable ex) {
      toInstantiationException ("getProperty(port.jms)", ex);
    }
    return checkPort (prop, def);
  }

  /**
   * An empty prop leaves def in place, but def is then validated like any parsed value. Example:
   * "0" is rejected; "-1" passes only when IN_OPMN is true; "abc" fails to parse and is thrown.
   */
  public static int checkPort (String prop, int def) throws InstantiationException {
    int port = def;
    try {
      if (!isNull (prop)) {
        port = Integer.parseInt (prop);
      }
    }
    catch (Throwable ex) {
      toInstantiationException (ErrorCodes.getMessage (2605, prop), ex);
    }
    if (port <= 0 && (!JMSServer.IN_OPMN || port != -1)) {
      toInstantiationException (ErrorCodes.getMessage (2605, new Integer (port)));
    }
    return port;
  }

  static void gc () {
    // Calls System.gc() only when the oc4j.jms.doGc knob was true when the class loaded.
    if (DO_GC) System.gc ();
  }

  static boolean useLockFiles () {
    return s_useLockFiles;
  }

  // find a prefix that is globally unique
  private static String getHostTimePrefix () {
    String host = "localhost";
    String uid  = new UID ().toString ();
    try {
      host = InetAddress.getLocalHost ().getHostName ();
    }
    catch (Throwable ex) {
      warn ("getHostTimePrefix", ex);
    }
    return host + "." + uid;
  }

  /**
   * Computed once when the class loads; s_cnt is read and incremented only while s_pfx is locked.
   */
  private static final String s_pfx = getHostTimePrefix ();
  private static long   s_cnt = 0;

  private static String fastID () {
    String ret = null;
    synchronized (s_pfx) {
      // Example: the first two calls return the prefix followed by ".1" and ".2".
      ret = s_pfx + "." + (++s_cnt);
    }
    return ret;
  }

  static String newID () {
    // The counter form is used unless the oc4j.jms.useUUID knob is true.
    return (s_fastID) ? fastID () : new UUID ().toString ();
  }

  static String newID (String pfx) {
    // The result is a fixed provider string, then pfx, then newID(), joined by dots.
    return "Oc4jJMS." + pfx + "." + newID ();
  }

  /**
   * Called where an exception is swallowed on purpose, such as the expected end of a stream.
   */
  static void reallyDoNothing (Throwable ex) {
  }

  static String getAbsolutePath (String rFile, URL url) throws InstantiationException {
    // Null or empty paths, absolute paths and a null url come back unchanged. A relative path is
    // resolved against url, and the file part of the resulting URL is returned.
    if (!isNull (rFile) && url != null) {
      File file = new File (rFile);
      if (file.isAbsolute ()) return rFile;
      String absfile = rFile;
      try {
        absfile = ConfigUtils.getURL (url, rFile).getFile ();
      }
      catch (IOException ex) {
        toInstantiationException ("getURL(" + url + "," + rFile + ")", ex);
      }
      return absfile;
    }
    return rFile;
  }

  static InetAddress toAddress (String host) throws InstantiationException {
    InetAddress addr = null;
    try {
      // An empty host or the ALL_HOST marker becomes the wildcard address 0.0.0.0. An unresolvable
      // name is thrown as InstantiationException, so the method never returns null.
      if (isNull (host) || host.equals (JMSUtils.ALL_HOST)) host = JMSUtils.ZERO_HOST;
      addr = InetAddress.getByName (host);
    }
    catch (UnknownHostException ex) {
      toInstantiationException ("toAddress(" + host + ")", ex);
    }
    return addr;
  }

  static InetAddress normalize (InetAddress addr) {
    try {
      // Null, loopback and wildcard addresses are replaced by the local host's address; if that
      // lookup fails, the input is returned as it was.
      if (addr == null 
          || addr.getHostAddress ().equalsIgnoreCase (LOOPBACK_HOST)
          || addr.getHostAddress ().equalsIgnoreCase (ZERO_HOST)) {
        addr = InetAddress.getLocalHost ();
      }
    }
    catch (UnknownHostException ex) {
      warn ("normalize(" + addr + ")",ex);
    }
    return addr;
  }

  static String toHost (InetAddress addr) {
    // Null and the wildcard address map back to ALL_HOST; any other address yields its host name.
    return (addr == null || addr.getHostAddress ().equals (ZERO_HOST)) ? ALL_HOST : addr.getHostName ();
  }

  static String normalize (String host) {
    String ret = ALL_HOST;
    try {
      ret = toHost (toAddress (host));
    }
    catch (Throwable ex) {
      warn ("normalize(" + host + ")", ex);
    }
    return ret;
  }

  static void addDaemon () {
    // Records the calling thread; isDaemon reports whether the current thread has registered.
    // Entries are strong references, so a thread must call removeDaemon itself.
    synchronized (s_daemons) {
      s_daemons.add (Thread.currentThread ());
    }
  }

  static void removeDaemon () {
    synchronized (s_daemons) {
      s_daemons.remove (Thread.currentThread ());
    }
  }

  static boolean isDaemon () {
    boolean ret = false;
    synchronized (s_daemons) {
      ret = s_daemons.contains (Thread.currentThread ());
    }
    return ret;
  }

  // spi for ConnectionFactorys

  public static ConnectionFactory createConnectionFactory (InetAddress addr, 
                                                           int port, 
                                                           String user, 
                                                           String pass) {
    // No client ID is given, and the flag is false where the command-line tool's makeCf passes
    // true.
    return new DorbevelConnectionFactory (addr, 
                                          port, 
                                          user, 
                                          pass, 
                                          null,
                                          false,
                                          Session.CLIENT_ACKNOWLEDGE);
  }

  public static XAConnectionFactory createXAConnectionFactory (InetAddress addr, 
                                                               int port, 
                                                               String user, 
                                                               String pass) {
    // The XA factories take only the address, credentials and a null client ID, with no flag or
    // acknowledge mode.
    return new DorbevelXAConnectionFactory (addr, 
                                            port, 
                                            user, 
                                            pass, 
                                            null);
  }

  public static QueueConnectionFactory createQueueConnectionFactory (InetAddress addr, 
                                                                     int port, 
                                                                     String user, 
                                                                     String pass) {
    return new DorbevelQueueConnectionFactory (addr, 
                                               port, 
                                               user, 
                                               pass, 
                                               null,
                                               false);
  }

  public static XAQueueConnectionFactory createXAQueueConnectionFactory (InetAddress addr, 
                                                                         int port, 
                                                                         String user, 
                                                                         String pass) {
    return new DorbevelXAQueueConnectionFactory (addr, 
                                                 port, 
                                                 user, 
                                                 pass, 
                                                 null);
  }

  public static TopicConnectionFactory createTopicConnectionFactory (InetAddress addr, 
                                                                     int port, 
                                                                     String user, 
                                                                     String pass) {
    return new DorbevelTopicConnectionFactory (addr, 
                                               port, 
                                               user, 
                                               pass, 
                                               null,
                                               false);
  }

  public static XATopicConnectionFactory createXATopicConnectionFactory (InetAddress addr, 
                                                                         int port, 
                                                                         String user, 
                                                                         String pass) {
    return new DorbevelXATopicConnectionFactory (addr, 
                                                 port, 
                                                 user, 
                                                 pass, 
                                                 null);
  }

  // spi for dests

  public static Queue createQueue (String name) {
    // Builds a provider destination object from the name alone, without contacting any server.
    return new DorbevelQueue (name);
  }

  public static Topic createTopic (String name) {
    return new DorbevelTopic (name);
  }

  // xface stubs

  static void notSupported (Object t, Object map, String func, Object arg) {
    // Always throws UnsupportedOperationException, with the target, map, method name and argument
    // in its message.
    throw new UnsupportedOperationException (ErrorCodes.getMessage (2607, 
                                                                    t, 
                                                                    map, 
                                                                    func, 
                                                                    arg));
  }

  // logging

  static void enter (String msg) { trace ("enter: " + msg); }
  /**
   * enter and exit prefix the message and log it at trace level.
   */
  static void exit  (String msg) { trace ("exit:  " + msg); }

  static void trace (String msg){ 
    // Levels passed on to JMSServer.log: trace 1, warn 2, error 3, fatal 4.
    trace (msg, null);
  }

  static void trace (String msg, Throwable ex){ 
    log (msg, ex, 1, "NORMAL");
  }

  static void warn (String msg){ 
    warn (msg, null);
  }

  static void warn (String msg, Throwable ex){ 
    log (msg, ex, 2, "WARNING");
  }

  static void error (String msg) { 
    error (msg, null);
  }

  static void error (String msg, Throwable ex) { 
    log (msg, ex, 3, "ERROR");
  }

  static void fatal (String msg) { 
    fatal (msg, null);
  }

  static void fatal (Throwable ex) { 
    fatal (null, ex);
  }

  static void fatal (String msg, Throwable ex) { 
    log (msg, ex, 4, "CRITICAL");
  }

  private static void log (String msg, Throwable ex, int type, String pp) { 
    // A null message is folded to "" before being passed to JMSServer.log.
    JMSServer.log (fold (msg), ex, type, pp);
  }

  static Class classForName (String className) {
    try {
        return Class.forName (className);
    }
    catch (ClassNotFoundException e) {
        // Turns the checked ClassNotFoundException into an unchecked error, so callers need no
        // catch.
        throw new NoClassDefFoundError (e.getMessage ());
    }
  }

  // globals 

  private final static String USAGE =
     "Usage: JMSUtils <generic-options> <command> <command-options> <arguments>\n"
    +"       JMSUtils help\n";

  /**
   * Full help text printed by the help command.
   */
  private final static String HELP =
     "Usage: JMSUtils <generic-options> <command> <command-options> <arguments>\n\n\n"
    +"This command is meant to be used as a standalone Java application,\n"
    +"invoked from a shell commandline.  It is not meant to be used within\n"
    +"Web or EJB containers.  All of the operations of this command require\n"
    +"OC4J JMS administered objects (i.e. connection factories and\n"
    +"destinations); attempts to use this as a generic JMS tool with\n"
    +"arbitrary JMS providers will result in errors.\n"
    +"\n"
    +"OC4J JMS administered objects are created directly, and not through\n"
    +"JNDI.  OC4J JMS connection factories are specified via the generic\n"
    +"options, and the OC4J JMS destinations are specified via\n"
    +"provider-specific destination names (which are not necessarily the same\n"
    +"as JNDI locations that these names are mapped to).\n"
    +"\n"
    +"JMSUtils will work only in an environment with full network\n"
    +"connectivity between the client and the OC4J JMS server.  It will not\n"
    +"work across firewalls.\n"
    +"\n"
    +"\n"
    +"Generic Options:\n"
    +"\n"
    +"    Generic options are used to identify an OC4J JMS server and\n"
    +"    create an appropriate connection factory.  It is required for\n"
    +"    all commands except for `help' and `check'.\n"
    +"\n"
    +"\n"
    +"    -host <hostname>\n"
    +"    -port <port>\n"
    +"        The host/port identifying the OC4J JMS server to\n"
    +"        connect to.\n"
    +"\n"
    +"        The default hostname is an empty string that is\n"
    +"        internally converted to the hostname of the machine\n"
    +"        where this command is being run.  The default port is\n"
    +"        \"9127\".\n"
    +"\n"
    +"\n"
    +"    -username <value>\n"
    +"    -password <value>\n"
    +"        The username/password for creating JMS connections.\n"
    +"\n"
    +"        If either of these options is not specified or is an\n"
    +"        empty string, the default user identity and password\n"
    +"        (as configured in the OC4J server) will be used.\n"
    +"\n"
    +"\n"
    +"    -clientID <id>\n"
    +"        Use the specified <id> as the clientID for all\n"
    +"        JMS connections.\n"
    +"\n"
    +"        If a clientID is not specified, a default value of an\n"
    +"        empty string is used. A clientID is required to\n"
    +"        identify durable subscriptions on topics.\n"
    +"\n"
    +"\n"
    +"Commands Options:\n"
    +"\n"
    +"    -selector <selector>\n"
    +"        Create queue receivers and durable subscribers with the\n"
    +"        specified message <selector>.\n"
    +"\n"
    +"        If this option is not specified, a default value of\n"
    +"        `null' will be used (with the attendent semantics as\n"
    +"        specified by JMS).\n"
    +"\n"
    +"\n"
    +"    -noLocal (true|false)\n"
    +"        Use the specified setting for the noLocal flag while\n"
    +"        creating a durable subscriber.\n"
    +"\n"
    +"        The default value of this option is `false', and any\n"
    +"        settings provided is ignored for all commands except\n"
    +"        `subscribe'.\n"
    +"\n"
    +"\n"
    +"    -name <name>\n"
    +"        Use the specified <name> when operating on durable\n"
    +"        subscriptions (`subscribe' and `unsubscribe'), and as\n"
    +"        the <name> of an existing durable subscription for\n"
    +"        commands that operate on topics.\n"
    +"\n"
    +"        This option is mandatory for commands that read topics,\n"
    +"        and is ignored for commands that operate on queues.\n"
    +"\n"
    +"        When a <name> is specified while creating message\n"
    +"        consumers/browsers on a topic, any settings specified\n"
    +"        for `-selector' and `-noLocal' are ignored, and the\n"
    +"        durable subscriber is recreated in its original state.\n"
    +"\n"
    +"\n"
    +"    -silent\n"
    +"        Do not pretty-print messages while processing them.  A\n"
    +"        count of the total number of messages processed will\n"
    +"        always be printed to standard error.\n"
    +"\n"
    +"\n"
    +"    -count <count>\n"
    +"        Do not process more than <count> messages during the\n"
    +"        current operation.  By default or if <count> <= 0, all\n"
    +"        available/selected messages are processed.\n"
    +"\n"
    +"\n"
    +"Commands:\n"
    +"\n"
    +"\n"
    +"    help\n"
    +"        Print this help message.\n"
    +"\n"
    +"\n"
    +"    check [<other-selector>]\n"
    +"        Check the validity of the provided `-selector'.\n"
    +"        Optionally also check if the specified <other-selector>\n"
    +"        _is equal to_ the `-selector' according to OC4J JMS.\n"
    +"\n"
    +"\n"
    +"    knobs\n"
    +"        Print all available control knobs (and the current\n"
    +"        settings of these knobs) in this OC4J JMS server.\n"
    +"\n"
    +"    stats\n"
    +"        Print all available DMS statistics in this OC4J JMS\n"
    +"        server.  This will print non-JMS statistics as well.\n"
    +"\n"
    +"\n"
    +"    destinations\n"
    +"        List all of the known permanent destinations in this\n"
    +"        OC4J JMS server.  The output is in the same format used\n"
    +"        for declaring OC4J JMS destinations in\n"
    +"        `$J2EE_HOME/config/jms.xml'.\n"
    +"\n"
    +"\n"
    +"    durables\n"
    +"        List all known durable subscriptions in this OC4J JMS\n"
    +"        server.\n"
    +"\n"
    +"\n"
    +"    subscribe <topic>\n"
    +"        Create a durable subscription on the provider-specific\n"
    +"        <topic> name with the specified `-name', `-selector',\n"
    +"        `-noLocal', in the specified `-clientID'.\n"
    +"\n"
    +"        If the subscription already exists and is active, an\n"
    +"        exception will be thrown and no changes made.  If the\n"
    +"        subscription already exists, but is inactive, this\n"
    +"        command will _replace_ the original subscription with a\n"
    +"        new one.  Use with care.\n"
    +"\n"
    +"\n"
    +"    unsubscribe\n"
    +"        Unsubscribe the specified durable subscription with the\n"
    +"        specified `-name' in the specified `-clientID'.  If the\n"
    +"        subscription does not exist or is currently active, an\n"
    +"        exception will be thrown.\n"
    +"\n"
    +"\n"
    +"    browse <destination>\n"
    +"        Browse the provider-specific <destination> name of all\n"
    +"        selected messages (always pretty-printing them to\n"
    +"        standard output).\n"
    +"\n"
    +"\n"
    +"    drain <destination>\n"
    +"        Drain the provider-specific <destination> name of all\n"
    +"        selected messages (optionally pretty-printing them to\n"
    +"        standard output).\n"
    +"\n"
    +"\n"
    +"    copy <from-destination> <to-destination>\n"
    +"        Copy all selected messages from the <from-destination>\n"
    +"        to the <to-destination> (optionally pretty-printing\n"
    +"        them on standard output).\n"
    +"\n"
    +"\n"
    +"    move <from-destination> <to-destination>\n"
    +"        Move all selected messages from the <from-destination>\n"
    +"        to the <to-destination> (optionally pretty-printing\n"
    +"        them on standard output).\n"
    +"\n"
    +"\n";

  /**
   * Attribute keys that setState and getState use on ThreadState.
   */
  final static String CLIENT_ID     = "Oc4jJMS.clientID";
  final static String CONNECTION_ID = "Oc4jJMS.connectionID";
  final static String DO_CLONE      = "Oc4jJMS.doClone";

  /**
   * Tag bytes shared by packWrite/packRead and cuteWrite/cuteRead. Changing any of them breaks
   * data already written in the old format.
   */
  final static byte DATA_NULL       = 0;
  final static byte DATA_BOOLEAN    = 1;
  final static byte DATA_BYTE       = 2;
  final static byte DATA_BYTES      = 3;
  final static byte DATA_CHAR       = 4;
  final static byte DATA_DOUBLE     = 5;
  final static byte DATA_FLOAT      = 6;
  final static byte DATA_INT        = 7;
  final static byte DATA_LONG       = 8;
  final static byte DATA_SHORT      = 9;
  final static byte DATA_STRING     = 10;
  /**
   * Used only by the destination encoding; DATA_NULL serves both encodings.
   */
  final static byte DATA_DEST       = 11;

  /**
   * Shared comparator that sortXMLs uses.
   */
  private static final ToStringCmp s_cmp = new ToStringCmp ();

  /**
   * Knobs are read once when the class loads, so changing them later has no effect.
   */
  private static final boolean DO_GC               = ((Boolean) Knobs.getKnob ("oc4j.jms.doGc")).booleanValue ();
  private static final boolean s_useLockFiles      = 
      ((Boolean) Knobs.getKnob ("oc4j.jms.usePersistenceLockFiles")).booleanValue ();
  /**
   * Inverted: true selects the counter-based fastID, false selects UUIDs.
   */
  private static final boolean s_fastID            = !((Boolean) Knobs.getKnob ("oc4j.jms.useUUID")).booleanValue ();

  /**
   * Marker meaning all interfaces; toAddress and toHost map it to and from 0.0.0.0.
   */
  public final static String ALL_HOST              = "[ALL]";
  public final static String LOOPBACK_HOST         = "127.0.0.1";
  public final static String ZERO_HOST             = "0.0.0.0";

  /**
   * Guarded by its own monitor in addDaemon, removeDaemon and isDaemon.
   */
  private static final Set s_daemons = new HashSet ();

  /**
   * Filled in on first use by convert(Exception) and reused afterwards.
   */
  static Class stringClass;  

}
