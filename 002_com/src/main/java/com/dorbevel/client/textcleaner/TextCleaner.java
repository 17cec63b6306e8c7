/*
 * Walks a directory tree depth first and rewrites each file whose lower-cased name ends with one
 * of the extensions, so that every line ends with the given separator. Files already in that form
 * are left untouched.
 */
package com.dorbevel.client.textcleaner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Rewrites the text files below a directory (chosen by extension) with the given line separator.
 */
public class TextCleaner
{
  private final File root;
  private final String lineSeparator;
  private final boolean verbose;
  private final List<String> extensions;

  public TextCleaner(File root, String lineSeparator, boolean verbose, List<String> extensions)
  {
    this.root = root;
    this.lineSeparator = lineSeparator;
    this.verbose = verbose;
    this.extensions = extensions;
  }

  public void clean() throws IOException
  {
    clean(root);
  }

  private void clean(File file) throws IOException
  {
    if (file.isDirectory())
    {
      File[] files = file.listFiles();
      // listFiles can return null when a directory cannot be read; such a directory is skipped.
      if (files != null) for (int i = 0; i < files.length; i++) clean(files[i]);
      return;
    }
    // Only the file name is lower-cased, so an extension given with capitals never matches.
    String name = file.getName().toLowerCase();
    for (String extension : extensions)
    {
      if (name.endsWith(extension))
      {
        cleanFile(file);
        return;
      }
    }
  }

  private void cleanFile(File file) throws IOException
  {
    // ISO-8859-1 maps each byte to one char and back, so every byte other than CR and LF is
    // written back unchanged.
    String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    // CRLF is folded first so it becomes one LF, not two. For example, "a\r\nb\rc" with separator
    // "\r\n" becomes "a\r\nb\r\nc".
    String cleaned = text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", lineSeparator);
    if (cleaned.equals(text)) return;
    Files.write(file.toPath(), cleaned.getBytes("ISO-8859-1"));
    if (verbose) System.out.println("Cleaned " + file);
  }
}
