package com.dorbevel.server.http;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import com.dorbevel.server.Application;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.http.deployment.MimeMapping;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.server.http.deployment.ServletMapping;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionContext;
import oracle.oc4j.admin.management.util.NotifyingMap;

/**
 * Serves static files for one web application, with an in-memory cache, byte ranges and
 * conditional headers, and holds the servlet instances of the application keyed by name.
 */
public class HttpApplication
  implements HttpSessionContext,
             ServletContext,
             ContextContainer,
             JSPPageCompilationContext,
             AttributeContainer
{
  /**
   * When true, a file whose canonical path differs from its real path is refused, and the refusal
   * is cached.
   */
  private static final boolean DISALLOW_ALIAS = SystemUtils.getSystemBoolean("http.file.allowAlias", false);
  HttpApplicationConfig config;
  protected Application application;
  protected ServletMapping servletMappings[] = new ServletMapping[0];
  protected ServletMapping postServletMappings[];
  /**
   * This raw map is also the monitor for servlet loading. Its values are a ServletInstanceInfo
   * once loaded, or a plain Object while some thread is loading that servlet, so readers casting
   * to ServletInstanceInfo get a ClassCastException during a load.
   */
  private Map servletInstancesLock = new ConcurrentReaderHashMap();
  private Map servletInstances = new NotifyingMap(servletInstancesLock);
  protected long lastModifiedCheckExpires;
  HttpSite site;
  /**
   * Keyed both by raw ByteString and by collapsed String path. NULL_FILE marks a path known to
   * have no file, so misses are cached too.
   */
  private ConcurrentReaderHashMap filePaths = new ConcurrentReaderHashMap();
  private static final File NULL_FILE = new File("");
  protected final ConcurrentReaderHashMap cachedFiles = new ConcurrentReaderHashMap();
  static final byte[] PRECONDITION_FAILED_MESSAGE = "<HTML><HEAD><TITLE>412 Precondition Failed</TITLE></HEAD><BODY><H1>412 Precondition Failed</H1></BODY></HTML>".getBytes();

  public void includeGeneric
  (
    ServletRequest _genericRequest,
    ServletResponse _genericResponse,
    File _file,
    ByteString _requestURI,
    boolean _includeOnly,
    FileInformation _fileInformation
  )
    throws ServletException, IOException
  {
    try
    {
      HttpServletRequest request;
      HttpServletResponse response; 

      try
      {
        request = (HttpServletRequest)_genericRequest;
        response = (HttpServletResponse)_genericResponse; 
      }
      catch(ClassCastException ce)
      {
        if(!(_genericRequest instanceof HttpServletRequest)) throw new ClassCastException(_genericRequest.getClass().getName() + " does not implement javax.servlet.http.HttpServletRequest, if you're extending javax.servlet.ServletRequestWrapper then try extending javax.servlet.http.HttpServletRequestWrapper instead");
        else throw new ClassCastException(_genericResponse.getClass().getName() + " does not implement javax.servlet.http.HttpServletResponse, if you're extending javax.servlet.ServletResponseWrapper then try extending javax.servlet.http.HttpServletRequestWrapper instead");
      }
      
      File localizedFile = null;

      String filePath = _file.getPath();

      FileInformation fileInformation = _fileInformation;

      long fileLastModified;
      // A cached entry is checked against the disk at most once per lastModifiedCheckExpires ms,
      // under HttpDateFormat.lock. If the date changed, the entry is ignored and the file is read
      // and cached again. For example, with 2000 ms, a check at 10000 schedules the next one after
      // 12000.
      if(fileInformation == null)
      {
        synchronized(cachedFiles)
        {
          ByteString lookupInfo = _requestURI;
          
          fileInformation = (FileInformation)cachedFiles.get(lookupInfo);
        }
        if(fileInformation != null)
        {
          fileLastModified = fileInformation.modifiedDate;
            
          synchronized(HttpDateFormat.lock)
          {
            if(fileInformation.lastModifiedCheckExpires < HttpDateFormat.currentTimeLong)
            {
              fileInformation.lastModifiedCheckExpires = HttpDateFormat.currentTimeLong + lastModifiedCheckExpires;
              if(fileInformation.modifiedDate != _file.lastModified())
              {
                fileLastModified = _file.lastModified();
                fileInformation = null;
              }
            }
          }
        }
        else fileLastModified = _file.lastModified();
      }
      else fileLastModified = fileInformation.modifiedDate;

      int fileLength;
      byte[] eTag = null;
      if(fileInformation != null)
      {
        fileLength = fileInformation.data.length;
        eTag = fileInformation.eTag;
      }
      else
      {
        // The length is narrowed to int, so the range and buffer arithmetic below assumes files
        // under 2 GB.
        fileLength = (int)_file.length();

        if(site.sendETag) eTag = getETag(filePath, fileLength, fileLastModified);
      }
        
      // An include must leave the including response's headers alone.
      if(!_includeOnly)
      {
        response.setDateHeader("Last-Modified", fileLastModified);
        response.setContentLength(fileLength);
      }

      String method = request.getMethod();
      // HEAD returns after Last-Modified and Content-Length are set, giving headers without a
      // body.
      if(method == "GET" || method == "POST")
      {
        // Content is sent below
      }
      else if(method == "HEAD")
      {
        return;
      }
      else if(method == "DELETE")
      {
        if(request.getProtocol().endsWith("1.1")) response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "DELETE is not supported by this URL");
        else response.sendError(HttpServletResponse.SC_BAD_REQUEST, "DELETE is not supported by this URL");
        return;
      }
      else if(method == "OPTIONS")
      {
        response.setHeader("Allow", "GET, HEAD, OPTIONS, TRACE");
        return;
      }
      else if(method == "TRACE")
      {
        String CRLF = "\r\n";
        String responseString = "TRACE " + request.getRequestURI() + " " + request.getProtocol();
        Enumeration reqHeaderEnum = request.getHeaderNames();
        while(reqHeaderEnum.hasMoreElements())
        {
          String headerName = (String) reqHeaderEnum.nextElement();
          // Credential headers are left out of the echoed request.
          if(isCredentialHeader(headerName)) continue;
          responseString += CRLF
           + headerName + ": " + request.getHeader(headerName);
        }
        responseString += CRLF;
        int responseLength = responseString.length();
        response.setContentType("message/http");
        response.setContentLength(responseLength);
        ServletOutputStream out = response.getOutputStream();
        out.print(responseString);
        out.close();
        return;
      }
      else
      {
        if(request.getProtocol().endsWith("1.1"))
          response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method + " is not supported by this URL");
        else
          response.sendError(HttpServletResponse.SC_BAD_REQUEST, method + " is not supported by this URL");
        return;
      }

      int start, end;
      start = end = -1;

      // Handle modified checking unless we're performing an include
      if(!_includeOnly)
      {
        // True means a 304 or 412 has already been written.
        if(checkModifieds(request, response, fileLastModified)) return;


        // Handle byte ranges
        try
        {
          String interval = request.getHeader("range");
          if(interval != null && interval.startsWith("bytes="))
          {
            // Check If-Range
            String ifRange = request.getHeader("if-range");
            // Ranges apply only when If-Range is absent or is a date equal to Last-Modified to the
            // second. A quoted, ETag-style If-Range always gets the whole file.
            if(ifRange == null || (!ifRange.startsWith("\"") && HttpDateFormat.parse(ifRange).getTime() / 1000L == fileLastModified / 1000L))
            {
              interval = interval.substring(6);
              StringTokenizer tokenizer = new StringTokenizer(interval, ", ");
              List starts = new ArrayList();
              List ends = new ArrayList();

              int suggestedContentLength = 0;
              while(tokenizer.hasMoreElements() && starts != null)
              {
                String rangeString = tokenizer.nextToken();
                int lineIndex = rangeString.indexOf('-');
                if(lineIndex < 0)
                {
                  starts = null;
                }
                else
                {
                  int parseSectionStart;
                  int parseSectionEnd;

                  if(lineIndex == 0)
                  {
                    // Last x bytes
                    parseSectionEnd = Integer.parseInt(rangeString.substring(1));
                    // Suffix range: "-300" on a 2000-byte file gives bytes 1700 to 1999. A suffix
                    // longer than the file makes the start negative, so the range is rejected.
                    parseSectionStart = fileLength - parseSectionEnd;
                    parseSectionEnd = fileLength - 1;
                  }
                  else if(lineIndex == rangeString.length() - 1)
                  {
                    // Starting at byte x
                    parseSectionStart = Integer.parseInt(rangeString.substring(0, lineIndex));
                    parseSectionEnd = fileLength - 1;
                  }
                  else
                  {
                    // specified range
                    parseSectionStart = Integer.parseInt(rangeString.substring(0, lineIndex));
                    parseSectionEnd = Integer.parseInt(rangeString.substring(lineIndex + 1, rangeString.length()));
                  }

                  // One invalid token clears starts, and the whole file is then sent with status
                  // 200.
                  if(parseSectionStart < 0 || parseSectionEnd < 0 || parseSectionStart > parseSectionEnd || parseSectionEnd >= fileLength)
                    starts = null;
                  else
                  {             
                    starts.add(new Integer(parseSectionStart));
                    ends.add(new Integer(parseSectionEnd));
                    suggestedContentLength += end - start + 1;
                  }
                }
              }

              if(starts != null && !(starts.size() < 1))
              {
                // send the partial content
                // TODO: multipart/bytes (when multiple ranges specified)

                fileInformation = null;

                // Clearing fileInformation sends the response down the disk path, the only one
                // that honours start and end. A 206 is set up only for exactly one valid range.
                if(starts.size() == 1)
                {
                  start = ((Integer)starts.get(0)).intValue();
                  // From here end is exclusive. For "bytes=500-999" on 2000 bytes, start is 500
                  // and end is 1000, giving length 500 and Content-Range "bytes 500-999/2000".
                  end = ((Integer)ends.get(0)).intValue() + 1;
                  response.setStatus(response.SC_PARTIAL_CONTENT);
                  response.setContentLength(end - start);
                  response.setHeader("Content-Range", "bytes " + start + '-' + (end - 1) + '/' + fileLength);
                }
              }
            }
          }
        }
        catch(ParseException pe)
        {
          // The If-Range date was invalid
        }
        catch(NumberFormatException ne)
        {
          // Malformed range; the whole file is sent
        }


      }

      try
      {
        // just send the file
        byte cache[];
        if(fileInformation == null)
        {
          FileInputStream in = new FileInputStream(_file);

          // Files over 100 KB and every range response stream from disk and are never cached.
          // Smaller files are read whole and cached under the request URI.
          if(fileLength > 100 * 1024 || (start >= 0 && end >= 0))
          {
            // fileLength now counts the bytes still to send, and the first start bytes are
            // skipped.
            if(end >= 0) fileLength = end - start;
            OutputStream out = response.getOutputStream();
            if(start > 0)
            {
              in.skip(start);
            }

            int bufCount = 100 * 1024;
            byte buf[] = new byte[bufCount];
          
            // Whole 100 KB buffers go out while more than one buffer remains. The remainder
            // follows.
            while(fileLength > bufCount)
            {
              in.read(buf);
              out.write(buf);
              fileLength -= bufCount;
            }

            // read the remainder
            in.read(buf, 0, fileLength);
            out.write(buf, 0, fileLength);

            in.close();

            return;
          }

          // construct the byte array
          cache = new byte[fileLength];
          in.read(cache);
          in.close();

          synchronized(cachedFiles)
          {
            // The key is cloned so the cache does not share the caller's ByteString.
            ByteString toPut = (ByteString)_requestURI.clone();
            cachedFiles.put(toPut, new FileInformation
              (
                _file.lastModified(),
                cache,
                ("Last-Modified: " + HttpDateFormat.format(fileLastModified)).getBytes(),
                ("Content-Length: " + String.valueOf(fileLength)).getBytes(),
                null,
                null, _file,
                getExpires(_requestURI)
              )
            );
          }
        }
        else
        {
          cache = fileInformation.data;
          
          fileInformation.flags |= 1;
        }

        // Send the resource
        try
        {
          OutputStream out = response.getOutputStream();
          out.write(cache, 0, cache.length);
        }
        catch(IllegalStateException ie)
        {
          // If the servlet utilizes the writer instead of the output stream, cast the cache to chars
          PrintWriter writer = response.getWriter();
          for(int i = 0; i < cache.length; i++) writer.write(cache[i]);
        }
      }
      catch(ClassCastException cce)
      {
      }
    }
    catch(IOException ie)
    {
      // Content-Length is cleared before the failure propagates.
      _genericResponse.setContentLength(-1);
      throw ie;
    }
  }

  private static boolean isCredentialHeader(String headerName)
  {
    return "cookie".equalsIgnoreCase(headerName)
      || "authorization".equalsIgnoreCase(headerName)
      || "proxy-authorization".equalsIgnoreCase(headerName);
  }

  /**
   * With flushClass, reset() rebuilds the application state. Otherwise only the named instance is
   * dropped, unregistered if shared, and marked invalidated for threads still holding it.
   */
  public synchronized void flushServlet(ByteString name, boolean flushClass)
  {
    synchronized(servletInstancesLock)
    {
      if(flushClass) // Wait a moment! Don't flush the class, reset() the servlets, ok?
      {
        try
        {
          reset(); // Refresh data based on whatever was updated
        }
        catch(InstantiationException ie)
        {
      	    log("Error resetting state: " + ie);
        }
      }
      else // nope, just flush the servlet instance but not the class
      {
        ServletInstanceInfo info;
        try
        {
         // A loading Object under this name counts as absent, and nothing is removed.
         info = (ServletInstanceInfo)servletInstances.get(name);
        }catch(ClassCastException cce){info=null;}
        if(info == null) return;
        servletInstances.remove(name);
        if(info.shared) site.server.removeSharedServlet(info.name);
        info.invalidated = true;
      }
    }
    return;
  }

  /**
   * Dates are compared in whole seconds and unparseable headers are ignored. A file modified at
   * 12:00:00.750 and an If-Modified-Since of 12:00:00 compare equal, giving a 304. An
   * If-Unmodified-Since earlier than Last-Modified gives a 412 with a fixed HTML body.
   */
  protected boolean checkModifieds(HttpServletRequest request, HttpServletResponse response, long fileLastModified)
    throws IOException
  {

  // Check If-Modified-Since
      String ifModifiedSince = request.getHeader("if-modified-since");
      if(ifModifiedSince != null)
      {
        try
        {
          if(HttpDateFormat.parse(ifModifiedSince).getTime() / 1000L >= fileLastModified / 1000L)
          {
            response.setStatus(response.SC_NOT_MODIFIED);
            response.setContentLength(-1);

            return true;
          }
        }
        catch(ParseException pe)
        {
          // if the date is invalid
        }
      }

      // Check If-Unmodified-Since
      String ifUnmodifiedSince = request.getHeader("if-unmodified-since");
      if(ifUnmodifiedSince != null)
      {
        try
        {
          if(HttpDateFormat.parse(ifUnmodifiedSince).getTime() / 1000L < fileLastModified / 1000L)
          {
            response.setStatus(response.SC_PRECONDITION_FAILED);
            response.setContentType("text/html");
            response.setContentLength(PRECONDITION_FAILED_MESSAGE.length);
            OutputStream out = response.getOutputStream();
            out.write(PRECONDITION_FAILED_MESSAGE);

            return true;
          }
        }
        catch(ParseException pe)
        {
          // if the date is invalid
        }

      }

      return false;
  }

  /**
   * Returns null for null properties. Values are taken from byteStringCache.
   */
  public Map mapChainingHandlers(Properties _properties)
  {
    if(_properties == null) return null;
    Map handlers = new HashMap();
    Iterator it = _properties.entrySet().iterator();
    while(it.hasNext())
    {
      Map.Entry e = (Map.Entry)it.next();
      String key = (String)e.getKey();
      ByteString value = application.getServer().byteStringCache.getByteString((String)e.getValue());
      handlers.put(key, value);
    }
    return handlers;
  }

  /**
    Maps the extensions to the appropriate content types.
  */
  public Map mapContentTypes(List _contentTypeProperties)
  {
    //
    // Map the content type extensions
    //
    Iterator it;
    Map map;

    map = new HashMap();
    it = _contentTypeProperties.iterator();
    List postMappings = new ArrayList();
    while(it.hasNext())
    {
      ContentType type = new ContentType();
      MimeMapping mimeMapping = (MimeMapping)it.next();

      // entry of mime mapping
      String key;

      // Store the extension
      key = (String)mimeMapping.getKey();

      type.extension = application.getServer().byteStringCache.getByteString(key.getBytes());
      // Store the mime type
      type.name = (String)mimeMapping.getValue();
      type.nameArray = application.getServer().byteStringCache.getByteString(((String)mimeMapping.getValue()).getBytes());
      if(mimeMapping.getRequestHandler() != null)
        type.handlerName = application.getServer().byteStringCache.getByteString(mimeMapping.getRequestHandler().getBytes());
      
      // An extension servlet mapping whose suffix is "." plus this key moves from servletMappings
      // to postServletMappings and becomes the handler for the type. It replaces any request
      // handler named by the mime mapping.
      String abbrev = "." + key;
      if(servletMappings != null)
      {
        for(int i = 0; i < servletMappings.length; i++)
        {
          ServletMapping mapping = servletMappings[i];
          // type 2 is an extension mapping
          if(mapping.getType() != 2) continue;
          else if(!mapping.getSuffix().toString().equals(abbrev)) continue;
          postMappings.add(mapping);
          type.handler = mapping.getServletInfo();
          type.handlerName = mapping.getServletNameAsByteString();
          // Removing shifts later mappings down, so i-- revisits the same index. With 3 mappings
          // and a match at 1, the new array holds old 0 and 2, and index 1 is checked again.
          // Removing the last one sets servletMappings to null.
          ServletMapping[] newMappings = new ServletMapping[servletMappings.length - 1];
          System.arraycopy(servletMappings,0,newMappings,0,i);
          System.arraycopy(servletMappings,i+1,newMappings,i,newMappings.length - i);
          if(newMappings.length == 0)
          {
            servletMappings = null;
            break;
          }
          else servletMappings = newMappings;
          i--;
        }
      }

      ByteString byteKey = application.getServer().byteStringCache.getByteString(key);
      // A ByteString holding any ASCII capital is cloned before lowercasing, so the one from
      // byteStringCache is not changed in place. Map keys are lowercase extensions.
      for(int i = 0; i < byteKey.length; i++)
      {
        if(byteKey.data[i + byteKey.offset] >= 0x41 && byteKey.data[i + byteKey.offset] <= 0x5A)
        {
          byteKey = (ByteString)byteKey.clone();
        }
      }
      byteKey.makeLowerCase();

      map.put(byteKey, type);
    }

    // postServletMappings is replaced only when at least one mapping moved.
    if(!postMappings.isEmpty()) postServletMappings = (ServletMapping[])postMappings.toArray(new ServletMapping[postMappings.size()]);
    return map;
  }

  private File getFileForPath(ByteString _rawPath)
    throws IOException
  {
    File file;
    file = (File)filePaths.get(_rawPath);
    if(file != null)
    {
      if(file == NULL_FILE) return null;
      return file;
    }

    String path = _rawPath.toString();
	
    // A non-empty raw path that converts to an empty string is given a non-empty path, so it does
    // not resolve like the empty path.
    if(_rawPath.length != 0 && path.length() == 0) path = "/\ufffd";

    path = collapseParentDirs(path);

    // If the path without the parent dirs is already cached, return
    file = (File)filePaths.get(path);
    if(file != null)
    {
      if(file == NULL_FILE) return null;
      return file;
    }

    // Resolution and both cache writes happen under one lock.
    synchronized(filePaths)
    {
      String realPath = getRealPath(path, false);
      if(realPath == null)
      {
        // don't look it up again
        filePaths.put(_rawPath.clone(), NULL_FILE);
        filePaths.put(path, NULL_FILE);
        return null;
      }

      file = new File(realPath);
      file = file.getCanonicalFile();

      if(DISALLOW_ALIAS && !file.getCanonicalPath().equals(realPath))
      {
        // don't look it up again
        filePaths.put(_rawPath.clone(), NULL_FILE);
        filePaths.put(path, NULL_FILE);
        return null;
      }

      filePaths.put(_rawPath.clone(), file);
      filePaths.put(path, file);
      
      return file;
    }
  }

  // Returns an active instance of the servlet loaded by the class loader
  protected ServletInstanceInfo findServlet(ByteString name)
    throws ServletException
  {
    ByteString clonedName = null;
    ServletInstanceInfo info;

    try
    {
      info = (ServletInstanceInfo)servletInstances.get(name);
      if(info == null)
      {
        synchronized(servletInstancesLock)
        {
          info = (ServletInstanceInfo)servletInstances.get(name);
          if(info == null)
          {
            if(clonedName == null) clonedName = getApplication().getServer().byteStringCache.getByteString(name);
            servletInstances.put(clonedName, new Object());
          }
        }
      }
    }
    catch(ClassCastException ce)
    {
      // Another thread is loading the servlet; wait until it is done
      Object loaderObject;
      synchronized(servletInstancesLock)
      {
        info = null;
        while(info == null)
        {
          loaderObject = servletInstances.get(name);
          if(loaderObject instanceof ServletInstanceInfo)
          {
            info = (ServletInstanceInfo)loaderObject;
            break;
          }
          else if(loaderObject == null) break;
          else try{servletInstancesLock.wait(500);}catch(InterruptedException ie){}
        }
      }
    }

    if(info != null && info.autoReload)
    {
      // Reload checks run at most every 2000 ms. A stale page, a newer binary or a changed source
      // timestamp resets the application and looks the servlet up again.
      if(info.lastModifiedCheck < HttpDateFormat.currentTimeLong && info.file != null)
      {
        info.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000;

        if((info.page != null && !info.page.isUpToDate()) || info.file.lastModified() > info.binaryLastModified || (info.sourceFile != null && info.sourceFile.lastModified() != info.sourceLastModified))
        {
          synchronized(servletInstancesLock)
          {
            // The flush happens only if the map still holds this exact instance, so a reload
            // already done by another thread is not repeated.
            if(servletInstances.get(name) == info) flushServlet(info.name, true);
          }

          return findServlet(name);
        }
      }
    }
    try
    {
      if(info== null)
      {
        Object compilerObject = null;

        synchronized(servletInstancesLock)
        {
          compilerObject = servletInstances.get(name);

          // Try to load the servlet
          try
          {
            info = loadServlet(name);
            if(clonedName == null) clonedName = getApplication().getServer().byteStringCache.getByteString(name);
            servletInstances.put(clonedName, info);
            servletInstancesLock.notifyAll();
          }
          finally
          {
            // Only this thread's claim Object is removed, and only when loading threw. Waiters are
            // woken so they stop waiting on a load that will never finish.
            if(servletInstances.get(name) == compilerObject)
            {
              servletInstances.remove(name);
              servletInstancesLock.notifyAll();
            }
          }
        }
      }
    }
    catch(ClassNotFoundException cnfe)
    {
      // A missing class with no descriptor returns null, which callers treat as "no such servlet".
      // With a descriptor, the message lists where the class was expected, or gives the short form
      // if the naming lookup fails.
      if(config.getServletDescriptor(name.toString(), false) == null)
      {
	    // The name of the servlet was not found
        return null;
      }

      String className;
      if(config.getServletDescriptor(name.toString(),false).getClassName() != null) className = config.getServletDescriptor(name.toString(),false).getClassName();
      else className = name.toString();

	  try
	  {
        if(config.getContext() != null)
        {
          throw new ServletException("Error instantiating servlet '" + name + "' (servlet class not found, make sure it exists at " + config.getContext() + "/WEB-INF/classes/" + className.replace('.', '/').concat(".class") + ", in a jar in " + config.getContext().getNameInNamespace() + "/WEB-INF/lib/, in an orion-web.xml specified classpath or global server classpath)");
        }
	  } catch(NamingException ne) {}
	  throw new ServletException("Error instantiating servlet '" + name + "' (servlet class not found)");
      
    }
    catch(ServletException se)
    {
      throw se;
    }
    catch(Throwable t)
    {
      log("Error initializing servlet", t);
      throw new ServletException("Error initializing servlet", t);
    }
    return info;
  }

  /**
   * Servlets and JSPs marked load-on-startup are loaded in ServletDescriptor sort order. A failure
   * is logged and the rest still load.
   */
  public void initPreloadServlets()
  {
    // Preload any servlets
    List descriptors = config.getServlets();
    List preloadServlets = new ArrayList();
    for(int i = 0; i < descriptors.size(); i++)
    {
      ServletDescriptor d = (ServletDescriptor)descriptors.get(i);
      if(d.getLoadOnStartup()) preloadServlets.add(d);
    }
    descriptors = config.getJSPs();
    for(int i = 0; i < descriptors.size(); i++)
    {
      ServletDescriptor d = (ServletDescriptor)descriptors.get(i);
      if(d.getLoadOnStartup()) preloadServlets.add(d);
    }

    // Sort the startup servlets
    Collections.sort(preloadServlets);
    
    // Load in order
    for(Iterator i = preloadServlets.iterator(); i.hasNext();)
    {
      ServletDescriptor descriptor = (ServletDescriptor)i.next();

      try
      {
        ServletInstanceInfo info = findServlet(new ByteString(descriptor.getName()));
        if(info == null) log("load-on-startup servlet " + descriptor.getName() + " not found");
      }
      catch(ServletException se)
      {
        log("Error preloading servlet", se);
      }
    }
  }
}
