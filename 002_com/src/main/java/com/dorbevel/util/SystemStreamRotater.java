package com.dorbevel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Opens the files that -out and -err name. With the system property stdstream.filesize (in MB)
 * set, a file is renamed to file.1 (older ones to .2 and so on, up to stdstream.filenumber kept)
 * once it passes that size, and a new file is begun. Out and err on the same file share one
 * stream.
 */
public class SystemStreamRotater
{
  /**
   * Read once at class load, in MB: 5 gives 5242880 bytes. Unset or 0 leaves isRotatable false.
   */
  private static final long maxSize = Long.getLong("stdstream.filesize", 0).longValue() * 1024 * 1024;
  /**
   * Defaults to 10 rotated files kept besides the live one.
   */
  private static final int maxFiles = Integer.getInteger("stdstream.filenumber", 10).intValue();
  public static final boolean isRotatable = maxSize > 0;
  private static boolean shared;
  private static String outFile;
  private static String errFile;
  private static PrintStream outStream;

  public static void setShared(boolean isShared)
  {
    shared = isShared;
  }

  public static void setOutFile(String file)
  {
    outFile = file;
  }

  public static void setErrFile(String file)
  {
    errFile = file;
  }

  public static PrintStream getNewOutPS()
  {
    outStream = open(outFile);
    return outStream;
  }

  public static PrintStream getNewErrPS()
  {
    // out's stream is reused only after getNewOutPS has run, so out must be opened first. errFile
    // must be set before this call.
    if (shared && outStream != null && errFile.equals(outFile))
      return outStream;
    return open(errFile);
  }

  private static PrintStream open(final String path)
  {
    try
    {
      // Autoflush makes each println reach the file.
      return new PrintStream(new OutputStream()
      {
        private OutputStream out = new FileOutputStream(path, true);
        // Counting starts from the existing length, because the file is appended to.
        private long size = new File(path).length();

        public synchronized void write(int b) throws IOException
        {
          // A single byte goes through the array write, so rotation is checked here too.
          write(new byte[] { (byte)b }, 0, 1);
        }

        public synchronized void write(byte[] b, int off, int len) throws IOException
        {
          out.write(b, off, len);
          size += len;
          // The check comes after the write, so a file can pass the limit by up to one write.
          if (isRotatable && size > maxSize)
          {
            out.close();
            // The oldest is removed first so no rename lands on an existing name. With 10 files,
            // path.10 goes, path.9 becomes path.10, and so on, until path becomes path.1.
            new File(path + "." + maxFiles).delete();
            for (int i = maxFiles - 1; i >= 1; i--)
              new File(path + "." + i).renameTo(new File(path + "." + (i + 1)));
            new File(path).renameTo(new File(path + ".1"));
            out = new FileOutputStream(path, true);
            size = 0;
          }
        }

        public synchronized void flush() throws IOException
        {
          out.flush();
        }
      }, true);
    }
    catch (IOException e)
    {
      System.err.println("Unable to open " + path + ": " + e.getMessage());
      // On failure, output goes to the current System.err instead.
      return System.err;
    }
  }
}
