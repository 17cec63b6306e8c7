/*
 * Maps numeric JMS error codes to message templates and formats them into text. The static block
 * fills the map once when the class loads; after that getMessage only reads it. getMessage turns
 * every argument into a string before formatting and puts the code in front, so every result
 * begins with "JMS-" followed by the number.
 */
package com.dorbevel.server.jms;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Texts of the JMS error codes; {n} stands for the n-th argument.
 */
final class ErrorCodes {
    /**
     * Keyed by the boxed Integer code; a second m call with the same code would replace the
     * earlier text.
     */
    private static final Map s_msgs = new HashMap();

    private static void m(int code, String text) {
        s_msgs.put(new Integer(code), text);
    }

    static {
        m(1200, "unable to connect to the JMS server at {0}:{1} as user \"{2}\"");
        m(1201, "{0}: a durable subscription needs a non-null, non-empty name");
        m(1202, "{0}: cannot set the client ID to \"{1}\" after the connection was used");
        m(1203, "{0}: cannot set the client ID to \"{1}\", it was preset to \"{2}\"");
        m(1204, "{0}: \"{1}\" may not be called from a message listener or other provider thread");
        m(1205, "{0}: only one session per connection is allowed in a J2EE container, {1} is open");
        m(1206, "{0}: connection registered twice");
        m(1207, "{0}: maxMessages must be positive, not {1}");
        m(1400, "invalid destination {0} of type {1}, not created by this provider");
        m(1401, "{0}: cannot merge with a destination named \"{1}\"");
        m(1402, "{0}: conflicting persistence files \"{1}\" and \"{2}\"");
        m(1602, "{0} is closed");
        m(1900, "{0}: a destination name may not be null or empty");
        m(1901, "{0}: {1} preloaded messages still wait for the session listener");
        m(1902, "{0}: {1} without a recovery scan started by TMSTARTRSCAN");
        m(1903, "{0}: {1} has invalid flags");
        m(1904, "{0}: {1} has an invalid timeout");
        m(1905, "{0}: {1} while the branch {2} is current");
        m(1906, "{0}: {1} for a known branch without TMJOIN or TMRESUME");
        m(1907, "{0}: not allowed while {1} message listeners are set");
        m(1908, "{0}: {1} message listeners are already set and {2} is started");
        m(1909, "invalid acknowledge mode {0}");
        m(1910, "{0}: {1} needs a transacted session");
        m(1911, "{0}: {1} is not allowed on an XA session");
        m(1912, "{0}: {1} is not allowed inside the global transaction {2}");
        m(1913, "{0}: {1} is not allowed on a transacted session");
        m(1914, "{0}: listener {1} failed {3} times on {2}, the message goes to the exception queue");
        m(1915, "{0}: cannot enlist in {1} while the local transaction {2} has pending work");
        m(2200, "{0}: attach from thread {1}, which does not hold a lock on it");
        m(2201, "{0}: {1} is only allowed on a connection");
        m(2202, "{0}: {1} unlock from thread {2}, which holds no lock");
        m(2203, "{0}: {1} lock count of thread {2} is negative ({3})");
        m(2400, "no destination named \"{0}\"");
        m(2401, "no consumer {0}");
        m(2402, "the durable subscription \"{1}\" of client \"{0}\" is in use");
        m(2403, "no durable subscription \"{1}\" of client \"{0}\"");
        m(2404, "the client ID \"{0}\" is in use by another connection");
        m(2405, "cannot unsubscribe \"{0}\", the temporary destination {1} has consumers or does not belong to this connection");
        m(2500, "{0}: not listening on any socket");
        m(2501, "{0}: no user for an anonymous login (user \"{1}\")");
        m(2502, "{0}: unknown user \"{1}\"");
        m(2503, "{0}: invalid password for user \"{1}\"");
        m(2504, "{0}: user {1} may not perform \"{2}\"");
        m(2505, "invalid server {0}, expected {1}");
        m(2506, "{0}: destination {1} is configured twice");
        m(2507, "{0}: persistence file \"{1}\" is already used by {2}");
        m(2508, "{0}: {1} destinations name a persistence file but persistence is turned off");
        m(2509, "{0}: \"{1}\" is bound to {2}, cannot bind {3}");
        m(2512, "port {0} is in use");
        m(2600, "{0}: {1} may not be null or empty");
        m(2601, "unable to read the body of the {0} message {1}");
        m(2602, "{0}: invalid value \"{1}\" of type {2}");
        m(2603, "{0}: \"{1}\" is not allowed in a J2EE container");
        m(2604, "{0}: a {1} operation is not allowed in the {2} domain");
        m(2605, "invalid JMS port \"{0}\"");
        m(2606, "{0}: {1} is not serializable");
        m(2607, "{0}: {1}.{2}({3}) is not supported");
    }

    private ErrorCodes() {
    }

    /**
     * Example: getMessage(1207, "session 3", 0) gives "JMS-1207: session 3: maxMessages must be
     * positive, not 0". A code with no text still yields a message that lists the arguments, so
     * getMessage(1, "a", null) gives "JMS-1: [a, null]".
     */
    static String getMessage(int code, Object... args) {
        String text = (String) s_msgs.get(new Integer(code));
        Object[] strs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // String.valueOf turns null into "null" and keeps MessageFormat from applying locale
            // number formatting, so port 8080 in code 2512 prints as 8080, not 8,080.
            strs[i] = String.valueOf(args[i]);
        }
        // Apostrophes are doubled because MessageFormat reads a single quote as the start of
        // quoted text and would drop it. A placeholder whose index has no argument stays in the
        // output as written, such as {3} when only three arguments are passed.
        return "JMS-" + code + ": " + (text == null ? java.util.Arrays.asList(strs).toString() : MessageFormat.format(text.replace("'", "''"), strs));
    }
}
