/*
 * Serves one accepted HTTP connection on a pool thread. It reads and parses requests from the
 * socket, routes each one to a web application and writes the response, looping while the response
 * keeps the connection alive. run(Thread) owns the socket loop and its cleanup. processRequest
 * resolves the application, blocks protected directories, handles form-login submissions, and
 * applies access rules and filters before dispatching and running servlet chaining. The handler's
 * request and response pair and its fields carry state between the loop and processRequest. When
 * the monitoring gate is on, phase events and a transaction trace are started and later stopped or
 * aborted around each request.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ApplicationServerThreadPool;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.util.AwareRunnable;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import oracle.dms.console.DMSConsole;
import oracle.dms.instrument.PhaseEvent;
import oracle.dms.instrument.PhaseEventIntf;
import oracle.dms.instrument.TransTraceIntf;
import oracle.oc4j.server.ejb.httpSession.HttpSessionSharingSFSB;
import oracle.oc4j.server.ejb.httpSession.HttpSessionSharingSFSBHome;

import sun.security.action.GetIntegerAction;

/**
 * Implements AwareRunnable so it can be run with the executing thread; run(Thread) casts that
 * thread to ApplicationServerThread, so it must run on threads of that type.
 */
public class HttpRequestHandler implements AwareRunnable {
	/**
	 * Read once at class load, default false; when true, every exception caught in this class is
	 * printed as well as handled.
	 */
	public static final boolean DEBUG_HTTP_ERRORS = SystemUtils.getSystemBoolean("http.error.debug", false);

  private static final int WAIT_COUNT = 1;

  /**
   * handleHttpException copies this ByteString's data, offset and length into the request's
   * existing URI object, turning the URI into the root path.
   */
  private static final ByteString SLASH_BYTESTRING = new ByteString("/");
  /**
   * A request whose URI ends with this suffix is treated as a form-login submission, both before
   * dispatch and when no dispatcher is found.
   */
  private static final ByteString FORM_LOGIN_STRING = new ByteString("/j_security_check");
  private static final ByteString NOT_FOUND_SERVLET_NAME = new ByteString("com.dorbevel.server.http.NotFoundServlet");
  /**
   * Filled from the first application that reaches the filtered not-found path, then cached
   * statically and reused by every handler and application.
   */
  private static ServletInstanceInfo NOT_FOUND_SERVLET_INFO;

  public HttpServer server;
  /**
   * Candidate sites handed to request.init; handleHttpException falls back to the last element.
   */
  public HttpSite[] site;
  public Socket socket;

  /**
   * Input-buffer positions left by the previous request on this connection; processRequest stores
   * them at its end and the next request.init receives them; reset() zeroes them.
   */
  public int oldStartPos = 0;
  public int oldEndPos = 0;
  public DorbevelHttpServletRequest request;
  public DorbevelHttpServletResponse response;

  /**
   * When this is already set on entry to processRequest, the access-region test, form login,
   * resolution, the access controller and filters are all skipped and it is dispatched directly;
   * it is cleared after each request and on errors.
   */
  public RequestDispatcher currentDispatcher;

  /**
   * Started in processRequest and left running; run() stops them after the request, or aborts them
   * in its finally block when they were not stopped.
   */
  protected PhaseEventIntf processRequest;
  protected PhaseEventIntf contextProcessRequest;

  protected PhaseEventIntf parseRequest;

  // Timeout value for socket reads
  protected static int soTimeout =
    ((Integer)AccessController.doPrivileged(
         new GetIntegerAction(
                "oracle.j2ee.http.socket.timeout",
                15000))).intValue();
  
  // Socket linger time; a negative value leaves lingering off
  protected static int soLinger =
    ((Integer)AccessController.doPrivileged(
         new GetIntegerAction(
                "oracle.j2ee.http.socket.linger",
                -1))).intValue();

  /**
   * With create false, request and response stay null; with true they are wired exactly as in the
   * public constructor.
   */
  @SuppressWarnings("unused")
	protected HttpRequestHandler(HttpServer s, boolean create) {
    server = s;

    if(create) {
      request = new DorbevelHttpServletRequest();
      response = new DorbevelHttpServletResponse();
      request.response = response;
      response.request = request;
      request.handler = this;
      request.trackIO = false;
    }
  }

