package com.dorbevel.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A growable window (data, offset, length) on a byte array holding text as UTF-8 (one byte per ASCII character).
 * Used for request paths, ids, class names and generated source. Equal contents give equal keys.
 */
public class ByteString implements Cloneable, Comparable
{
  /**
   * The array may be shared by substrings, so a change through one view shows in the others.
   */
  public byte[] data;
  public int offset;
  public int length;

  public ByteString()
  {
    this(16);
  }

  public ByteString(int capacity)
  {
    this.data = new byte[capacity];
  }

  public ByteString(String s)
  {
    // Non-ASCII characters take several bytes, so length counts bytes, not characters.
    this(s.getBytes(StandardCharsets.UTF_8));
  }

  public ByteString(byte[] data)
  {
    this(data, 0, data.length);
  }

  public ByteString(byte[] data, int offset, int length)
  {
    // The array is not copied.
    this.data = data;
    this.offset = offset;
    this.length = length;
  }

  /**
   * Reads a length-prefixed (unsigned short) byte string, refusing lengths above max.
   */
  public static ByteString read(InputStream in, int max) throws IOException
  {
    DataInputStream din = in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);
    // The prefix allows at most 65535 bytes, and max can only narrow that.
    int size = din.readUnsignedShort();
    if (size > max)
      throw new IOException("String too long: " + size + " > " + max);
    byte[] bytes = new byte[size];
    din.readFully(bytes);
    return new ByteString(bytes);
  }

  public int length()
  {
    return length;
  }

  public char charAt(int i)
  {
    // One byte per char, so a non-ASCII byte comes back as a Latin-1 char, not decoded UTF-8.
    return (char)(data[offset + i] & 0xff);
  }

  public int indexOf(char c)
  {
    return indexOf(c, 0);
  }

  public int indexOf(char c, int from)
  {
    // A negative from counts as 0.
    for (int i = Math.max(from, 0); i < length; i++)
      if ((data[offset + i] & 0xff) == c) return i;
    return -1;
  }

  public int indexOf(ByteString s)
  {
    // An empty s is found at 0.
    for (int i = 0; i + s.length <= length; i++)
      if (regionEquals(i, s)) return i;
    return -1;
  }

  public int lastIndexOf(char c)
  {
    for (int i = length - 1; i >= 0; i--)
      if ((data[offset + i] & 0xff) == c) return i;
    return -1;
  }

  public boolean startsWith(ByteString s)
  {
    return s.length <= length && regionEquals(0, s);
  }

  public boolean endsWith(ByteString s)
  {
    return s.length <= length && regionEquals(length - s.length, s);
  }

  private boolean regionEquals(int at, ByteString s)
  {
    for (int i = 0; i < s.length; i++)
      if (data[offset + at + i] != s.data[s.offset + i]) return false;
    return true;
  }

  /**
   * Shares the underlying array; use clone() for an independent copy.
   */
  public ByteString substring(int begin)
  {
    return substring(begin, length);
  }

  public ByteString substring(int begin, int end)
  {
    // end is checked against length, not against the array's spare room.
    if (begin < 0 || end > length || begin > end)
      throw new StringIndexOutOfBoundsException(begin + "-" + end + " of " + length);
    return new ByteString(data, offset + begin, end - begin);
  }

  public ByteString concat(ByteString s)
  {
    byte[] b = new byte[length + s.length];
    System.arraycopy(data, offset, b, 0, length);
    System.arraycopy(s.data, s.offset, b, length, s.length);
    return new ByteString(b);
  }

  public ByteString concat(char c)
  {
    byte[] b = new byte[length + 1];
    System.arraycopy(data, offset, b, 0, length);
    // Only the low byte of c is kept, so this suits ASCII only.
    b[length] = (byte)c;
    return new ByteString(b);
  }

  public ByteString trim()
  {
    // Every byte up to and including space is trimmed, control bytes among them. When nothing is
    // trimmed, this same object is returned.
    int begin = 0, end = length;
    while (begin < end && (data[offset + begin] & 0xff) <= ' ') begin++;
    while (end > begin && (data[offset + end - 1] & 0xff) <= ' ') end--;
    return begin == 0 && end == length ? this : substring(begin, end);
  }

  /**
   * Lowercases ASCII capitals in place.
   */
  public void makeLowerCase()
  {
    // The change shows in every view sharing the array.
    for (int i = offset; i < offset + length; i++)
      if (data[i] >= 'A' && data[i] <= 'Z') data[i] += 'a' - 'A';
  }

  /**
   * The contents as an array; the backing array itself when it holds exactly the contents and no
   * copy is asked for.
   */
  public byte[] getBytes(boolean copy)
  {
    // Without a copy, the caller gets the live backing array.
    if (!copy && offset == 0 && length == data.length)
      return data;
    byte[] b = new byte[length];
    System.arraycopy(data, offset, b, 0, length);
    return b;
  }

  public void reset()
  {
    // Keeps the array and offset; the next append overwrites the old bytes.
    length = 0;
  }

  public ByteString append(ByteString s)
  {
    return append(s.data, s.offset, s.length);
  }

  public ByteString append(String s)
  {
    return append(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * With escape set, the text is written into a Java string literal: backslash and line breaks
   * are escaped; a quote is kept, so the text may end the literal (as a table view's prepared
   * statement does).
   */
  public ByteString append(String s, boolean escape)
  {
    if (!escape)
      return append(s);
    StringBuilder b = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '\\': b.append("\\\\"); break;
        case '\n': b.append("\\n"); break;
        case '\r': b.append("\\r"); break;
        default: b.append(c);
      }
    }
    return append(b.toString());
  }

  private ByteString append(byte[] b)
  {
    return append(b, 0, b.length);
  }

  private ByteString append(byte[] b, int off, int len)
  {
    if (offset + length + len > data.length)
    {
      // For example, a 16-byte array holding 10 bytes, with 20 more appended, grows to max(32, 30)
      // + 16 = 48. The copy starts at 0, which resets offset.
      byte[] grown = new byte[Math.max(2 * data.length, length + len) + 16];
      System.arraycopy(data, offset, grown, 0, length);
      data = grown;
      offset = 0;
    }
    System.arraycopy(b, off, data, offset + length, len);
    length += len;
    return this;
  }

  public Object clone()
  {
    // A fresh array with offset 0, shared with nothing.
    return new ByteString(getBytes(true));
  }

  public int compareTo(Object other)
  {
    ByteString s = (ByteString)other;
    int n = Math.min(length, s.length);
    for (int i = 0; i < n; i++)
    {
      // Bytes compare unsigned, so bytes of 0x80 and above sort after ASCII, which follows UTF-8
      // code point order.
      int d = (data[offset + i] & 0xff) - (s.data[s.offset + i] & 0xff);
      if (d != 0) return d;
    }
    // When one is a prefix of the other, the shorter sorts first.
    return length - s.length;
  }

  /**
   * Whether this holds the characters of s.
   */
  public boolean equals(String s)
  {
    // Decodes the whole contents on every call.
    return toString().equals(s);
  }

  public boolean equals(Object other)
  {
    if (!(other instanceof ByteString)) return false;
    ByteString s = (ByteString)other;
    return s.length == length && regionEquals(0, s);
  }

  public int hashCode()
  {
    int h = 0;
    // Signed bytes are used, so for ASCII text this equals String.hashCode. Equal contents at
    // different offsets hash alike.
    for (int i = offset; i < offset + length; i++)
      h = 31 * h + data[i];
    return h;
  }

  public String toString()
  {
    // Malformed UTF-8 decodes to replacement characters.
    return new String(data, offset, length, StandardCharsets.UTF_8);
  }
}
