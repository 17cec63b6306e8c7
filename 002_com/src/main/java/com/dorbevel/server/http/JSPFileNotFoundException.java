package com.dorbevel.server.http;

import java.io.FileNotFoundException;

/**
 * A JSP page, or a file it includes, that does not exist.
 */
public class JSPFileNotFoundException extends FileNotFoundException
{
  public JSPFileNotFoundException(String path)
  {
    // The message is the path as the page named it, not a real file path.
    super(path);
  }
}
