/*
 * Builds the web-app's descriptor lazily on the first getConfiguration call and keeps it for later
 * calls. The method is synchronized, so concurrent callers share one instance. The parent
 * context's configuration is built first and passed in. The path is resolved against baseURL: a
 * plain local file that is not a WAR is parsed as one settings file with init(url). Anything else
 * is opened as a naming context and taken through init, an optional deployment URL and
 * initDeployment.
 */
package com.dorbevel.server.http;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.util.ConfigUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A web-app configuration read from XML: either one settings file (such as the global web-app
 * file, read on its own) or a web module, a directory or WAR holding WEB-INF/web.xml whose vendor
 * settings (orion-web.xml) live in appPath when given. The parent context's configuration supplies
 * inherited defaults.
 */
public class XMLHttpApplicationConfigContext implements HttpApplicationConfigContext
{
  private EnterpriseArchive archive;
  private String name;
  private URL baseURL;
  private String path;
  private HttpApplicationConfigContext parentContext;
  private String appPath;
  private UserManager userManager;
  private boolean warCopied;
  private HttpApplicationDescriptor configuration;

  public XMLHttpApplicationConfigContext(EnterpriseArchive archive, String name, URL baseURL, String path,
                                         HttpApplicationConfigContext parentContext, String appPath,
                                         UserManager userManager, long reloadInterval, boolean development,
                                         boolean warCopied)
  {
    this.archive = archive;
    this.name = name;
    this.baseURL = baseURL;
    this.path = path;
    this.parentContext = parentContext;
    this.appPath = appPath;
    this.userManager = userManager;
    this.warCopied = warCopied;
  }

  public HttpApplicationConfig getConfiguration() throws InstantiationException
  {
    return getConfiguration(true);
  }

  public synchronized HttpApplicationConfig getConfiguration(boolean create) throws InstantiationException
  {
    // getConfiguration(false) only looks and returns null until a configuration has been built.
    if (configuration != null || !create)
      return configuration;

    // Resolved before the try block, so a failure of the parent propagates as the parent's own
    // InstantiationException.
    HttpApplicationDescriptor parent = parentContext == null ? null : (HttpApplicationDescriptor) parentContext.getConfiguration();
    try
    {
      URL url = ConfigUtils.getURL(baseURL, path);
      File file = url.getProtocol().equals("file") ? new File(url.getFile()) : null;
      // A path ending in .war in any letter case, or a copied WAR, counts as a module even when it
      // is a single local file; for example, "shop.WAR" gives true.
      boolean wared = warCopied || path.toLowerCase().endsWith(".war");
      HttpApplicationDescriptor d = new HttpApplicationDescriptor(archive, name, parent, userManager, wared);
      // A URL that is not a file URL gives a null file and always takes the module route.
      if (file != null && file.isFile() && !wared)
      {
        // a single settings file
        try
        {
          d.init(url);
        }
        catch (InstantiationException e)
        {
          throw new InstantiationException("Error parsing " + url + ": " + e.getMessage());
        }
      }
      else
      {
        d.setContext(ContextUtils.getContext(url, false));
        d.setURL(url);
        d.init();
        if (appPath != null)
          d.setDeploymentURL(new File(appPath).toURL());
        d.initDeployment();
      }
      // Stored only after every step succeeds, so a failed build leaves configuration null and a
      // later call tries again.
      configuration = d;
      return d;
    }
    catch (IOException e)
    {
      // Only I/O failures are rewrapped with the name and path; an InstantiationException from the
      // steps above passes through unchanged.
      throw new InstantiationException("Error reading web-app " + name + " at " + path + ": " + e.getMessage());
    }
  }
}