  /**
   * Builds the request/response pair once; each points at the other and the request points back to
   * this handler, and the same pair is reused for every request this handler serves.
   */
  public HttpRequestHandler(HttpServer s) {
    server = s;

    request = new DorbevelHttpServletRequest();
    response = new DorbevelHttpServletResponse();
    request.response = response;
    response.request = request;
    request.handler = this;
    request.trackIO = false;
  }

  /**
   * Clears only per-connection state; the request and response objects survive for the next
   * connection.
   */
  public void reset() {
    site = null;
    socket = null;
    oldStartPos = 0;
    oldEndPos = 0;
    isWaitingIO = false;
  }

  /**
   * run() truncates this buffer to the prefix and appends the thread's hash code, so a thread with
   * hash code 12345 is named HttpRequestHandler-12345 while it serves.
   */
  private StringBuffer nameBuffer
    = new StringBuffer("HttpRequestHandler-");
  private int nameOffset = nameBuffer.length();

	@Override
	public void run() {
    String oldName;
		Thread d = Thread.currentThread();
		oldName = d.getName();
    // Truncating first stops hash codes from earlier runs from piling up in the name.
    nameBuffer.setLength(nameOffset);
    nameBuffer.append(d.hashCode());
		d.setName(nameBuffer.toString());

		run(Thread.currentThread());

		d.setName(oldName);
	}

