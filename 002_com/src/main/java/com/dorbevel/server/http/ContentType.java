package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

/**
 * A mime type by file extension, with the servlet (handler, found by handlerName) that serves
 * files of that extension, if any.
 */
public class ContentType
{
  public ByteString extension;
  public String name;
  public ByteString nameArray;
  public ByteString handlerName;
  public ServletInstanceInfo handler;
}
