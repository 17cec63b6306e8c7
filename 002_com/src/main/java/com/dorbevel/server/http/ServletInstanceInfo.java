package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.File;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;

import oracle.oc4j.admin.management.callbackinterfaces.ServletCallBackIf;

/**
 * A loaded servlet of a web-app, with what is needed to reload it when its class or source file
 * changes. A SingleThreadModel servlet (singleThreaded) serves one request at a time. Each one
 * has a management bean while it is loaded.
 */
public class ServletInstanceInfo implements ServletCallBackIf
{
  public HttpApplication application;
  public ByteString name;
  public Class type;
  public Servlet servlet;
  public ServletConfig config;
  public JSPPage page;
  public File file;
  public long binaryLastModified;
  public File sourceFile;
  public long sourceLastModified;
  /**
   * When true, service() synchronizes on servlet, so servlet must be loaded before such a
   * dispatch.
   */
  public long lastModifiedCheck;
  public boolean autoReload;
  public boolean shared;
  public boolean singleThreaded;
  public boolean invalidated;
  public String runAsRoleName;

  /**
   * Takes the servlet out of service; later lookups must load it again.
   */
  public void destroy()
  {
    invalidated = true;
    if (servlet != null)
      servlet.destroy();
  }
}