	@Override
	public void run(Thread d) {
    // Set once the handler has been handed back to the listener; runningHandlers is decremented
    // only when this stays false.
    boolean keepHandler = false;
    String oldName = null;
    try {
      // Both the thread and its pool record this handler as current while the connection is
      // served.
      ApplicationServerThread ct = (ApplicationServerThread) d;
      ApplicationServerThreadPool tp = server.server.getThreadPool();
      ct.httpHandler = this;
      tp.httpHandler = this;

      boolean keepOn = false;
      int wait = WAIT_COUNT;
      OutputStream out = null;
      InputStream in = null;

      try {
        // Timeout in milliseconds, default 15000; a read that blocks longer throws a timeout
        // IOException, which ends up in the outer catch that closes the socket.
        socket.setSoTimeout(soTimeout);
        // A negative value, the default -1, leaves the socket's linger setting untouched.
        if (soLinger >= 0)
          socket.setSoLinger(true, soLinger);

        out = socket.getOutputStream();
        in = socket.getInputStream();
        DorbevelHttpServletRequest request = this.request;
        DorbevelHttpServletResponse response = this.response;
        // After the first pass, the pair's state from the previous request is reset before the
        // next one is read.
        boolean first = true;
        boolean processedDMS = false;

        try {
        	do {
        		if(!first) {
							response.resetState();
							request.reset();
        		}
        
        		// The loop clears request.socket at the end of each pass, so this preset runs
        		// again for every request on the connection.
        		if(request.socket == null) {
        			request.preset(socket);
        			response.preset(out);
        		}
            
            try {
              // Parsing from the stream happens only while no application is attached to the
              // request.
              if(request.application == null) {
                if (ApplicationServer.DMS_GATE) {
                  processedDMS=false;
                  request.AJPRequest = false;

                  processRequest=null;
                  contextProcessRequest=null;

                  // The parse start and stop tokens are kept on the request; processRequest later
                  // replays the parse metric with both of them.
                  request.startParseToken = ApplicationServer.phaseEventFactory().getToken();
                  DMSConsole c = ApplicationServer.dmsConsole;

                  TransTraceIntf ttFactory=c.getTransTrace();
                
                  ttFactory.requestStart();

                } 
                // Returning here still runs the finally that closes the socket and aborts open
                // metrics, and the outer finally that adjusts runningHandlers.
                if (!request.init(in, out, site, oldStartPos, oldEndPos, false))
                  return;   // read failure

                if (ApplicationServer.DMS_GATE) {
                  request.stopParseToken = ApplicationServer.phaseEventFactory().getToken();
                } 
              }
              // Counts the request against its site's per-minute hit counter.
              request.site.hitsLastMinute++;
              try {

                // A false result means the connection must not be reused, so the loop ends even if
                // keep-alive was set.
                if (!processRequest(ct, request, response, in, out, false))
                  break;
              }
              finally
              {
								// Runs even when processRequest throws, so the session's
								// endRequest follows every request that reached processing.
								HttpSession s = request.getCurrentSession();
								if(s != null)
								{
									DorbevelHttpSession s2 = (DorbevelHttpSession)s;
									s2.endRequest();
								}
              }

              // Stops the metrics processRequest started; processedDMS tells the finally block not
              // to abort them again.
              if (ApplicationServer.DMS_GATE) {
                if (contextProcessRequest != null){
                  contextProcessRequest.stop(request.startParseToken);
                }
                if (processRequest != null){
                  processRequest.stop(request.startParseToken);
                }
                DMSConsole c = ApplicationServer.dmsConsole;
                TransTraceIntf ttFactory = c.getTransTrace();
                ttFactory.requestStop();

                processRequest=null;
                contextProcessRequest=null;
                processedDMS=true;
              }
            } catch (HttpException e) {
            	if(DEBUG_HTTP_ERRORS)
		            	e.printStackTrace();
            	handleHttpException(request, response, e);
            	currentDispatcher = null;
            	break;
            }

						// Makes the next pass reset the pair before reading.
						first = false;
						request.socket = null;
        	} while(response.keepAlive);
        }
        catch(IOException e) {
        	if(DEBUG_HTTP_ERRORS)
		            	e.printStackTrace();
        
        	throw e;
        }
        finally {
        	// For a POST or PUT that ends the connection, output is flushed and the input is
        	// closed before the socket itself is closed.
        	if((request.method == "POST" || request.method == "PUT") && !response.keepAlive) {
						try {
							out.flush();

							if(in.available() > 0){
								// read leftover bytes from the pipe
								in.read(request.getInput(), 0 , 2);
							}

							in.close();
						}
						catch(IOException ie) {
							if(DEBUG_HTTP_ERRORS)
		            	ie.printStackTrace();
						}
        	}
        	// Resetting here, even after errors, leaves the pair clean for the handler's next
        	// connection.
        	response.resetState();
        	request.reset();
        	request.socket = null;
        
        	try {
        		socket.close();
        	}
        	catch(Throwable t) {
        		if(DEBUG_HTTP_ERRORS)
			            	t.printStackTrace();
        	}

          // When the metrics were not stopped normally, for example after a read failure, an
          // HttpException or an early break, the started phase events are aborted and the trace is
          // still stopped, pairing requestStart with requestStop.
          if (ApplicationServer.DMS_GATE){
            if (!processedDMS) {
              if (contextProcessRequest!=null){
                ((PhaseEvent)contextProcessRequest).abort(request.startParseToken);
              }
              if (processRequest!=null){
                ((PhaseEvent)processRequest).abort(request.startParseToken);
              }

              processRequest=null;
              contextProcessRequest=null;
              DMSConsole c = ApplicationServer.dmsConsole;
              TransTraceIntf ttFactory = c.getTransTrace();

              ttFactory.requestStop();
            }
          }
        } // finally
      }
      catch (IOException ioe) {
      	currentDispatcher = null;
      	if(DEBUG_HTTP_ERRORS)
	            	ioe.printStackTrace();
      
      	try {
      		socket.close();
      	}
      	catch(Exception ioe2) {
      		if(DEBUG_HTTP_ERRORS)
		            	ioe2.printStackTrace();
      	}
      }
      catch (Throwable e) {
      	currentDispatcher = null;
      	server.getApplicationServer().log("Internal error in HttpServer", e);
      }

      // Clears the thread's per-request state once the connection is done.
      ct.httpHandler = null;
      ct.state.reset(null);
      socket = null;
      request.socket = null;
      out = null;
      in = null;
      reset();

      // A handler that is not the thread's cached one is returned to the listener, and keepHandler
      // then skips the runningHandlers decrement.
      if (this != ct.httpHandlerCache) {
        HttpConnectionListener.releaseHandler(this);
        keepHandler = true;
      }
    } finally {
      if (!keepHandler) {
        server.runningHandlers--;
      }
    }
  }
  /**
   * Returns true when the connection may carry another request, and false when a
   * protected-directory request was answered with output closed, or when inMainThread is set and
   * the target is not a small cached file. An application that fails to instantiate gets a raw 500
   * page and an IOException.
   */
  public boolean processRequest(ApplicationServerThread ct, DorbevelHttpServletRequest request,
                                DorbevelHttpServletResponse response, InputStream in, OutputStream out,
                                boolean inMainThread) throws IOException, ServletException, InstantiationException {
    long startMatchToken=0;
    try {
      if (ApplicationServer.DMS_GATE)
        startMatchToken=ApplicationServer.phaseEventFactory().getToken();

      // If the application has a context root, the URI must start with it; with root "/shop", a
      // URI of "/other/x" is answered as not found and true is returned.
      if (request.application == null)
        request.application = request.site.getApplication(request.requestURI);
      if ((request.application.root != null) && (!request.requestURI.startsWith(request.application.root))) {
        request.inApplicationContext = false;
        handleNotFound(request, response);
        return true;
      } else {
        request.inApplicationContext = true;
      }


      if (ApplicationServer.DMS_GATE){
        if (!request.AJPRequest) {
          // The resolve-context metric is started from the match token and stopped at once,
          // recording the time spent matching the application.
          PhaseEventIntf proc_req_ctx_object = request.application.getResolveContextMetric();
          proc_req_ctx_object.start(startMatchToken);
          proc_req_ctx_object.stop(startMatchToken);
          proc_req_ctx_object=null;
          processRequest = request.application.getProcessRequestMetric();
          processRequest.start(request.startParseToken);

          contextProcessRequest = request.application.getContextProcessRequestMetric();
          contextProcessRequest.start(request.startParseToken);

          // DMS; start of parse request
          parseRequest = request.application.getParseRequestMetric();
          parseRequest.start(request.startParseToken);
          parseRequest.stop(request.startParseToken, request.stopParseToken);
          parseRequest = null;
          // end parse request
        }
      }

      // strip the context root from the request URI
      if (request.application.root != null) {
        // Only the view moves and the bytes stay as they are: with root "/shop", "/shop/cart"
        // (offset 0, length 10) becomes offset 5, length 5, which reads "/cart".
        request.requestURI.offset += request.application.root.length;
        request.requestURI.length -= request.application.root.length;
        request.isContextRootRemovedInURI=true;
      }
    } catch (InstantiationException e) {
      // Writes a raw 500 status line and HTML page straight to the socket stream, bypassing the
      // response object; the message is markup-encoded, and the thrown IOException makes run()
      // drop the connection.
      PrintWriter out2 = new PrintWriter(new OutputStreamWriter(out), false);
      out2.println("HTTP/1.1 500 Internal Server Error");
      out2.println("Content-Type: text/html");
      out2.println();
      out2.println("<html><head><title>Error instantiating web-application</title></head><body><h1>Error instantiating web-application</h1>"+DorbevelHttpServletResponse.markupEncode(e.getMessage())+"</body></html>");
      out2.flush();
      out2.close();
      out.close();
      throw new IOException();
    }
    // requests into WEB-INF or META-INF are never served
    ByteString requestURI=request.requestURI;
    // The test runs on the URI after the context root was stripped. Index 0 is skipped, and each
    // later position accepts one of two byte values. A match also requires the name to end the URI
    // or be followed by the next segment, so longer names that share the prefix pass through.
    if (requestURI.length>=8){
      byte first=requestURI.data[requestURI.offset+1];
      if((((first==((byte)87) || first==((byte)119)) &&
          (requestURI.data[requestURI.offset+2]==((byte)69) || requestURI.data[requestURI.offset+2]==((byte)101)) &&
          (requestURI.data[requestURI.offset+3]==((byte)66) || requestURI.data[requestURI.offset+3]==((byte)98)) &&
          requestURI.data[requestURI.offset+4]==((byte)45) &&
          (requestURI.data[requestURI.offset+5]==((byte)73) || requestURI.data[requestURI.offset+5]==((byte)105)) &&
          (requestURI.data[requestURI.offset+6]==((byte)78) || requestURI.data[requestURI.offset+6]==((byte)110)) &&
          (requestURI.data[requestURI.offset+7]==((byte)70) || requestURI.data[requestURI.offset+7]==((byte)102))
          // To prevent requests such as /WEB-INFaaa from being captured
         ) &&
          (requestURI.length==8 ||
           requestURI.data[requestURI.offset+8]==((byte)47))
         )
        ||
         ((first==((byte)77) || first==((byte)109)) &&
          (requestURI.data[requestURI.offset+2]==((byte)69) || requestURI.data[requestURI.offset+2]==((byte)101)) &&
          (requestURI.data[requestURI.offset+3]==((byte)84) || requestURI.data[requestURI.offset+3]==((byte)116)) &&
          (requestURI.data[requestURI.offset+4]==((byte)65) || requestURI.data[requestURI.offset+4]==((byte)97)) &&
          requestURI.data[requestURI.offset+5]==((byte)45) &&
          (requestURI.data[requestURI.offset+6]==((byte)73) || requestURI.data[requestURI.offset+6]==((byte)105)) &&
          (requestURI.data[requestURI.offset+7]==((byte)78) || requestURI.data[requestURI.offset+7]==((byte)110)) &&
          (requestURI.data[requestURI.offset+8]==((byte)70) || requestURI.data[requestURI.offset+8]==((byte)102)) &&
         (requestURI.length==9 || requestURI.data[requestURI.offset+9]==((byte)47)))){
        // A match is answered as not found, any POST or PUT body is drained, and output is flushed
        // and closed for good; returning false makes run() end the connection.
        try {
          ct.httpHandler = this;
          handleNotFound(request, response);
          if (request.method == "POST" || request.method == "PUT") {
            request.inputFetchStatus = 0;
            request.getInputStream();
            request.servletIn.empty();
          }
          if (response.writer != null)
            response.writer.flush();

          if (!response.out.closed)
            response.out.closeFinally();

          return false;
        } finally {
          ct.httpHandler = null;
        }
      }
    }

    // Switches the buffer to the application's configured size only when it differs.
    if (response.out.bufferLength != request.application.responseBufferSize)
      response.setBufferSize(request.application.responseBufferSize);

    ct.httpHandler = this;
    // The address check applies only to fresh dispatches; a rejected client gets 403, but the
    // response is still closed and logged below.
    if (currentDispatcher == null && request.application.accessRegion != null && !request.application.accessRegion.allow(socket.getInetAddress())) {
      response.sendError(403, "Access forbidden from this IP/hostname");
    } else {
      boolean doNothing = false;
      if (currentDispatcher == null) {
        // The submission is processed only while bit 1 of the session status is set, and clearing
        // the bit stops a repeated post from running it again.
        if (request.requestURI.endsWith(FORM_LOGIN_STRING)) {
          DorbevelHttpSession session = (DorbevelHttpSession) request.getSession(true);


          boolean wasLogin = (session.status & 1) != 0;

          if (wasLogin) {
            session.status &= ~1;

            PasswordAuthentication a = FormHttpAuthenticator.getDefaultAuthentication(request);
            ByteString referer = request.getByteHeader(DorbevelHttpServletRequest.REFERER_HEADER);
            // A saved login path restores the original request (URI, parameters and method), so
            // dispatch goes to the page that triggered the login; bit 2 records whether a
            // j_username parameter was present, and the saved fields are cleared so they are used
            // only once.
            if (session.loginPath != null && wasLogin) {
              session.status &= ~2;
              if (request.getParameter("j_username") != null)
                session.status |= 2;

              request.isContextRootRemovedInURI=false;
              request.requestURI = session.loginPath;
              request.parameters = session.loginParameters;
              if (request.parameters != null) {
                if (request.cachedParameters == null) {
                  // Copies the restored parameters when none are cached yet; otherwise merges them
                  // into the existing cache.
                  request.cachedParameters = new HashMap<>(request.parameters);
                } else {
                  HttpQueryParser.addQueryParameters(request.cachedParameters, request.parameters);
                }
              }
              request.method = session.loginMethod;

              session.loginPath = null;
              session.loginParameters = null;
              session.loginMethod = null;
            } else {
              // Without a saved path, the target is the current directory plus the referer's last
              // segment: for URI "/secure/j_security_check" and a referer ending in
              // "/page.jsp?x=1", the query is cut at '?' and the result is "/secure/page.jsp".
              // Without a referer the target is "/secure/".
              if (referer != null) {
                int q = referer.indexOf('?');
                if (q > 0)
                  referer = referer.substring(0, q);

                if (referer != null) {
                  request.requestURI = request.requestURI.substring(0, request.requestURI.lastIndexOf('/') + 1).concat(referer.substring(referer.lastIndexOf('/') + 1));
                }
              } else {
                request.requestURI = request.requestURI.substring(0, request.requestURI.lastIndexOf('/') + 1);
              }
            }

            // The user comes from the application's user manager; a failed password check (a null
            // password counts as empty) or an unknown name leaves remoteUser null.
            if (a != null) {
              request.remoteUser = request.application.getUserManager().getUser(a.getUserName());
              char password[] = a.getPassword();
              if (request.remoteUser != null) { //and matches password
                if (!request.remoteUser.authenticate(password == null ? "" : new String(password)))
                  request.remoteUser = null;
              }
            }
            // On success the user is stored in the session; createAuthenticationSession runs only
            // when the system property built from the application name equals "true", ignoring
            // case.
            if (request.remoteUser != null) { //and matches password
              session.setUser(request.remoteUser);

              String appName = request.getApplication().getApplication().getName();
              if ("true".equalsIgnoreCase(System.getProperty("oracle.application.sso." + appName))) {
                createAuthenticationSession(appName);
              }
            }
          }
        }

        PhaseEventIntf resolveservlet_req_ctx = null;
        boolean exitedOK=false;
        long startResolveServletToken=0;

        // A SecurityException stops further processing without writing anything here, a
        // ServletException is reported through the response, and the finally block aborts the
        // resolve metric whenever resolution did not complete.
        try {
          if (ApplicationServer.DMS_GATE){
            resolveservlet_req_ctx = request.application.getResolveServletMetric();
            startResolveServletToken = resolveservlet_req_ctx.start();
          }

          currentDispatcher = request.application.getRequestDispatcher(request.requestURI, request, response);

          if(ApplicationServer.DMS_GATE) {
            resolveservlet_req_ctx.stop(startResolveServletToken);
            resolveservlet_req_ctx = null;
          }
          exitedOK=true;
        } catch (SecurityException e) {
          doNothing = true;
        } catch (ServletException e) {
          response.handleException(e, request);
          doNothing = true;
        } finally {
          if ((! exitedOK) && (resolveservlet_req_ctx != null)){
            PhaseEvent phaseEv = (PhaseEvent)resolveservlet_req_ctx;
            phaseEv.abort(startResolveServletToken);
          }
        }

        // Errors from the access controller lead to a rejection by the application's
        // authenticator; an HttpIOException is rethrown as an I/O failure, and only non-security
        // errors are logged.
        if (request.application.accessController != null && !doNothing) {
          try {
            request.application.accessController.service(request, response);
          } catch (Throwable t) {
            if (t instanceof HttpIOException)
              throw (IOException) t;

            if (!(t instanceof SecurityException))
              request.application.log("Error in access-controller", t);

            request.application.getProtectedRegion(request.requestURI, request.method);
            request.application.authenticator.reject(request, response);
          }
        }

        // A filter runs when its prefix and suffix both match, with null matching anything; once
        // any output, a status or a replaced stream exists, the request counts as answered and
        // dispatch is skipped.
        if ((request.application.orionFilter != null) && !doNothing) {
          ByteString filterURI = request.requestURI;
          for (int i = 0; i < request.application.orionFilter.length; i++) {
            ServletFilter filter = request.application.orionFilter[i];

            try {
              if ((filter.prefix == null || filterURI.startsWith(filter.prefix)) && (filter.suffix == null || filterURI.endsWith(filter.suffix)))
                filter.info.servlet.service(request, response);
            } catch (Throwable t) {
              response.handleException(t);
              doNothing = true;
            }
            if (response.out.bytesWritten > 0 || response.status != 0 || response.out.out != null)
              doNothing = true;
          }
        }
      }

      if (!doNothing) {
        if (currentDispatcher != null) {
          // On the calling thread, only a file dispatcher with cached data no larger than
          // MAX_SINGLETHREADED_SIZE is served; otherwise false is returned before dispatching.
          if (inMainThread) {
            if (currentDispatcher instanceof FileRequestDispatcher) {
              FileRequestDispatcher d = (FileRequestDispatcher) currentDispatcher;
              if (d.fileInformation == null || d.fileInformation.data.length > HttpConnectionListener.MAX_SINGLETHREADED_SIZE)
                return false;
            } else {
              return false;
            }
          }

          // Known dispatcher types use forwardInternal and others the standard forward; any
          // Throwable is turned into an error response.
          try {
            if (currentDispatcher instanceof FileRequestDispatcher)
              ((FileRequestDispatcher) currentDispatcher).forwardInternal(request, response);
            else if (currentDispatcher instanceof ServletRequestDispatcher)
              ((ServletRequestDispatcher) currentDispatcher).forwardInternal(request, response);
            else
              currentDispatcher.forward(request, response);
          } catch (Throwable t) {
            response.handleException(t);
          }
        } else {
          // A login URI with no dispatcher is redirected to the referer's path and query, or
          // answered as not found when refererLocation yields null.
          if (request.requestURI.endsWith(FORM_LOGIN_STRING)) {
            ByteString referer = request.getByteHeader(DorbevelHttpServletRequest.REFERER_HEADER);
            String location = refererLocation(referer);
            if (location != null)
              response.sendRedirect(location);
            else
              handleNotFound(request, response);
          } else {
            // When the site has no fixed application, the application is resolved again from the
            // URI before the not-found answer.
            if(request.site != null) {
              if(request.site.application == null)
                request.application = request.site.getApplication(request.requestURI);
            }
            handleNotFound(request, response);
          }
        }
      }
    }

    // Closing first completes the output that chaining reads back out of response.out.out.
    response.close();

    // Servlet chaining feeds each pass's output to the chained servlet as its request body, with
    // content length and type taken from that output. The response is reset to uncommitted and the
    // thread's context switched to the application for the call and then restored. A chained
    // servlet may set another handler, and the loop runs until none is left.
    while (response.chainingHandler != null) {
      byte chain[] = ((ByteArrayOutputStream) response.out.out).toByteArray();
      request.in = new ByteArrayInputStream(chain);
      request.servletIn = null;
      if (request.servletPath == null)
        request.servletPath = request.requestURI;
      request.servletInReader = null;
      request.contentLength = chain.length;
      request.contentType = response.contentType;
      response.contentLength = -1;
      response.outputFetchStatus = 0;
      response.resetPrintWriter();
      response.committed = false;
      response.contentType = null;
      response.out.reset(response);

      ServletInstanceInfo servlet = response.chainingHandler;
      response.chainingHandler = null;
      ContextContainer prevcc = ct.state.contextContainer;
      try {
        ct.state.contextContainer = request.application;
        servlet.servlet.service(request, response);
      } catch (Throwable t) {
        // A failure ends the chain and produces an HTML error response instead.
        if (t instanceof HttpIOException)
          throw (IOException) t;

        response.chainingHandler = null;
        response.contentType = "text/html";
        response.handleException(t);
      } finally {
        ct.state.contextContainer = prevcc;
      }
      response.close();
    }

    // Logged only when the site has a logger and the application enables access logging.
    if (request.site.requestLogger != null && request.application.isAccessLog)
      request.site.requestLogger.log(request, response);

    // Pick up pending bytes of the request body so that the
    // connection can be reused.
    if (request.method == "POST" || request.method == "PUT") {
      request.inputFetchStatus = 0;
      request.getInputStream();
    }

    if (request.servletIn != null)
      request.servletIn.empty();

    // Saved so the next request.init on this connection resumes from these buffer positions.
    oldStartPos = request.inputStartPos;
    oldEndPos = request.inputEndPos;

    ct.httpHandler = null;
    if (request.application != null)
      ct.state.reset(request.application.application);
    else
      ct.state.reset(null);

    // release the dispatcher. Do not keep a reference to it for long.
    currentDispatcher = null;
    return true;
  }

