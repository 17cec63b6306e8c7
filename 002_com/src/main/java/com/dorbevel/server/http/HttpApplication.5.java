package com.dorbevel.server.http;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.util.ArrayUtils;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.ByteString;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSessionContext;

public class HttpApplication implements HttpSessionContext, ServletContext, ContextContainer, JSPPageCompilationContext, AttributeContainer
{
  final static byte[] PRECONDITION_FAILED_MESSAGE =
                      "<HTML><HEAD><TITLE>304 Not Modified</TITLE></HEAD><BODY><H1>412 Precondition Failed</H1></BODY></HTML>".getBytes();
  protected long lastModifiedCheckExpires;

  boolean internationalizeResources;

  HttpSite site;
  protected final ConcurrentReaderHashMap cachedFiles = new ConcurrentReaderHashMap();

  /**
   * Serves a static file: answers conditional and range requests,
   * handles the non-GET/POST methods and caches small files.
   */
  public void include(ServletRequest genericRequest,
                      ServletResponse genericResponse,
                      File file, ByteString requestURI,
                      boolean include, FileInformation info)
    throws ServletException, IOException
  {
    try
    {
      DorbevelHttpServletRequest request = (DorbevelHttpServletRequest) genericRequest;
      DorbevelHttpServletResponse response = (DorbevelHttpServletResponse) genericResponse;

      File localizedFile = internationalizeResources ? request.localize(file, info, false) : null;
      if (localizedFile != null)
      {
        file = localizedFile;
        info = null;
        requestURI = request.requestURI;
      }

      String filePath = file.getPath();

      long fileLastModified;
      if (info == null)
      {
        synchronized (cachedFiles)
        {
          ByteString lookupInfo = requestURI;
          info = (FileInformation)
            cachedFiles.get(lookupInfo);
        }
        if (info != null)
        {
          fileLastModified = info.modifiedDate;
          synchronized (HttpDateFormat.lock)
          {
            if (info.lastModifiedCheckExpires < HttpDateFormat.currentTimeLong)
            {
              info.lastModifiedCheckExpires = HttpDateFormat.currentTimeLong + lastModifiedCheckExpires;
              if (info.modifiedDate != file.lastModified())
              {
                fileLastModified = file.lastModified();
                info = null;
              }
            }
          }
        }
        else
          fileLastModified = file.lastModified();
      }
      else
        fileLastModified = info.modifiedDate;

      int fileLength;
      byte[] eTag = null;
      if (info != null)
      {
        fileLength = info.data.length;
        eTag = info.eTag;
      }
      else
      {
        fileLength = (int) file.length();
        if (response.outputFetchStatus == 2)
          response.writer.flush();
        if (response.out != null && response.out.contentLength > 0)
          fileLength += response.out.contentLength;
        if (site.sendETag)
          eTag = getETag(filePath, fileLength, fileLastModified);
      }

      if (!include)
      {
        request.requestURI = requestURI;

        if (info != null)
        {
          response.lastModifiedHeader = info.lastModifiedHeader;
          response.contentLengthHeader = info.contentLengthHeader;
          response.eTagHeader = info.eTagHeader;
          response.lastModified = fileLastModified;
          response.contentLength = fileLength;
          if (info.expires != 0)
          {
            if (info.expires == -1)
              response.expiresHeader = HttpDateFormat.neverExpiresHeader;
            else
              response.expiresHeader = ("Expires: " + HttpDateFormat.format(System.currentTimeMillis() + (info.expires * 1000L))).getBytes();
          }
        }
        else
        {
          response.lastModifiedHeader = ("Last-Modified: " + HttpDateFormat.format(fileLastModified)).getBytes();
          response.lastModified = fileLastModified;
          response.contentLengthHeader = ("Content-Length: " + fileLength).getBytes();
          if (site.sendETag)
            response.eTagHeader = ("ETag: " + new String(eTag)).getBytes();
          response.contentLength = fileLength;

          int expires = getExpires(requestURI);
          if (expires != 0)
          {
            if (expires == -1)
              response.expiresHeader = HttpDateFormat.neverExpiresHeader;
            else
              response.expiresHeader = ("Expires: " + HttpDateFormat.format(System.currentTimeMillis() + (expires * 1000L))).getBytes();
          }
        }
      }

      String method = request.method;

      if (method == "GET" || method == "POST")
      {
        int start = -1;
        int end = -1;

        if (!include && !response.isLoginOrErrorPage)
        {
          int lineStart = request.headerLineLength;
          int pos = lineStart + 5;
          byte[] input = request.getInput();
          try
          {
            int lineLength;

            while ((lineLength = ((char) input[lineStart] & 0xff) + (input[lineStart + 1] * 256)) != 0)
            {
              if (lineLength > 4)
              {
                if (input[pos - 3] == 'i' && input[pos - 2] == 'f' && input[pos - 1] == '-')
                {
                  while (input[pos] == DorbevelHttpServletRequest.IF_MODIFIED_SINCE_HEADER[pos - lineStart - 2])
                  {
                    pos++;
                    if ((pos - lineStart - 2) == DorbevelHttpServletRequest.IF_MODIFIED_SINCE_HEADER.length)
                    {
                      try
                      {
                        int i;
                        if (input[pos] == ' ')
                          i = pos + 1;
                        else
                        {
                          pos--;
                          i = pos + 1;
                        }
                        if ((HttpDateFormat.parse(input, i, lineStart + lineLength - pos - 1).getTime() / 1000) >= (fileLastModified / 1000))
                        {
                          int lengthPos = lineStart + lineLength - 1;
                          int testLength = 0;
                          int base = 1;
                          while ((input[lengthPos] >= '0') && (input[lengthPos] <= '9'))
                          {
                            testLength += (input[lengthPos--] - '0') * base;
                            base *= 10;
                          }

                          if (input[lengthPos] != '=' ||
                              input[lengthPos - 1] != 'h' ||
                              input[lengthPos - 2] != 't' ||
                              input[lengthPos - 3] != 'g' ||
                              input[lengthPos - 4] != 'n' ||
                              input[lengthPos - 5] != 'e' ||
                              input[lengthPos - 6] != 'l' ||
                              (testLength == fileLength))
                          {
                            response.status = 304;
                            response.contentLength = -1;
                            response.contentLengthHeader = null;
                            response.lastModifiedHeader = null;
                            response.lastModified = -1;
                            response.eTagHeader = null;

                            return;
                          }
                        }
                      }
                      catch (ParseException e) {}
                      break;
                    }
                  }
                }
              }
              pos = lineStart + 5;

              if (lineLength > 4 &&
                  input[pos - 3] == 'i' && input[pos - 2] == 'f' && input[pos - 1] == '-')
              {
                do
                {
                  if (input[pos] != DorbevelHttpServletRequest.IF_UNMODIFIED_SINCE_HEADER[pos - lineStart - 2])
                    break;

                  pos++;

                  if (((pos - lineStart - 2) == DorbevelHttpServletRequest.IF_UNMODIFIED_SINCE_HEADER.length))
                  {
                    try
                    {
                      int i;
                      if (input[pos] == ' ')
                        i = pos + 1;
                      else
                      {
                        pos--;
                        i = pos + 1;
                      }
                      if ((HttpDateFormat.parse(input, i, lineStart + lineLength - pos - 1).getTime() / 1000) < (fileLastModified / 1000))
                      {
                        int lengthPos = lineStart + lineLength - 1;
                        int testLength = 0;
                        int base = 1;
                        while ((input[lengthPos] >= '0') && (input[lengthPos] <= '9'))
                        {
                          testLength += (input[lengthPos--] - '0') * base;
                          base *= 10;
                        }

                        if (input[lengthPos] != '=' ||
                            input[lengthPos - 1] != 'h' ||
                            input[lengthPos - 2] != 't' ||
                            input[lengthPos - 3] != 'g' ||
                            input[lengthPos - 4] != 'n' ||
                            input[lengthPos - 5] != 'e' ||
                            input[lengthPos - 6] != 'l' ||
                            testLength != fileLength)
                        {
                          response.status = 412;
                          response.setContentType("text/html");
                          response.contentLengthHeader = null;
                          response.setContentLength(PRECONDITION_FAILED_MESSAGE.length);
                          OutputStream out = response.getOutputStream();
                          out.write(PRECONDITION_FAILED_MESSAGE);

                          return;
                        }
                      }
                    }
                    catch (ParseException e) {}
                    break;
                  }
                } while (true);
              }

              if (site.sendETag)
              {
                pos = lineStart + 5;
                if (lineLength > 4 &&
                    input[pos - 3] == 'i' && input[pos - 2] == 'f' && input[pos - 1] == '-')
                {
                  do
                  {
                    if (input[pos] != DorbevelHttpServletRequest.IF_MATCH_HEADER[pos - lineStart - 2])
                      break;

                    pos++;

                    if ((pos - lineStart - 2) == DorbevelHttpServletRequest.IF_MATCH_HEADER.length)
                    {
                      int i;
                      if (input[pos] == ' ')
                        i = pos + 1;
                      else
                      {
                        pos--;
                        i = pos + 1;
                      }
                      if (!ArrayUtils.compare(input, i, lineStart + lineLength - pos - 1, eTag, 0, eTag.length))
                      {
                        response.status = 412;
                        response.setContentType("text/html");
                        response.contentLengthHeader = null;
                        response.setContentLength(PRECONDITION_FAILED_MESSAGE.length);
                        OutputStream out = response.getOutputStream();
                        out.write(PRECONDITION_FAILED_MESSAGE);

                        return;
                      }
                      break;
                    }
                  } while (true);
                }

                pos = lineStart + 5;
                if (lineLength > 4 &&
                    input[pos - 3] == 'i' && input[pos - 2] == 'f' && input[pos - 1] == '-')
                {
                  do
                  {
                    if (input[pos] != DorbevelHttpServletRequest.IF_NONE_MATCH_HEADER[pos - lineStart - 2])
                      break;

                    pos++;

                    if ((pos - lineStart - 2) == DorbevelHttpServletRequest.IF_NONE_MATCH_HEADER.length)
                    {
                      int i;
                      if (input[pos] == ' ')
                        i = pos + 1;
                      else
                      {
                        pos--;
                        i = pos + 1;
                      }
                      if (ArrayUtils.compare(input, i, lineStart + lineLength - pos - 1, eTag, 0, eTag.length))
                      {
                        response.status = 412;
                        response.setContentType("text/html");
                        response.contentLengthHeader = null;
                        response.setContentLength(PRECONDITION_FAILED_MESSAGE.length);
                        OutputStream out = response.getOutputStream();
                        out.write(PRECONDITION_FAILED_MESSAGE);

                        return;
                      }
                      break;
                    }
                  } while (true);
                }
              }
              lineStart += lineLength;
              pos = lineStart + 5;
            }
          }
          catch (ArrayIndexOutOfBoundsException e) {}

          String interval = request.getHeader(DorbevelHttpServletRequest.RANGE_HEADER);

          if (interval != null && interval.startsWith("bytes="))
          {
            try
            {
              String ifRange = request.getHeader(DorbevelHttpServletRequest.IF_RANGE_HEADER);
              if (ifRange == null ||
                  site.sendETag &&
                  ifRange.startsWith("\"") &&
                  ifRange.equals(new String(eTag)) ||
                  !ifRange.startsWith("\"") &&
                  (HttpDateFormat.parse(ifRange).getTime() / 1000) == (fileLastModified / 1000))
              {
                int lengthPos = (ifRange == null) ? -1 : ifRange.length() - 1;
                int testLength = 0;
                int base = 1;
                while ((lengthPos >= 7) && (ifRange.charAt(lengthPos) >= '0') && (ifRange.charAt(lengthPos) <= '9'))
                {
                  testLength += (ifRange.charAt(lengthPos--) - '0') * base;
                  base *= 10;
                }

                if (ifRange == null ||
                    lengthPos < 7 ||
                    ifRange.charAt(lengthPos) != '=' ||
                    ifRange.charAt(lengthPos - 1) != 'h' ||
                    ifRange.charAt(lengthPos - 2) != 't' ||
                    ifRange.charAt(lengthPos - 3) != 'g' ||
                    ifRange.charAt(lengthPos - 4) != 'n' ||
                    ifRange.charAt(lengthPos - 5) != 'e' ||
                    ifRange.charAt(lengthPos - 6) != 'l' ||
                    (testLength == fileLength))
                {
                  interval = interval.substring(6);
                  StringTokenizer tokenizer = new StringTokenizer(interval, ", ");
                  List starts = new ArrayList();
                  List ends = new ArrayList();
                  int suggestedContentLength = 0;
                  while (tokenizer.hasMoreElements() && starts != null)
                  {
                    String rangeString = tokenizer.nextToken();
                    int lineIndex = rangeString.indexOf('-');
                    if (lineIndex < 0)
                      starts = null;
                    else
                    {
                      int parseSectionEnd;
                      int parseSectionStart;
                      if (lineIndex == 0)
                      {
                        parseSectionEnd = Integer.parseInt(rangeString.substring(1));
                        parseSectionStart = fileLength - parseSectionEnd;
                        parseSectionEnd = fileLength - 1;
                      }
                      else if (lineIndex == (rangeString.length() - 1))
                      {
                        parseSectionStart = Integer.parseInt(rangeString.substring(0, lineIndex));
                        parseSectionEnd = fileLength - 1;
                      }
                      else
                      {
                        parseSectionStart = Integer.parseInt(rangeString.substring(0, lineIndex));
                        parseSectionEnd = Integer.parseInt(rangeString.substring(lineIndex + 1, rangeString.length()));
                      }

                      if (parseSectionStart < 0 ||
                          parseSectionEnd < 0 ||
                          (parseSectionStart > parseSectionEnd) ||
                          parseSectionEnd >= fileLength)
                        starts = null;
                      else
                      {
                        starts.add(new Integer(parseSectionStart));
                        ends.add(new Integer(parseSectionEnd));
                        suggestedContentLength += (end - start + 1);
                      }
                    }
                  }

                  if (!(starts == null || starts.size() < 1))
                  {
                    info = null;

                    if (starts.size() == 1)
                    {
                      start = ((Integer) starts.get(0)).intValue();
                      end = ((Integer) ends.get(0)).intValue() + 1;

                      response.status = 206;
                      response.contentLengthHeader = ("Content-Length: " + (end - start)).getBytes();
                      response.contentLength = end - start;

                      response.setHeader("Content-Range", "bytes " + start + '-' + (end - 1) + '/' + fileLength);
                    }
                  }
                }
              }
            }
            catch (ParseException e) {}
            catch (NumberFormatException e) {}
          }
        }

        try
        {
          byte[] cache;

          if (info == null)
          {
            FileInputStream fileIn = new FileInputStream(file);
            if ((fileLength <= 100 * 1024) && (start < 0 || end < 0))
            {
              cache = new byte[fileLength];
              fileIn.read(cache);

              fileIn.close();

              synchronized (cachedFiles)
              {
                ByteString toPut = (ByteString) requestURI.clone();
                cachedFiles.put(toPut,
                                new FileInformation(file.lastModified(), cache,
                                                    response.lastModifiedHeader,
                                                    response.contentLengthHeader,
                                                    response.eTagHeader, eTag, file, getExpires(requestURI)));
              }
            }
            else
            {
              if (end >= 0)
                fileLength = end - start;

              if (start > 0)
                fileIn.skip(start);

              if (response.outputFetchStatus == 2)
              {
                PrintWriter out = response.getWriter();

                InputStreamReader r = new InputStreamReader(fileIn, response.getCharacterEncoding());
                char[] buf = new char[100 * 256];
                int count = 0;
                while ((count = r.read(buf)) != -1)
                  out.write(buf, 0, count);
                r.close();
              }
              else
              {
                OutputStream out = response.getOutputStream();
                byte[] cache1 = new byte[100 * 1024];

                while (fileLength > 100 * 1024)
                {
                  fileIn.read(cache1);
                  out.write(cache1);
                  fileLength -= 100 * 1024;
                }
                fileIn.read(cache1, 0, fileLength);
                out.write(cache1, 0, fileLength);
              }

              fileIn.close();

              return;
            }
          }
          else
          {
            cache = info.data;
            info.flags |= 1;
          }

          if (response.outputFetchStatus == 2)
          {
            PrintWriter out = response.getWriter();
            out.write(new String(cache, 0, cache.length, response.getCharacterEncoding()));
          }
          else
          {
            OutputStream out = response.getOutputStream();
            out.write(cache, 0, cache.length);
          }
        }
        catch (ClassCastException e) {}
      }
      else if (method == "HEAD")
        return;
      else if (method == "DELETE")
      {
        if (request.getProtocol().endsWith("1.1"))
          response.sendError(response.SC_METHOD_NOT_ALLOWED, "DELETE is not supported by this URL");
        else
          response.sendError(response.SC_BAD_REQUEST, "DELETE is not supported by this URL");

        return;
      }
      else if (method == "OPTIONS")
      {
        response.setHeader("Allow", "GET, HEAD, OPTIONS, TRACE");
        return;
      }
      else if (method == "TRACE")
      {
        String CRLF = "\r\n";

        String responseString = ("TRACE " + request.getRequestURI() + " " + request.getProtocol());
        for (Enumeration reqHeaderEnum = request.getHeaderNames(); reqHeaderEnum.hasMoreElements(); )
        {
          String headerName = (String) reqHeaderEnum.nextElement();
          responseString = responseString + CRLF + headerName + ": " + request.getHeader(headerName);
        }
        responseString = responseString + CRLF;
        int responseLength = responseString.length();

        response.setContentType("message/http");
        response.contentLengthHeader = null;
        response.setContentLength(responseLength);

        ServletOutputStream out = response.getOutputStream();
        out.print(responseString);
        out.close();

        return;
      }
      else if (request.getProtocol().endsWith("1.1"))
      {
        response.sendError(response.SC_METHOD_NOT_ALLOWED, method + " is not supported by this URL");
        return;
      }
      else
      {
        response.sendError(response.SC_BAD_REQUEST, method + " is not supported by this URL");
        return;
      }
    }
    catch (IOException e)
    {
      genericResponse.setContentLength(-1);
      throw e;
    }
  }

}
