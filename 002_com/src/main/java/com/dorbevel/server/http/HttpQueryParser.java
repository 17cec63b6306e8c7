package com.dorbevel.server.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parses application/x-www-form-urlencoded text into a map of name to String[] values. A web-app
 * keeps one parser whose cache of parsed query strings is emptied on each session-timeout check.
 */
public class HttpQueryParser
{
  private static final int MAX_CACHED = 256;
  /**
   * Concurrent because request threads parse at the same time.
   */
  private final Map cache = new ConcurrentHashMap();

  /**
   * The parameters of query, decoded with encoding; the returned map must not be changed.
   */
  public Map parse(String query, String encoding) throws UnsupportedEncodingException
  {
    // The encoding is part of the key because the same query decodes differently in another
    // encoding. Example: "UTF-8\na=%C3%A9".
    String key = encoding + '\n' + query;
    Map result = (Map) cache.get(key);
    if (result == null)
    {
      result = new HashMap();
      addQueryParameters(result, query, encoding);
      // Unmodifiable because one cached map is handed to every request with the same query. Its
      // String[] values are shared arrays.
      result = Collections.unmodifiableMap(result);
      // Once full, new results are returned but not cached until clear(). The check and the put
      // are not atomic, so concurrent callers can take the size a little past MAX_CACHED.
      if (cache.size() < MAX_CACHED)
        cache.put(key, result);
    }
    return result;
  }

  public void clear()
  {
    cache.clear();
  }

  /**
   * Adds the name=value pairs of query to target; repeated names collect all their values.
   */
  public static void addQueryParameters(Map target, String query, String encoding) throws UnsupportedEncodingException
  {
    int pos = 0;
    // An empty query adds nothing. Empty pairs, as in "a=1&&b=2", are skipped by the end > pos
    // test.
    while (pos <= query.length())
    {
      int end = query.indexOf('&', pos);
      if (end < 0)
        end = query.length();
      if (end > pos)
      {
        // The '=' found may belong to a later pair. eq > end then means this pair has none, so
        // "a&b=2" gives a=[""] and b=["2"].
        int eq = query.indexOf('=', pos);
        String name = eq < 0 || eq > end ? query.substring(pos, end) : query.substring(pos, eq);
        String value = eq < 0 || eq > end ? "" : query.substring(eq + 1, end);
        // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed %
        // escape.
        addValue(target, URLDecoder.decode(name, encoding), new String[] {URLDecoder.decode(value, encoding)});
      }
      pos = end + 1;
    }
  }

  /**
   * Adds every value of source (name to String[]) to target, after target's values of the name.
   */
  public static void addQueryParameters(Map target, Map source)
  {
    for (Iterator it = source.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry e = (Map.Entry) it.next();
      addValue(target, (String) e.getKey(), (String[]) e.getValue());
    }
  }

  private static void addValue(Map target, String name, String[] values)
  {
    String[] old = (String[]) target.get(name);
    if (old == null)
    {
      // The first values array is stored itself, not copied.
      target.put(name, values);
      return;
    }
    // Old arrays are never written to. A new array replaces them, so {"1"} then {"2"} gives
    // {"1","2"}.
    String[] all = new String[old.length + values.length];
    System.arraycopy(old, 0, all, 0, old.length);
    System.arraycopy(values, 0, all, old.length, values.length);
    target.put(name, all);
  }
}
