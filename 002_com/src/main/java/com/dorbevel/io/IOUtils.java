/*
 * Static helpers that read whole contents from URLs, paths, files, byte streams and readers into
 * arrays, write byte arrays to files or URL connections, round-trip objects through Java
 * serialization and copy streams. They also define a compact binary format used in matched writer
 * and reader pairs: variable-length ints, with 7 bits per byte and the low group first, longs as
 * two such ints, big-endian shorts, one-byte booleans, and strings whose char count precedes a
 * modified UTF-8 body. A reader must be called in the same order as the writers that produced the
 * bytes, because nothing in the stream marks which field comes next. Two path helpers insert an
 * instance id as an extra directory level and can create the missing directories through makePath.
 */
package com.dorbevel.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UTFDataFormatException;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IOUtils
{
  /**
   * Encoded with the platform default charset.
   */
  public static final byte[] CRLF = "\r\n".getBytes();

  /**
   * File URLs are read straight from disk. For other URLs, a length the server reports means
   * exactly that many bytes are read into one array, and an unknown length (-1) falls back to the
   * growing-buffer stream overload.
   */
  public static byte[] getContent (URL url)
    throws java.io.IOException
  {
    InputStream in = null;
    try
      {
        if (url.getProtocol().equals ("file"))
          return getContent (new File (url.getFile()));

        int contentLength;
        // URL.openStream opens its own connection, so this connection is used only to learn the
        // reported length.
        contentLength = url.openConnection().getContentLength();

        in = url.openStream();

        if (contentLength >= 0)
          {
            byte data[] = new byte [contentLength];
            int read = 0;

            // One read may return fewer bytes than asked, so the loop repeats. A negative count
            // means the stream ended before the announced length.
            while (read < contentLength)
              {
                int readThisTurn = in.read (data, read, contentLength - read);
                if (readThisTurn < 0) throw new IOException();
                read += readThisTurn;
              }

            return data;
          }

        return getContent (in);
      }
    finally
      {
        // The finally block runs on every exit, including the early return for file URLs, where in
        // is still null. A failed close is only printed, so it cannot replace the returned data or
        // the exception already thrown.
        try
          {
            if (in != null)    
              in.close();
          }
        catch (IOException e)
          {
            System.out.println ("Unable to close opened stream - " + e);
          }
      }
  }

  public static byte[] getContent (String path)
    throws java.io.IOException
  {
    if (path.indexOf (":/") >= 0)
      return getContent (new URL (path));
    else
      return getContent (new File (path));
  }

  /**
   * The array is sized from file.length() before reading. Reads take at most 1024 bytes at a time
   * until the array is full or the stream ends. A null file, or a directory reporting length 0, is
   * rejected with an IOException.
   */
  public static byte[] getContent (File file)
    throws java.io.IOException
  {
    byte[] data = new byte[0];

    if (file == null)
       throw new IOException ("Invalid file (null)");

    if ((int)file.length() == 0 && file.isDirectory())
       throw new IOException ("The file was a directory");

    InputStream in = new FileInputStream (file); 
    
    try
    {
      if (in != null)
      {
        int BUFFER_SIZE = 1024;
        int index = 0;
        int bytesRead = 0;
        int bytesToRead = BUFFER_SIZE;

        // The length is cast to int and taken once. Bytes added to the file after this point are
        // not read.
        data = new byte[(int)file.length()];

        // The request size is clamped, so a 300-byte file is asked for all 300 bytes in the first
        // call.
        if (bytesToRead > data.length)
          bytesToRead = data.length;

        // For a 2500-byte file this reads 1024, then 1024, then the clamp gives 452. Once index
        // reaches 2500 the request size is 0, read returns 0 and the loop ends. A -1 at end of
        // file also ends it.
        while ((bytesRead = in.read (data, index, bytesToRead)) > 0)    
        {
          index += bytesRead;

          if (bytesToRead > data.length-index)
            bytesToRead = data.length-index;
        }
      }
    }
    catch (Exception e)
    {
       // Any failure while reading, runtime exceptions included, leaves as an IOException that
       // carries only the original message.
       throw new IOException (e.getMessage());
    }
    finally
    {
      try
      {
         in.close();
      }
      catch (IOException e)
      {
         throw new IOException (e.getMessage());
      }
    }
    return data;
  }
  
  public static void writeContent (URL url, byte data[])
    throws java.io.IOException
  {
    // The URL path is converted to platform separators and made absolute before going through the
    // String overload.
    if (url.getProtocol().equals ("file"))
      writeContent (new File (url.getFile().replace ('/', File.separatorChar)).getAbsolutePath(), data);
    else
    {
      URLConnection connection = url.openConnection ();
      // URLConnection requires output to be enabled before getOutputStream, otherwise that call
      // throws ProtocolException.
      connection.setDoOutput (true);
      OutputStream out = connection.getOutputStream();
      out.write (data);
      out.close();
    }
  }
  
  public static void writeContent (String path, byte[] data)
    throws java.io.IOException
  {
    // Same ":/" rule as getContent(String): URL-like paths are written through a connection,
    // everything else to a local file.
    if (path.indexOf (":/") >= 0)
    {
      URL url = new URL (path);
      URLConnection connection = url.openConnection();
      connection.setDoOutput (true);
      OutputStream out = connection.getOutputStream();
      out.write (data);
      out.close();
    }
    else
      writeContent (new File (path), data);
  }
  
  /**
   * Creates only the missing parent directories of file, not file itself, so file must have a
   * parent component. Missing ancestors are collected from the nearest upward, then created in
   * reverse order so each parent exists before its child. For example, if /a exists and file is
   * /a/b/c/f, then /a/b and then /a/b/c are made. The results of mkdir are not checked.
   */
  public static void makePath (File file)
  {
    if (!file.getParentFile().exists())
    {
       List files = new ArrayList();
       File currentFile = file.getParentFile();    
       while (currentFile != null && !currentFile.exists())
       {
          files.add (currentFile);
          currentFile = currentFile.getParentFile();
       }      
    
       for (int i = files.size()-1 ; i >= 0; i--)
          ((File)files.get(i)).mkdir();
    }
  }

  public static void writeContent (File file, byte[] data)
    throws java.io.IOException
  {
    // Creates or truncates the file. The parent directories must already exist, and makePath can
    // create them.
    OutputStream out = new FileOutputStream (file);
    out.write (data);
    out.close();
  }

  public static byte [] getSerialized (Object o)
    throws IOException
  {
    // Flush and close push buffered serialization data into the memory buffer before it is copied
    // out. The object graph must be Serializable.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream (buffer);

    out.writeObject (o);
    out.flush();
    out.close();

    return buffer.toByteArray();
  }

  public static Object deSerialize (byte[] buffer)
    throws IOException, ClassNotFoundException
  {
    return deSerialize (new ByteArrayInputStream (buffer));
  }

  public static Object deSerialize (InputStream basicIn)
    throws IOException, ClassNotFoundException
  {
    // The ObjectInputStream constructor reads the serialization header at once. One object is
    // read, and basicIn is left open for the caller.
    ObjectInputStream in = new ObjectInputStream (basicIn);

    return in.readObject();
  }
  
  public static void pipe (InputStream in, OutputStream out)
    throws java.io.IOException
  {
    pipe (in, out, new byte[10*1024]);
  }

  /**
   * Copies until read returns -1, reusing the caller's buffer. Neither stream is flushed or closed
   * here.
   */
  public static void pipe (InputStream in, OutputStream out, byte[] buffer)
    throws java.io.IOException
  {
    int lengthRed;
    while ((lengthRed = in.read (buffer)) >= 0)
      out.write (buffer, 0, lengthRed);
  } 

  public static void pipe (Reader in, Writer out)
    throws java.io.IOException
  {
    pipe (in, out, new char[64*1000]);
  }

  public static void pipe (Reader in, Writer out, char buffer[])
    throws java.io.IOException
  {
    int lengthRed;
    while ((lengthRed = in.read (buffer)) >= 0)
      out.write (buffer, 0, lengthRed);
  }
 
  /**
   * Expects an int count followed by that many writeUTF strings, the layout writeStringList
   * produces.
   */
  public static List readStringList (ObjectInputStream in)
    throws java.io.IOException
  {
     List list = new ArrayList();

     int size = in.readInt();

     for (int i = 0 ; i < size ; i++)
       list.add (in.readUTF());
     
     return list;
  }

  public static void writeStringList (List list, ObjectOutputStream out)
    throws java.io.IOException
  {
    // Each element is stored through toString, so elements that are not strings come back as
    // String.
    out.writeInt (list.size()); 
    
    Iterator it = list.iterator();
    while (it.hasNext())
      out.writeUTF (it.next().toString());
  }

  /**
   * Reads into a buffer that doubles whenever fewer than 256 free bytes remain, so each read call
   * has at least 256 bytes of room. With the 1024-byte start, reaching 800 bytes (800 >= 768)
   * grows the buffer to 2048. The stream is not closed.
   */
  public static byte[] getContent (InputStream in)
    throws java.io.IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();

    byte[] buffer = new byte[1024];
    int bytesRead = 0;

    for(;;)
    {
       int byteReadThisTurn = in.read (buffer, bytesRead, buffer.length - bytesRead);
       if (byteReadThisTurn < 0)
          break;
       else
       {
         bytesRead += byteReadThisTurn;
         if (bytesRead >= buffer.length - 256)
         {
           byte newBuffer[] = new byte[buffer.length * 2];
           System.arraycopy (buffer, 0, newBuffer, 0, bytesRead);
           buffer = newBuffer;
         }
       }
    }

    if (buffer.length == bytesRead)
      return buffer;
    else
    {
      // Trims to exactly the bytes read.
      byte[] response = new byte[bytesRead];
      System.arraycopy (buffer, 0, response, 0, bytesRead);
      return response;
    }
  }

  /**
   * Reads all data from a stream.
   */
  public static char[] getContent (Reader in)
    throws java.io.IOException
  {
    // CharArrayWriter grows as needed, and the reader is left open.
    CharArrayWriter out = new CharArrayWriter();
    char[] buffer = new char[10*1024];
    int charsRead;
    while ((charsRead = in.read (buffer)) >= 0)
      out.write (buffer, 0, charsRead);

    return out.toCharArray();
  }

  public static void readFully (InputStream in, byte[] data)
    throws IOException
  {
    readFully (in, data, 0, data.length);
  }

  /**
   * Fills exactly data[offset .. offset+length), looping over short reads. A length of 0 returns
   * at once, and an end of stream before the range is full throws an IOException.
   */
  public static void readFully (InputStream in, byte[] data,
                                int offset, int length)
    throws IOException
  {
    int pos = 0;

    while (pos < length)
    {
      int actuallyRed = in.read (data, pos+offset, length-pos);
      if (actuallyRed < 0)
        throw new IOException ("Unexpected EOS");

      pos += actuallyRed;
    }
  }

  /**
   * Each byte holds 7 bits, low group first, and 0x80 marks that another byte follows.
   * OutputStream.write keeps only the low 8 bits of its argument, so command | 0x80 writes the low
   * 7 bits plus the flag. For example, 300 (0x12C) becomes 0xAC, 0x02. Negative values take the
   * five-byte branch: -1 becomes FF FF FF FF 0F.
   */
  public static void writeCompressedInt (OutputStream out, int command)
    throws IOException
  {
    if (command >= 0 && command < 128)
      out.write (command);
    else if (command >= 0 && command < 0x4000)       // < 2^14
    {
      out.write (command | 0x80);

      out.write (command >>> 7);
    }
    else if (command >= 0 && command < 0x00200000)   // < 2^21
    {
      out.write (command | 0x80);
      out.write ((command >>> 7) | 0x80);
      out.write (command >>> 14);
    }
    else if (command >= 0 && command < 0x10000000)    // < 2^28
    {
      out.write (command | 0x80);
      out.write ((command >>> 7) | 0x80);
      out.write ((command >>> 14) | 0x80);
      out.write (command >>> 21);
    }
    else
    {
      out.write (command | 0x80);
      out.write ((command >>> 7) | 0x80);
      out.write ((command >>> 14) | 0x80);
      out.write ((command >>> 21) | 0x80);
      out.write (command >>> 28);
    }
  }

  /**
   * Reverses writeCompressedInt: each byte below 128 ends the value. For AC 02, lower is 44 and
   * the result is (2 << 7) + 44 = 300. An end of stream at any byte throws EOFException.
   */
  public static int readCompressedInt (InputStream in)
    throws IOException
  {
    int command = in.read();
    if (command < 0)
      throw new EOFException();

    if (command < 128) // < 2^7
      return command;

    int lower = (command & 0x7f);

    command = in.read();
    if (command < 0)
      throw new EOFException();

    if (command < 128) // 2^7 <= int < 2^14
      return ((command << 7) + lower);

    int second = command;

    command = in.read();
    if (command < 0)
      throw new EOFException();

    if (command < 128) // 2^14 <= int < 2^21
      return ((command << 14) + ((second & 0x7f) << 7) + lower);

    int third = command;

    command = in.read();
    if (command < 0)
      throw new EOFException();

    if (command < 128) // 2^21 <= int < 2^28
      return ((command << 21) + ((third & 0x7f) << 14) + ((second & 0x7f) << 7) + lower);

    int fourth = command;

    command = in.read();
    if (command < 0)
      throw new EOFException();

    // The fifth byte is taken without a flag check. Shifting by 28 keeps only its low 4 bits in
    // the int, so FF FF FF FF 0F gives 0xF0000000 + 0x0FFFFFFF = -1.
    return ((command << 28) + ((fourth & 0x7f) << 21) + ((third & 0x7f) << 14) + ((second & 0x7f) << 7) + lower);
  }

  /**
   * Returns the position after the value in the upper 32 bits and the value
   * in the lower 32 bits.
   */
  public static long readCompressedInt (byte[] buffer, int pos)
    throws IOException
  {
    if (pos >= buffer.length)
      throw new EOFException();

    // Masking with 0xff turns the signed byte into 0..255.
    int command = (char)buffer[pos++] & 0xff;

    if (command < 128) // < 2^7
      return (((long)pos << 32) + (long)command);

    int lower = (command & 0x7f);

    if (pos >= buffer.length)
      throw new EOFException();

    command = (char)buffer[pos++] & 0xff;


    if (command < 128) // 2^7 <= int < 2^14
      return (((long)pos << 32) + ((command << 7) + lower));

    int second = command;

    if (pos >= buffer.length)
      throw new EOFException();

    command = (char)buffer[pos++] & 0xff;

    if (command < 128) // 2^14 <= int < 2^21
      return (((long)pos << 32) + ((command << 14) + ((second & 0x7f) << 7) + lower));


    int third = command;

    if (pos >= buffer.length)
      throw new EOFException();

    command = (char)buffer[pos++] & 0xff;

    if (command < 128) // 2^21 <= int < 2^28
      return (((long)pos << 32) + ((command << 21) + ((third & 0x7f) << 14) + ((second & 0x7f) << 7) + lower));

    int fourth = command;

    if (pos >= buffer.length)
      throw new EOFException();

    command = (char)buffer[pos++] & 0xff;

    return (((long)pos << 32) + ((command << 28) + ((fourth & 0x7f) << 21) + ((third & 0x7f) << 14) + ((second & 0x7f) << 7) + lower));
  }

  /**
   * Writes modified UTF-8 with no length prefix, so the caller must write the char count first.
   * Char 0 becomes the two bytes C0 80, so no zero byte is written. Chars above 0x7FF, surrogates
   * included, become three bytes each. For example, 0xE9 becomes C3 A9.
   */
  public static void writeUTFBody (OutputStream out, String string)
    throws IOException
  {
    int stringLength = string.length();

    for (int i = 0 ; i < stringLength ; i++)
    {
      int c = string.charAt (i);

      if ((c >= 0x0001) && (c <= 0x007F)) // Pure 7 bit ASCII
        out.write ((byte)c);
      else if (c > 0x07FF)                // Three byte UTF-8 character
      {
        out.write ((byte)(0xE0 | ((c >> 12) & 0x0F)));
        out.write ((byte)(0x80 | ((c >>  6) & 0x3F)));
        out.write ((byte)(0x80 | ((c >>  0) & 0x3F)));
      }
      else                                // Two byte UTF-8 character
      {
        out.write ((byte)(0xC0 | ((c >>  6) & 0x1F)));
        out.write ((byte)(0x80 | ((c >>  0) & 0x3F)));
      }
    }
  }

  /**
   * Same encoding as the String overload, applied to a char array.
   */
  public static void writeUTFBody (OutputStream out, char[] array)
    throws IOException
  {
    int stringLength = array.length;

    for (int i = 0 ; i < stringLength ; i++)
    {
      int c = array[i];

      if ((c >= 0x0001) && (c <= 0x007F)) // Pure 7 bit ASCII
        out.write ((byte)c);
      else if (c > 0x07FF)                // Three byte UTF-8 character
      {
        out.write ((byte)(0xE0 | ((c >> 12) & 0x0F)));
        out.write ((byte)(0x80 | ((c >>  6) & 0x3F)));
        out.write ((byte)(0x80 | ((c >>  0) & 0x3F)));
      }
      else                                // Two byte UTF-8 character
      {
        out.write ((byte)(0xC0 | ((c >>  6) & 0x1F)));
        out.write ((byte)(0x80 | ((c >>  0) & 0x3F)));
      }
    }
  }

  public static String readLongUTF (InputStream in)
    throws IOException
  {
    return readLongUTF (in, false);
  }

  /**
   * The compressed-int prefix is a count of chars, not bytes. A negative prefix, written by
   * writeLongUTF as -1, means null and is accepted only when acceptNulls is true.
   */
  public static String readLongUTF (InputStream in, boolean acceptNulls)
    throws IOException
  {
    int size = readCompressedInt (in);

    if (size < 0)
    {
      if (!acceptNulls)
        throw new IOException ("Read null string");

      return null;
    }

    char[] data = new char[size];

    readUTFBody (in, data, 0, size);

    return new String (data);
  }

  public static void writeLongUTF (OutputStream out, String string)
    throws IOException
  {
    writeLongUTF (out, string, false);
  }

  public static void writeLongUTF (OutputStream out, String string, boolean acceptNulls)
    throws IOException
  {
    if (string == null)
    {
      if (!acceptNulls)
        throw new NullPointerException ("string was null");
  
      // -1 takes the five-byte compressed form.
      writeCompressedInt (out, -1);
    }
    else
    {
      writeCompressedInt (out, string.length());
      writeUTFBody (out, string);
    }
  }


  /**
   * Decodes length chars, not bytes, into body starting at offset. The top nibble of the lead byte
   * picks the form: 0-7 is one byte, 12-13 two bytes, 14 three bytes. A lead of 8-11 or 15, or a
   * continuation byte not shaped 10xxxxxx, throws UTFDataFormatException. For C3 A9 the nibble is
   * 12, and (3 << 6) | 0x29 gives 0xE9.
   */
  public static void readUTFBody (InputStream in, char[] body,
                               int offset, int length)
    throws IOException
  {
    for (int i = 0 ; i < length ; i++)
    {
      // An end-of-stream -1 masks to 255, which has nibble 15, so it is reported as
      // UTFDataFormatException.
      int c = in.read() & 0x00ff; // needed to convert sign
      switch (c >> 4)
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        // 0xxxxxxx
        body[offset + i] = (char)c;
        break;
      case 12:
      case 13:
        {
          //110x xxxx   10xx xxxx
          byte secondByte = (byte)in.read();
          if ((secondByte & 0xC0) != 0x80)
            throw new UTFDataFormatException();

          body[offset + i] = (char)(((c & 0x1F) << 6) | (secondByte & 0x3F));
          break;
        }
      case 14:
        {
          // 1110 xxxx  10xx xxxx  10xx xxxx
          byte secondByte = (byte)in.read();
          byte thirdByte = (byte)in.read();
          if (((secondByte & 0xC0) == 0x80) &&
            ((thirdByte & 0xC0) == 0x80))
            body[offset + i] = (char)(((c & 0xF) << 12) |
              ((secondByte & 0x3F) << 6) |
              (thirdByte & 0x3F));
          else
            throw new UTFDataFormatException();

          break;
        }
      default:
        throw new UTFDataFormatException();
      }
    }
  }

  /**
   * Big-endian: high byte first, then low byte.
   */
  public static void writeShort (OutputStream out, short s)
    throws IOException
  {
    out.write (s >>> 8);
    out.write ((byte)s);
  }

  public static int readShort (InputStream in)
    throws IOException
  {
    int command = in.read();
    if (command < 0)
      throw new EOFException();

    int higher = command;

    command = in.read();
    if (command < 0)
      throw new EOFException();

    // The cast restores the sign, so FF FF reads as -1 and 80 00 as -32768.
    return (short)((higher << 8) + command);
  }

  /**
   * Writes a string of at most 32767 characters.
   *
   * <p> The format is two bytes with the number of characters, and then
   * the body in UTF-8 format.
   *
   * <p> This method does not support the entire range of unicode characters!
   */
  public static void writeUTF (OutputStream out, java.lang.String string)
    throws IOException
  {
    // The char count is cast to short, so counts above 32767 wrap negative and readUTF rejects
    // them. For example, 40000 chars are stored as -25536.
    IOUtils.writeShort (out, (short)string.length());
    writeUTFBody (out, string);
  }

  public static java.lang.String readUTF (java.io.InputStream in)
    throws java.io.IOException
  {
    int length = readShort (in);
    if (length < 0)
      throw new IOException ("Invalid UTF length");

    char[] chars = new char[length];
    readUTFBody (in, chars, 0, chars.length);

    return new String (chars);
  }

  public static void writeBoolean (OutputStream out, boolean b)
    throws IOException
  {
    out.write (b ? 1 : 0);
  }

  /**
   * Any nonzero byte reads as true.
   */
  public static boolean readBoolean (InputStream in)
    throws IOException
  {
    int command = in.read();
    if (command < 0)
      throw new EOFException();

    return (command != 0);
  }

  /**
   * Writes a compressed long - doesn't support negative values
   */
  public static void writeCompressedLong (OutputStream out, long l)
    throws IOException
  {
    // Writes the low 32 bits, then the high 32 bits, each as a compressed int. A low word with bit
    // 31 set is a negative int and takes five bytes.
    writeCompressedInt (out, (int) l);
    writeCompressedInt (out, (int) (l >> 32));
  }

  /**
   * Reads a compressed long - doesn't support negative values
   */
  public static long readCompressedLong (InputStream in)
    throws IOException
  {
    // Java evaluates operands left to right, so the low word is read first. The mask undoes the
    // sign extension of a negative low word.
    return (readCompressedInt (in) & 0xFFFFFFFFL) + (((long) readCompressedInt (in)) << 32);
  }

  /**
   * Same byte layout as the stream version. Returns the offset after the last byte written, and up
   * to five bytes must fit. For example, offset 10 and value 300 store 0xAC, 0x02 and return 12.
   */
  public static int writeCompressedInt (byte[] buffer, int offset, int command)
  {
    int position = offset;
    if (command >= 0 && command < 128)
      buffer[position++] = (byte)command;
    else if (command >= 0 && command < 0x4000)       // < 2^14
    {
      buffer[position++] = (byte)(command | 0x80);
      buffer[position++] = (byte)(command >>> 7);
    }
    else if (command >= 0 && command < 0x00200000)   // < 2^21
    {
      buffer[position++] = (byte)(command | 0x80);
      buffer[position++] = (byte)((command >>> 7) | 0x80);
      buffer[position++] = (byte)(command >>> 14);
    }
    else if (command >= 0 && command < 0x10000000)    // < 2^28
    {
      buffer[position++] = (byte)(command | 0x80);
      buffer[position++] = (byte)((command >>> 7) | 0x80);
      buffer[position++] = (byte)((command >>> 14) | 0x80);
      buffer[position++] = (byte)(command >>> 21);
    }
    else
    {
      buffer[position++] = (byte)(command | 0x80);
      buffer[position++] = (byte)((command >>> 7) | 0x80);
      buffer[position++] = (byte)((command >>> 14) | 0x80);
      buffer[position++] = (byte)((command >>> 21) | 0x80);
      buffer[position++] = (byte)(command >>> 28);
    }

    return position;
  }


  public static String getInstancePath (String workPath,
                                        String instanceId,
                                        boolean create)
  {
    // The id is matched as a substring anywhere in the path, so "n1" counts as present in
    // "logs/n10/x", and the path is returned unchanged.
    if (instanceId == null || workPath.indexOf (instanceId) != -1)
      return workPath;
    else
    {
      // Inserts the id between the parent and the name: "logs/app.log" with id "n1" becomes
      // "logs/n1/app.log" using the platform separator. A path with no parent gives "n1/app.log".
      // With create, only the directories are made, not the file.
      File origFile = new File (workPath);
      String dir = origFile.getParent();
      if (dir == null)
        dir = instanceId;
      else
        dir += File.separator + instanceId;

      File newFile = new File (dir, origFile.getName());
      if (create && !newFile.exists())
      {
        makePath (newFile);
      }

      return newFile.getPath();
    }
  }

  public static String getInstanceDir (String workPath,
                                       String instanceId,
                                       boolean create)
  {
    if (instanceId == null || workPath.indexOf (instanceId) != -1)
      return workPath;
    else
    {
      String newPath = null;

      // Keeps the caller's trailing-separator style: "work/" gives "work/n1/", while "work" gives
      // "work", the platform separator, then "n1".
      if (workPath.endsWith (File.separator))
        newPath = workPath + instanceId + File.separator;
      else if (workPath.endsWith ("/"))
        newPath = workPath + instanceId + "/";
      else
        newPath = workPath + File.separator + instanceId;

      if (create)
      {
        File newFile = new File (newPath);
        if (!newFile.exists())
        {
          // makePath creates the missing ancestors, then mkdir creates the instance directory
          // itself.
          makePath (newFile);
          newFile.mkdir();
        }
      }

      return newPath;
    }
  }
}