  /**
   * Looks up an existing bean through a cookie named from a fixed prefix plus the application
   * name. When none is found, it creates a stateful bean through the container home and sets that
   * cookie with path "/" and the decimal bean id. It then stores the submitted j_username in the
   * bean and links the current session to the id in the site's tracker. Errors are only logged, so
   * the login itself is not affected.
   */
  protected void createAuthenticationSession(String appName) {
  	String username = request.getParameter("j_username");

  	try {
  		HttpSessionSharingSFSB bean = null;

  		//debug
  		if(DorbevelHttpServletRequest.DEBUG_EJB_SSO) {
  		  System.out.println("SSO - CreateAuthSession: " + "create sso session (for app " + appName + ")");
  		}

  		long id = HttpApplication.getSSOCookieID(request, "ORA_OC4J_AuthSessionID" + appName);
  		bean = HttpApplication.getSSOBean(request, id);
  		if(bean == null) {
  			EJBContainer container = request.getApplication().getApplication().getEJBContainer();
  			HttpSessionSharingSFSBHome h = (HttpSessionSharingSFSBHome)
  				container.getHome("OC4JINTERNAL_httpSession.jar", "WebAppsClusterBean", false);
  			bean = h.create();
  			id = ((StatefulSessionEJBObject)bean).__getId();
  			String idStr = (new Long(id)).toString();
  			Cookie cookie = new Cookie("ORA_OC4J_AuthSessionID" + appName, idStr);
  			cookie.setPath("/");
  			response.addCookie(cookie);

  			//debug
  			if(DorbevelHttpServletRequest.DEBUG_EJB_SSO) {
  				System.out.println("SSO - CreateAuthSession: " + "No ejb sso cookie exists for request. Created EJB with id: " + id);
  			}
  		}

  		bean.put("username", username);
  		DorbevelHttpSession session = (DorbevelHttpSession)request.getSession(false);
  		if(session != null) {
  			session.setSSOID(id);
  			request.getApplication().site.getSSOSessionTracker().addSession(id, session);
  		}

  	} catch(Throwable t) {
  		request.getApplication().log("Exception while creating session auth bean", t);
  	}

  }

