package com.dorbevel.server.http;

import java.io.File;

/**
 * A bean class a JSP page uses, with the class and source files it was loaded from so a change
 * can be noticed.
 */
public class JSPBeanInfo
{
  public HttpApplication application;
  public Class type;
  public Class implementationType;
  public File file;
  /**
   * flushBeans compares these times with the files' current ones. A null file skips its check.
   */
  public long lastModified;
  public File sourceFile;
  public long sourceLastModified;
}
