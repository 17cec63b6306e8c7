package com.dorbevel.server.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP dates in GMT, and a coarse clock: currentTimeLong is refreshed by a daemon thread every
 * TICK milliseconds so request handling can read the time without a system call. Writers of
 * fields computed from it synchronize on lock.
 */
public class HttpDateFormat
{
  /**
   * Every formatter is given this zone, so formatted dates carry no local offset.
   */
  public static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");
  public static final Object lock = new Object();
  public static final byte[] neverExpiresHeader = "Expires: Thu, 31 Dec 2037 23:59:59 GMT".getBytes();
  private static final long TICK = 100;

  /**
   * Volatile so request threads see each tick the clock thread writes. A read may lag the real
   * time by about TICK ms, or more when the thread is delayed.
   */
  public static volatile long currentTimeLong = System.currentTimeMillis();

  /** RFC 1123, RFC 850 and asctime, the three forms HTTP/1.1 accepts. */
  private static final String[] PATTERNS = {"EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"};

  static
  {
    Thread clock = new Thread("HttpDateFormat clock")
    {
      public void run()
      {
        while (true)
        {
          try
          {
            // An interrupt only cuts the current sleep short. The loop never ends.
            Thread.sleep(TICK);
          }
          catch (InterruptedException e)
          {
          }
          currentTimeLong = System.currentTimeMillis();
        }
      }
    };
    // Daemon, so the clock thread never keeps the JVM from exiting.
    clock.setDaemon(true);
    clock.start();
  }

  public static long currentTimeMillis()
  {
    return currentTimeLong;
  }

  private static SimpleDateFormat formatter(String pattern)
  {
    // A new formatter on each call, because SimpleDateFormat keeps parse state and is not
    // thread-safe. Locale.US keeps day and month names in English, as HTTP dates require.
    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
    f.setTimeZone(GMT_TIMEZONE);
    return f;
  }

  /** RFC 1123 form, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
  public static String format(long time)
  {
    // The zone name is forced to "GMT" whatever name the zone pattern prints.
    return formatter(PATTERNS[0]).format(new Date(time)).replace("UTC", "GMT");
  }

  /** Cookie Expires form, e.g. "Sun, 06-Nov-1994 08:49:37 GMT". */
  public static String format3(long time)
  {
    return formatter("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'").format(new Date(time));
  }

  public static Date parse(String s) throws ParseException
  {
    s = s.trim();
    // IE adds "; length=..." to If-Modified-Since
    int semi = s.indexOf(';');
    // Only a ';' after the first character cuts the text. A leading ';' is left in place and the
    // parse fails.
    if (semi > 0)
      s = s.substring(0, semi).trim();
    // Patterns are tried in order and the first that parses wins. DateFormat.parse(String) may
    // stop before the end of the text, so trailing text is ignored.
    for (int i = 0; i < PATTERNS.length; i++)
    {
      try
      {
        return formatter(PATTERNS[i]).parse(s);
      }
      catch (ParseException e)
      {
      }
    }
    throw new ParseException("Invalid HTTP date: " + s, 0);
  }

  public static Date parse(byte[] data, int offset, int length) throws ParseException
  {
    // ISO-8859-1 maps every byte to one char, so decoding never fails.
    return parse(new String(data, offset, length, java.nio.charset.StandardCharsets.ISO_8859_1));
  }
}