	/**
	 * When the application has filter mappings or a security filter, the not-found answer goes
	 * through a dispatcher aimed at the not-found servlet so those filters apply; otherwise it is
	 * sent directly, and any failure becomes an error response.
	 */
	private void handleNotFound(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response) throws IOException {
  	try {
  		HttpApplication app = request.application;
  		if(app.filterMappings != null || app.securityFilter != null) {
  			ServletRequestDispatcher rd = new ServletRequestDispatcher(app);
  			rd.requestURI = rd.servletPath = request.requestURI;
  			if(NOT_FOUND_SERVLET_INFO == null)
  				NOT_FOUND_SERVLET_INFO = app.findServlet(NOT_FOUND_SERVLET_NAME);
  			rd.info = NOT_FOUND_SERVLET_INFO;
  			rd.forwardInternal(request, response);
  		} else
  			NotFoundServlet.sendNotFound(request, response);
  	} catch(Throwable t) {
  		response.handleException(t);
  	}
	}

	/**
	 * Keeps only the raw path and query of the referer and drops scheme and host; a relative,
	 * path-less or unparsable referer gives null. Leading slashes are reduced to one, and a path
	 * "/shop/cart" with query "x=1" gives "/shop/cart?x=1".
	 */
	private static String refererLocation(ByteString referer) {
	  if (referer == null)
	    return null;
	  try {
	    URI uri = new URI(referer.toString());
	    String path = uri.getRawPath();
	    if (path == null || !path.startsWith("/"))
	      return null;
	    while (path.startsWith("//"))
	      path = path.substring(1);
	    String query = uri.getRawQuery();
	    return query == null ? path : path + "?" + query;
	  } catch (URISyntaxException e) {
	    return null;
	  }
	}

	/**
	 * The tokenizer merges runs of CR and LF, so blank lines vanish: "a\r\n\r\nb" gives
	 * "a<BR>\r\nb<BR>\r\n"; markup in the text is not escaped.
	 */
	static public String textToHTML(String s) {
	  StringTokenizer t = new StringTokenizer(s, "\n\r");
	  StringBuffer b = new StringBuffer();

	  while (t.hasMoreElements()) {
	    b.append(t.nextToken());
	    b.append("<BR>\r\n");
	  }
	  return b.toString();
	}

	/**
	 * Acts only while nothing is committed: it switches to the last site and its default
	 * application, points the URI at "/" and sends the exception's status. If the default
	 * application fails to start, this is logged and the request's application is left unchanged.
	 */
	public void handleHttpException(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response, HttpException e) throws IOException {
		if(!response.committed) {
			request.site = site[site.length - 1];
			try {
				request.application = request.site.getDefaultApplication();
			}
			catch(InstantiationException ie) {
				request.site.log("Error initializing default application: " + ie.getMessage());
			}
			request.requestURI.data = SLASH_BYTESTRING.data;
			request.requestURI.offset = SLASH_BYTESTRING.offset;
			request.requestURI.length = SLASH_BYTESTRING.length;
			response.sendError(e.getStatusCode());
		}
	}

	/**
	 * Cleared by reset() along with the other per-connection state.
	 */
	boolean isWaitingIO = false;
}
