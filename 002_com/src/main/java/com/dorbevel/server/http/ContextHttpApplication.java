/*
 * Serves a web application whose files live in a javax.naming Context, which may be a memory
 * archive, and decides for each request path whether a servlet or static in-memory content answers
 * it. getRequestDispatcher picks the target in a fixed order: an empty path, JSP pages, the
 * servlet directory, servlet mappings, handlers bound to file extensions, and finally the default
 * dispatcher or a ResourceRequestDispatcher. include and includeGeneric send a static resource
 * with conditional, range and method handling; include works on the server's own request and
 * response types and scans the raw header buffer, while includeGeneric uses only the standard
 * servlet API. Both share the cachedFiles map, always accessed while synchronized on it, which
 * holds content plus prebuilt header bytes keyed by request URI. A served cached entry gets flag
 * bit 1 set, and removeUnusedCacheFiles drops entries whose bit was not set since its previous
 * sweep.
 */
package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.archive.ArchiveContext;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.Application;
import com.dorbevel.server.http.deployment.ServletMapping;
import com.dorbevel.util.ArrayUtils;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.LengthContainer;
import com.dorbevel.util.MemoryURLStreamHandler;
import com.dorbevel.util.ResourceContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContextHttpApplication
extends HttpApplication {
    /**
     * Source of all files, taken from the config at construction and never replaced here; names
     * looked up in it carry no leading slash.
     */
    private Context context;
    /**
     * Set only when the context is a MemoryArchiveContext, so content and dates can be read
     * straight from its archive as ByteString slices instead of through lookup.
     */
    private MemoryArchiveContext memoryContext;
    /**
     * Null when the context cannot report modification dates; then uncached files get a
     * last-modified time of 0.
     */
    private LastModifiedContainer lastModifiedContainer;
    private LengthContainer lengthContainer;

    /**
     * The superclass builds the shared state first; the context is then probed once for the
     * optional interfaces so the per-request paths only need null checks.
     */
    public ContextHttpApplication(Application application, HttpSite site, HttpApplicationConfig config, String root, String modulePath, boolean shared) throws InstantiationException {
        super(application, site, config, root, modulePath, shared);
        this.context = config.getContext();
        if (this.context instanceof MemoryArchiveContext) {
            this.memoryContext = (MemoryArchiveContext)this.context;
        }
        this.lastModifiedContainer = this.context instanceof LastModifiedContainer ? (LastModifiedContainer)this.context : null;
        this.lengthContainer = this.context instanceof LengthContainer ? (LengthContainer)this.context : null;
    }

    /**
     * Sends the bytes of a static resource for requestURI, either as a full body, a single byte
     * range, a 304 or a 412, after answering non-GET/POST methods itself. When info is null the
     * resource is looked up in cachedFiles and, failing that, loaded from the context and added to
     * the cache once a full body is sent. With include true the response headers and conditional
     * checks are skipped so the content can be embedded in another response.
     */
    public void include(ServletRequest genericRequest, ServletResponse genericResponse, ByteString requestURI, boolean include, ResourceInformation info) throws ServletException, IOException {
        // Context names are relative, so the leading slash is dropped; the substring is needed
        // only when no cache entry was passed in.
        ByteString requestURISubString = info == null ? requestURI.substring(1) : null;
        try {
            DorbevelHttpServletRequest request = (DorbevelHttpServletRequest)genericRequest;
            DorbevelHttpServletResponse response = (DorbevelHttpServletResponse)genericResponse;
            ResourceInformation cache = info;
            long fileLastModified;
            // No entry passed in, so the shared cache is tried first; the lock covers only the map
            // read.
            if (info == null) {
                synchronized (this.cachedFiles) {
                    ByteString lookupCache = requestURI;
                    info = (ResourceInformation)this.cachedFiles.get(lookupCache);
                }
                if (info != null) {
                    fileLastModified = info.modifiedDate;
                } else if (this.lastModifiedContainer != null) {
                    if (this.memoryContext != null) {
                        try {
                            fileLastModified = this.memoryContext.getArchive().getLastModified(requestURISubString);
                        }
                        catch (NamingException e) {
                            fileLastModified = 0L;
                        }
                    } else {
                        fileLastModified = this.lastModifiedContainer.getLastModified(requestURISubString.toString());
                    }
                } else {
                    fileLastModified = 0L;
                }
            } else {
                fileLastModified = info.modifiedDate;
            }
            byte[] eTag = null;
            int fileLength;
            // A cache hit already carries length and ETag; a miss loads the raw bytes now and
            // wraps them in a temporary entry with no header bytes.
            if (info != null) {
                fileLength = info.length;
                eTag = info.eTag;
            } else {
                try {
                    // For a memory archive the content comes back as a ByteString view; for any
                    // other context the lookup result must be a byte array, or the cast fails.
                    ByteString rawData = this.memoryContext != null ? this.memoryContext.getArchive().getContent(requestURI.substring(1)) : new ByteString((byte[])this.context.lookup(requestURISubString.toString()));
                    cache = new ResourceInformation(fileLastModified, rawData.data, rawData.offset, rawData.length, null, null, null, null);
                    fileLength = cache.length;
                }
                catch (NamingException e) {
                    // Lookup failures surface as IOException, which the outer handler turns into a
                    // content length of -1 before rethrowing.
                    throw new IOException(new StringBuffer().append("Error reading file entry: ").append(e.getMessage()).toString());
                }
                // The ETag is computed only when the site sends ETags; otherwise eTag stays null
                // and every ETag check below is skipped through the same flag.
                if (this.site.sendETag) {
                    eTag = this.getETag(requestURI.toString(), fileLength, fileLastModified);
                }
            }
            // Only a top-level request sets the URI and caching headers; a cached entry supplies
            // ready header bytes, otherwise they are built from the date and length.
            if (!include) {
                request.requestURI = requestURI;
                if (info != null) {
                    response.lastModifiedHeader = info.lastModifiedHeader;
                    response.contentLengthHeader = info.contentLengthHeader;
                    response.eTagHeader = info.eTagHeader;
                    response.lastModified = fileLastModified;
                    response.contentLength = fileLength;
                } else {
                    // Header lines are kept as raw bytes so the response can write them without
                    // rebuilding strings on later hits.
                    response.lastModifiedHeader = new StringBuffer().append("Last-Modified: ").append(HttpDateFormat.format(fileLastModified)).toString().getBytes();
                    response.lastModified = fileLastModified;
                    response.contentLengthHeader = new StringBuffer().append("Content-Length: ").append(String.valueOf(fileLength)).toString().getBytes();
                    if (this.site.sendETag) {
                        response.eTagHeader = new StringBuffer().append("ETag: ").append(new String(eTag)).toString().getBytes();
                    }
                    response.contentLength = fileLength;
                }
            }
            // GET and POST fall through to the content path; every other method is answered here.
            String method = request.method;
            // The method is compared by identity with the string literals, so request.method is
            // expected to hold those same interned constants.
            if (method != "GET" && method != "POST") {
                // HEAD ends after the headers above were set, so it gets the same Last-Modified
                // and Content-Length as GET but no body.
                if (method == "HEAD") {
                    return;
                }
                if (method == "DELETE") {
                    // HTTP/1.1 clients get 405 Method Not Allowed; older protocol versions get 400
                    // instead.
                    if (request.getProtocol().endsWith("1.1")) {
                        response.sendError(405, "DELETE is not supported by this URL");
                        return;
                    }
                    response.sendError(400, "DELETE is not supported by this URL");
                    return;
                }
                // OPTIONS answers only with the Allow header listing the methods served here.
                if (method == "OPTIONS") {
                    response.setHeader("Allow", "GET, OPTIONS, TRACE");
                    return;
                }
                // TRACE echoes the request line and headers back as a message/http body, one
                // header per CRLF-separated line.
                if (method == "TRACE") {
                    String CRLF = "\r\n";
                    String resp = new StringBuffer().append("TRACE ").append(request.getRequestURI()).append(" ").append(request.getProtocol()).toString();
                    Enumeration reqHeaderEnum = request.getHeaderNames();
                    while (reqHeaderEnum.hasMoreElements()) {
                        String headerName = (String)reqHeaderEnum.nextElement();
                        // Cookie and authorization headers are left out of the echo so credentials
                        // are not reflected into the body.
                        if (isCredentialHeader(headerName)) continue;
                        resp = new StringBuffer().append(resp).append(CRLF).append(headerName).append(": ").append(request.getHeader(headerName)).toString();
                    }
                    resp = new StringBuffer().append(resp).append(CRLF).toString();
                    int respLength = resp.length();
                    response.setContentType("message/http");
                    // The content-length header prepared for the file is dropped so the length of
                    // the TRACE body is the one sent.
                    response.contentLengthHeader = null;
                    response.setContentLength(respLength);
                    ServletOutputStream out = response.getOutputStream();
                    out.print(resp);
                    out.close();
                    return;
                }
                // Any remaining method gets the same 405 or 400 split as DELETE.
                if (request.getProtocol().endsWith("1.1")) {
                    response.sendError(405, new StringBuffer().append(method).append(" is not supported by this URL").toString());
                    return;
                }
                response.sendError(400, new StringBuffer().append(method).append(" is not supported by this URL").toString());
                return;
            }
            // start and end stay -1 unless exactly one valid byte range is accepted below; end is
            // exclusive once set.
            int start = -1;
            int end = -1;
            // Conditional and range headers are ignored for included content and for login or
            // error pages.
            if (!include && !response.isLoginOrErrorPage) {
                // Each raw header line starts with a two byte little-endian length; a zero length ends the list
                int lineStart = request.headerLineLength;
                // pos points just past the first three name bytes of the current line; name bytes
                // start at lineStart + 2 after the length prefix.
                int pos = lineStart + 5;
                byte[] input = request.getInput();
                try {
                    while (true) {
                        // The line length counts the prefix and the whole line, so lineStart +
                        // lineLength is the next line's start; bytes 0x2A 0x00 give 42 + 0 * 256 =
                        // 42.
                        int lineLength = ((char)input[lineStart] & 0xFF) + input[lineStart + 1] * 256;
                        if (lineLength == 0) {
                            break;
                        }
                        // header name begins with "if-"
                        if (lineLength > 4 && input[pos - 3] == 105 && input[pos - 2] == 102 && input[pos - 1] == 45) {
                            // The rest of the name is compared from index 3 of the header
                            // constant, since the three bytes before pos were already matched.
                            while (input[pos] == DorbevelHttpServletRequest.IF_MODIFIED_SINCE_HEADER[pos - lineStart - 2]) {
                                pos++;
                                // Keeps matching until every byte of the constant has been
                                // consumed; only then is the value examined.
                                if (pos - lineStart - 2 != DorbevelHttpServletRequest.IF_MODIFIED_SINCE_HEADER.length) continue;
                                try {
                                    int p;
                                    // If a space follows the name the value starts after it;
                                    // otherwise pos steps back so p is still the byte right after
                                    // the name, and the value length lineStart + lineLength - p
                                    // runs to the next line.
                                    if (input[pos] == 32) {
                                        p = pos + 1;
                                    } else {
                                        pos--;
                                        p = pos + 1;
                                    }
                                    // Times are compared in whole seconds because HTTP dates have
                                    // no milliseconds; a header of 10:00:00 against a file
                                    // modified at 10:00:00.750 counts as not modified.
                                    if (HttpDateFormat.parse(input, p, lineStart + lineLength - pos - 1).getTime() / 1000L >= fileLastModified / 1000L) {
                                        int len = 0;
                                        int fact = 1;
                                        int n = lineStart + lineLength - 1;
                                        // Trailing digits are read backwards into len; a line
                                        // ending in "length=2048" reads 8, 4, 0, 2 and gives 8 +
                                        // 40 + 0 + 2000 = 2048.
                                        while (input[n] >= 48 && input[n] <= 57) {
                                            len += (input[n--] - 48) * fact;
                                            fact *= 10;
                                        }
                                        // an optional trailing "length=" value has to match the file length
                                        if (input[n] != 61 || input[n - 1] != 104 || input[n - 2] != 116 || input[n - 3] != 103 || input[n - 4] != 110 || input[n - 5] != 101 || input[n - 6] != 108 || len == fileLength) {
                                            // A 304 carries no body, so length, Last-Modified and
                                            // ETag header data are cleared before returning.
                                            response.status = 304;
                                            response.contentLength = -1;
                                            response.contentLengthHeader = null;
                                            response.lastModifiedHeader = null;
                                            response.lastModified = -1L;
                                            response.eTagHeader = null;
                                            return;
                                        }
                                    }
                                }
                                catch (ParseException parseException) {}
                                // After a full name match the line is done with this header
                                // whether or not its date parsed; an unparsable date is simply
                                // ignored.
                                break;
                            }
                            // The same line is re-examined for the next conditional header name,
                            // starting again just past its first three bytes.
                            pos = lineStart + 5;
                            // If-Unmodified-Since: a labelled block so a name mismatch leaves the
                            // check without touching the later ones.
                            unmodifiedCheck: {
                                if (lineLength > 4 && input[pos - 3] == 105 && input[pos - 2] == 102 && input[pos - 1] == 45) {
                                    do {
                                        if (input[pos] != DorbevelHttpServletRequest.IF_UNMODIFIED_SINCE_HEADER[pos - lineStart - 2]) {
                                            break unmodifiedCheck;
                                        }
                                        pos++;
                                    } while (pos - lineStart - 2 != DorbevelHttpServletRequest.IF_UNMODIFIED_SINCE_HEADER.length);
                                    try {
                                        int p;
                                        if (input[pos] == 32) {
                                            p = pos + 1;
                                        } else {
                                            pos--;
                                            p = pos + 1;
                                        }
                                        // The precondition fails when the file changed after the
                                        // given date, again compared in whole seconds.
                                        if (HttpDateFormat.parse(input, p, lineStart + lineLength - pos - 1).getTime() / 1000L < fileLastModified / 1000L) {
                                            int len = 0;
                                            int fact = 1;
                                            int n = lineStart + lineLength - 1;
                                            while (input[n] >= 48 && input[n] <= 57) {
                                                len += (input[n--] - 48) * fact;
                                                fact *= 10;
                                            }
                                            // A trailing "length=" value equal to the file length
                                            // lets the request through despite the newer date; a
                                            // missing or different value gives 412.
                                            if (input[n] != 61 || input[n - 1] != 104 || input[n - 2] != 116 || input[n - 3] != 103 || input[n - 4] != 110 || input[n - 5] != 101 || input[n - 6] != 108 || len != fileLength) {
                                                // The 412 reply carries a fixed HTML body, so its
                                                // own length replaces the file's content-length
                                                // header.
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
                                    catch (ParseException parseException) {}
                                }
                            }
                            // If-Match and If-None-Match are only honoured when the site sends
                            // ETags, since otherwise there is no tag to compare.
                            eTagChecks: {
                                if (this.site.sendETag) {
                                    pos = lineStart + 5;
                                    // If-Match: the header value span must equal the ETag bytes,
                                    // otherwise the request fails with 412.
                                    ifMatchCheck: {
                                        if (lineLength > 4 && input[pos - 3] == 105 && input[pos - 2] == 102 && input[pos - 1] == 45) {
                                            do {
                                                if (input[pos] != DorbevelHttpServletRequest.IF_MATCH_HEADER[pos - lineStart - 2]) {
                                                    break ifMatchCheck;
                                                }
                                                pos++;
                                            } while (pos - lineStart - 2 != DorbevelHttpServletRequest.IF_MATCH_HEADER.length);
                                            int p;
                                            if (input[pos] == 32) {
                                                p = pos + 1;
                                            } else {
                                                pos--;
                                                p = pos + 1;
                                            }
                                            if (!ArrayUtils.compare(input, p, lineStart + lineLength - pos - 1, eTag, 0, eTag.length)) {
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
                                    // If-None-Match is looked for on the same line; a name
                                    // mismatch leaves the whole ETag block.
                                    pos = lineStart + 5;
                                    if (lineLength > 4 && input[pos - 3] == 105 && input[pos - 2] == 102 && input[pos - 1] == 45) {
                                        do {
                                            if (input[pos] != DorbevelHttpServletRequest.IF_NONE_MATCH_HEADER[pos - lineStart - 2]) {
                                                break eTagChecks;
                                            }
                                            pos++;
                                        } while (pos - lineStart - 2 != DorbevelHttpServletRequest.IF_NONE_MATCH_HEADER.length);
                                        int p;
                                        if (input[pos] == 32) {
                                            p = pos + 1;
                                        } else {
                                            pos--;
                                            p = pos + 1;
                                        }
                                        // An If-None-Match value equal to the ETag gives 304 for
                                        // GET and 412 otherwise.
                                        if (ArrayUtils.compare(input, p, lineStart + lineLength - pos - 1, eTag, 0, eTag.length)) {
                                            if (method == "GET") {
                                                // Unlike the date-based 304 above, eTagHeader is not
                                                // cleared here.
                                                response.status = 304;
                                                response.contentLength = -1;
                                                response.contentLengthHeader = null;
                                                response.lastModifiedHeader = null;
                                                response.lastModified = -1L;
                                                return;
                                            }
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
                            }
                        }
                        // Moves to the next line; the loop ends on a zero length or when reading
                        // past the buffer throws.
                        lineStart += lineLength;
                        pos = lineStart + 5;
                    }
                }
                catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                    // end of the header buffer reached
                }
                // Range is honoured only in the "bytes=" unit; any other unit sends the whole
                // resource.
                String interval = request.getHeader(DorbevelHttpServletRequest.RANGE_HEADER);
                if (interval != null && interval.startsWith("bytes=")) {
                    try {
                        String ifRange = request.getHeader(DorbevelHttpServletRequest.IF_RANGE_HEADER);
                        // Ranges apply when there is no If-Range, when a quoted If-Range equals
                        // the ETag, or when an unquoted If-Range date equals the file date to the
                        // second.
                        if (ifRange == null || this.site.sendETag && ifRange.startsWith("\"") && ifRange.equals(new String(eTag)) || !ifRange.startsWith("\"") && HttpDateFormat.parse(ifRange).getTime() / 1000L == fileLastModified / 1000L) {
                            int len = 0;
                            int fact = 1;
                            // If-Range may end in "length=" plus digits; n >= 7 keeps room for the
                            // seven characters of "length=" before the digits.
                            int n = ifRange == null ? -1 : ifRange.length() - 1;
                            while (n >= 7 && ifRange.charAt(n) >= '0' && ifRange.charAt(n) <= '9') {
                                len += (ifRange.charAt(n--) - '0') * fact;
                                fact *= 10;
                            }
                            // A "length=" suffix that does not match the file length drops the
                            // range request and sends the whole resource.
                            if (ifRange == null || n < 7 || ifRange.charAt(n) != '=' || ifRange.charAt(n - 1) != 'h' || ifRange.charAt(n - 2) != 't' || ifRange.charAt(n - 3) != 'g' || ifRange.charAt(n - 4) != 'n' || ifRange.charAt(n - 5) != 'e' || ifRange.charAt(n - 6) != 'l' || len == fileLength) {
                                interval = interval.substring(6);
                                // Ranges are split on commas and spaces, so "0-99, 200-299" yields
                                // two tokens.
                                StringTokenizer tokens = new StringTokenizer(interval, ", ");
                                List<Integer> starts = new ArrayList<>();
                                List<Integer> ends = new ArrayList<>();
                                int contentLength = 0;
                                // A token without a dash or with bad bounds sets starts to null,
                                // which ends the loop and discards every range.
                                while (tokens.hasMoreElements() && starts != null) {
                                    String next = tokens.nextToken();
                                    int sep = next.indexOf(45);
                                    if (sep < 0) {
                                        starts = null;
                                        continue;
                                    }
                                    int sectionEnd;
                                    int sectionStart;
                                    // A suffix range counts from the end: with fileLength 1000,
                                    // "-200" gives 800..999, while "-1500" gives a start of -500
                                    // and is rejected.
                                    if (sep == 0) {
                                        sectionEnd = Integer.parseInt(next.substring(1));
                                        sectionStart = fileLength - sectionEnd;
                                        sectionEnd = fileLength - 1;
                                    } else if (sep == next.length() - 1) {
                                        sectionStart = Integer.parseInt(next.substring(0, sep));
                                        sectionEnd = fileLength - 1;
                                    } else {
                                        sectionStart = Integer.parseInt(next.substring(0, sep));
                                        sectionEnd = Integer.parseInt(next.substring(sep + 1, next.length()));
                                    }
                                    // Each range must lie inside the file with start not after
                                    // end; a non-numeric bound throws NumberFormatException and
                                    // the whole resource is sent.
                                    if (sectionStart >= 0 && sectionEnd >= 0 && sectionStart <= sectionEnd && sectionEnd < fileLength) {
                                        starts.add(new Integer(sectionStart));
                                        ends.add(new Integer(sectionEnd));
                                        contentLength += end - start + 1;
                                        continue;
                                    }
                                    starts = null;
                                }
                                if (starts != null && starts.size() >= 1) {
                                    // A cache hit is moved into cache and info cleared, so the
                                    // write below takes the fresh-content path and can emit a
                                    // slice.
                                    if (info != null) {
                                        cache = info;
                                    }
                                    info = null;
                                    // Only a single range becomes a 206; with more than one valid
                                    // range start stays -1 and the whole resource is written.
                                    if (starts.size() == 1) {
                                        start = starts.get(0);
                                        // end is made exclusive: "bytes=100-199" on 1000 bytes
                                        // gives start 100, end 200, Content-Length 100 and "bytes
                                        // 100-199/1000".
                                        end = ends.get(0) + 1;
                                        response.status = 206;
                                        response.contentLengthHeader = new StringBuffer().append("Content-Length: ").append(end - start).toString().getBytes();
                                        response.contentLength = end - start;
                                        response.setHeader("Content-Range", new StringBuffer().append("bytes ").append(start).append('-').append(end - 1).append('/').append(fileLength).toString());
                                    }
                                }
                            }
                        }
                    }
                    catch (ParseException parseException) {
                        // malformed If-Range date, the whole resource is sent
                    }
                    catch (NumberFormatException numberFormatException) {
                        // malformed range, the whole resource is sent
                    }
                }
            }
            // info is null for freshly loaded content and for accepted ranges; non-null means a
            // cache hit sent in full.
            try {
                if (info == null) {
                    int rawCurrentPos = 0;
                    fileLength = cache.length;
                    // A range response writes only the slice from offset + start and returns
                    // without caching anything.
                    if (start >= 0 && end >= 0) {
                        if (end >= 0) {
                            fileLength = end - start;
                        }
                        OutputStream out = response.getOutputStream();
                        if (start > 0) {
                            rawCurrentPos = start;
                        }
                        out.write(cache.data, cache.offset + rawCurrentPos, fileLength);
                        rawCurrentPos += fileLength;
                        return;
                    }
                    // A full body of freshly loaded content is cached together with the header
                    // bytes prepared on the response.
                    synchronized (this.cachedFiles) {
                        // The key is a clone, so the map does not hold the caller's ByteString
                        // object.
                        ByteString toPut = (ByteString)requestURI.clone();
                        this.cachedFiles.put(toPut, new ResourceInformation(fileLastModified, cache.data, cache.offset, cache.length, response.lastModifiedHeader, response.contentLengthHeader, response.eTagHeader, eTag));
                    }
                } else {
                    // Bit 1 marks the entry as used since the last sweep of
                    // removeUnusedCacheFiles.
                    cache = info;
                    info.flags |= 1;
                }
                OutputStream out = response.getOutputStream();
                out.write(cache.data, cache.offset, cache.length);
                return;
            }
            catch (ClassCastException e) {
                return;
            }
        }
        catch (IOException ioe) {
            genericResponse.setContentLength(-1);
            throw ioe;
        }
    }

    /**
     * Same flow as include but only through the javax.servlet.http interfaces, so it works with
     * wrapped requests and responses; conditional headers go through checkModifieds rather than
     * the raw buffer.
     */
    public void includeGeneric(ServletRequest genericRequest, ServletResponse genericResponse, ByteString requestURI, boolean include, ResourceInformation info) throws ServletException, IOException {
        ByteString requestURISubString = info == null ? requestURI.substring(1) : null;
        try {
            HttpServletRequest request;
            HttpServletResponse response;
            // A failed cast is rethrown with a message naming the class that does not implement
            // the HTTP interface.
            try {
                request = (HttpServletRequest)genericRequest;
                response = (HttpServletResponse)genericResponse;
            }
            catch (ClassCastException e) {
                if (!(genericRequest instanceof HttpServletRequest)) {
                    throw new ClassCastException(new StringBuffer().append(genericRequest.getClass().getName()).append(" does not implement javax.servlet.http.HttpServletRequest, if you're extending javax.servlet.ServletRequestWrapper then try extending javax.servlet.http.HttpServletRequestWrapper instead").toString());
                }
                throw new ClassCastException(new StringBuffer().append(genericResponse.getClass().getName()).append(" does not implement javax.servlet.http.HttpServletResponse, if you're extending javax.servlet.ServletResponseWrapper then try extending javax.servlet.http.HttpServletRequestWrapper instead").toString());
            }
            ResourceInformation cache = info;
            long fileLastModified;
            // Cache lookup and last-modified resolution follow the same order as include.
            if (info == null) {
                synchronized (this.cachedFiles) {
                    ByteString lookupCache = requestURI;
                    info = (ResourceInformation)this.cachedFiles.get(lookupCache);
                }
                if (info != null) {
                    fileLastModified = info.modifiedDate;
                } else if (this.lastModifiedContainer != null) {
                    if (this.memoryContext != null) {
                        try {
                            fileLastModified = this.memoryContext.getArchive().getLastModified(requestURISubString);
                        }
                        catch (NamingException e) {
                            fileLastModified = 0L;
                        }
                    } else {
                        fileLastModified = this.lastModifiedContainer.getLastModified(requestURISubString.toString());
                    }
                } else {
                    fileLastModified = 0L;
                }
            } else {
                fileLastModified = info.modifiedDate;
            }
            byte[] eTag = null;
            int fileLength;
            if (info != null) {
                fileLength = info.length;
                eTag = info.eTag;
            } else {
                try {
                    ByteString rawData = this.memoryContext != null ? this.memoryContext.getArchive().getContent(requestURI.substring(1)) : new ByteString((byte[])this.context.lookup(requestURISubString.toString()));
                    cache = new ResourceInformation(fileLastModified, rawData.data, rawData.offset, rawData.length, null, null, null, null);
                    fileLength = cache.length;
                }
                catch (NamingException e) {
                    throw new IOException(new StringBuffer().append("Error reading file entry: ").append(e.getMessage()).toString());
                }
                if (this.site.sendETag) {
                    eTag = this.getETag(requestURI.toString(), fileLength, fileLastModified);
                }
            }
            // Headers are set through the standard API because no prebuilt header bytes can be
            // passed to a generic response.
            if (!include) {
                response.setDateHeader("Last-Modified", fileLastModified);
                response.setContentLength(fileLength);
            }
            // As in include, the method string is compared by identity with the literals.
            String method = request.getMethod();
            if (method != "GET" && method != "POST") {
                if (method == "HEAD") {
                    return;
                }
                if (method == "DELETE") {
                    if (request.getProtocol().endsWith("1.1")) {
                        response.sendError(405, "DELETE is not supported by this URL");
                        return;
                    }
                    response.sendError(400, "DELETE is not supported by this URL");
                    return;
                }
                if (method == "OPTIONS") {
                    response.setHeader("Allow", "GET, OPTIONS, TRACE");
                    return;
                }
                if (method == "TRACE") {
                    String CRLF = "\r\n";
                    String resp = new StringBuffer().append("TRACE ").append(request.getRequestURI()).append(" ").append(request.getProtocol()).toString();
                    Enumeration reqHeaderEnum = request.getHeaderNames();
                    while (reqHeaderEnum.hasMoreElements()) {
                        String headerName = (String)reqHeaderEnum.nextElement();
                        if (isCredentialHeader(headerName)) continue;
                        resp = new StringBuffer().append(resp).append(CRLF).append(headerName).append(": ").append(request.getHeader(headerName)).toString();
                    }
                    resp = new StringBuffer().append(resp).append(CRLF).toString();
                    int respLength = resp.length();
                    response.setContentType("message/http");
                    response.setContentLength(respLength);
                    ServletOutputStream out = response.getOutputStream();
                    out.print(resp);
                    out.close();
                    return;
                }
                if (request.getProtocol().endsWith("1.1")) {
                    response.sendError(405, new StringBuffer().append(method).append(" is not supported by this URL").toString());
                    return;
                }
                response.sendError(400, new StringBuffer().append(method).append(" is not supported by this URL").toString());
                return;
            }
            int start = -1;
            int end = -1;
            // Conditional headers apply only to top-level requests; a true result from
            // checkModifieds means it already answered and this method stops.
            if (!include) {
                try {
                    if (this.checkModifieds(request, response, fileLastModified)) {
                        return;
                    }
                }
                catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                    // treated as no conditional headers
                }
                // Unlike include, If-Range here has no "length=" suffix handling; the remaining
                // range logic is the same.
                String interval = request.getHeader("Range");
                if (interval != null && interval.startsWith("bytes=")) {
                    try {
                        String ifRange = request.getHeader("if-range");
                        if (ifRange == null || this.site.sendETag && ifRange.startsWith("\"") && ifRange.equals(new String(eTag)) || !ifRange.startsWith("\"") && HttpDateFormat.parse(ifRange).getTime() / 1000L == fileLastModified / 1000L) {
                            interval = interval.substring(6);
                            StringTokenizer tokens = new StringTokenizer(interval, ", ");
                            List<Integer> starts = new ArrayList<>();
                            List<Integer> ends = new ArrayList<>();
                            int contentLength = 0;
                            while (tokens.hasMoreElements() && starts != null) {
                                String rangeString = tokens.nextToken();
                                int sep = rangeString.indexOf(45);
                                if (sep < 0) {
                                    starts = null;
                                    continue;
                                }
                                int sectionEnd;
                                int sectionStart;
                                if (sep == 0) {
                                    sectionEnd = Integer.parseInt(rangeString.substring(1));
                                    sectionStart = fileLength - sectionEnd;
                                    sectionEnd = fileLength - 1;
                                } else if (sep == rangeString.length() - 1) {
                                    sectionStart = Integer.parseInt(rangeString.substring(0, sep));
                                    sectionEnd = fileLength - 1;
                                } else {
                                    sectionStart = Integer.parseInt(rangeString.substring(0, sep));
                                    sectionEnd = Integer.parseInt(rangeString.substring(sep + 1, rangeString.length()));
                                }
                                if (sectionStart >= 0 && sectionEnd >= 0 && sectionStart <= sectionEnd && sectionEnd < fileLength) {
                                    starts.add(new Integer(sectionStart));
                                    ends.add(new Integer(sectionEnd));
                                    contentLength += end - start + 1;
                                    continue;
                                }
                                starts = null;
                            }
                            // A cache hit is moved into cache and info cleared so the write below
                            // can send the slice.
                            if (starts != null && starts.size() >= 1) {
                                if (info != null) {
                                    cache = info;
                                }
                                info = null;
                                if (starts.size() == 1) {
                                    start = starts.get(0);
                                    end = ends.get(0) + 1;
                                    // The 206 status, length and Content-Range are set through the
                                    // API; the example in include holds here too.
                                    response.setStatus(206);
                                    response.setContentLength(end - start);
                                    response.setHeader("Content-Range", new StringBuffer().append("bytes ").append(start).append('-').append(end - 1).append('/').append(fileLength).toString());
                                }
                            }
                        }
                    }
                    catch (ParseException parseException) {
                        // malformed If-Range date, the whole resource is sent
                    }
                    catch (NumberFormatException numberFormatException) {
                        // malformed range, the whole resource is sent
                    }
                }
            }
            // Same write rules as include: a single range is sliced and not cached, a fresh full
            // body is cached, a hit is marked used.
            try {
                if (info == null) {
                    int rawCurrentPos = 0;
                    fileLength = cache.length;
                    if (start >= 0 && end >= 0) {
                        if (end >= 0) {
                            fileLength = end - start;
                        }
                        OutputStream out = response.getOutputStream();
                        if (start > 0) {
                            rawCurrentPos = start;
                        }
                        out.write(cache.data, cache.offset + rawCurrentPos, fileLength);
                        rawCurrentPos += fileLength;
                        return;
                    }
                    synchronized (this.cachedFiles) {
                        ByteString toPut = (ByteString)requestURI.clone();
                        // The cached header bytes are built here since the generic response keeps
                        // none; the ETag header slot is stored as null.
                        this.cachedFiles.put(toPut, new ResourceInformation(fileLastModified, cache.data, cache.offset, cache.length, new StringBuffer().append("Last-Modified: ").append(HttpDateFormat.format(fileLastModified)).toString().getBytes(), new StringBuffer().append("Content-Length: ").append(String.valueOf(fileLength)).toString().getBytes(), null, eTag));
                    }
                } else {
                    cache = info;
                    info.flags |= 1;
                }
                OutputStream out = response.getOutputStream();
                out.write(cache.data, cache.offset, cache.length);
                return;
            }
            catch (ClassCastException e) {
                return;
            }
        }
        catch (IOException ioe) {
            genericResponse.setContentLength(-1);
            throw ioe;
        }
    }

    /**
     * Resolves a context-relative path to a dispatcher, checking authentication for a live request
     * before returning and throwing SecurityException when it fails. Internal calls pass null
     * request and response, which skips authentication.
     */
    public RequestDispatcher getRequestDispatcher(ByteString path, DorbevelHttpServletRequest request, DorbevelHttpServletResponse response) throws IOException, ServletException {
        // An empty path under a root is served as "/" through a FixPathRequestDispatcher whose
        // request URI stays empty.
        if (this.root != null && path.length == 0) {
            FixPathRequestDispatcher fixDispatcher = new FixPathRequestDispatcher(this.getRequestDispatcher(SLASH_BYTESTRING, null, null));
            fixDispatcher.requestURI = EMPTY_BYTESTRING;
            fixDispatcher.application = this;
            return fixDispatcher;
        }
        ByteString originalPath = path;
        HttpSite site = this.site;
        // A registered JSP path goes to the JSP servlet, unless resources are internationalized.
        synchronized (this.jspPages) {
            if (this.jspPages.get(path) != null && this.jspServletInstance != null && !this.internationalizeResources) {
                ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);
                dispatcher.requestURI = path;
                dispatcher.servletPath = path;
                dispatcher.pathInfo = null;
                dispatcher.info = this.jspServletInstance;
                if (request != null && !this.authenticate(request, response, path)) {
                    throw new SecurityException();
                }
                return dispatcher;
            }
        }
        // Under the servlet directory the segment up to the next '/' names the servlet, and the
        // remainder becomes path info.
        if (path.startsWith(this.servletDir)) {
            ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);
            dispatcher.requestURI = path;
            int preLength = this.servletDir.length();
            // The search starts one past the prefix, so a '/' at the prefix boundary is not taken
            // as the end of the name.
            int servletNameEnd = originalPath.indexOf('/', preLength + 1);
            if (servletNameEnd < 0) {
                dispatcher.servletPath = originalPath;
                servletNameEnd = originalPath.length();
            } else {
                dispatcher.servletPath = originalPath.substring(0, servletNameEnd);
                dispatcher.pathInfo = originalPath.substring(servletNameEnd, originalPath.length());
            }
            ByteString servletName = path.substring(preLength, servletNameEnd);
            ServletInstanceInfo info = this.findServlet(servletName);
            if (info != null) {
                dispatcher.requestURI = path;
                dispatcher.info = info;
                if (request != null && !this.authenticate(request, response, path)) {
                    throw new SecurityException();
                }
                return dispatcher;
            }
        }
        boolean isDirectory = false;
        boolean acceptEmpty = false;
        // A trailing slash is stripped for lookups and remembered in acceptEmpty, which allows a
        // directory to be served.
        if (path.charAt(path.length() - 1) == '/') {
            path = path.substring(0, path.length() - 1);
            acceptEmpty = true;
        }
        ByteString nonCanonicPath = null;
        ResourceInformation cache;
        // A cache hit supplies the content bytes directly and skips the context lookup.
        synchronized (this.cachedFiles) {
            cache = (ResourceInformation)this.cachedFiles.get(path);
        }
        Object file;
        if (cache == null) {
            try {
                // A path of at most one byte is the context root itself.
                if (path.length <= 1) {
                    file = this.context;
                } else {
                    file = this.context.lookup(path.substring(1).toString());
                }
            }
            catch (NamingException nne) {
                // A failed lookup leaves file null, which later yields the default dispatcher
                // unless a mapping matches.
                file = null;
            }
        } else {
            file = cache.data;
        }
        // A directory requested without a trailing slash is dispatched as the same path plus "/".
        if (cache == null && file instanceof Context) {
            isDirectory = true;
            if (!acceptEmpty) {
                FixPathRequestDispatcher fixDispatcher = new FixPathRequestDispatcher(this.getRequestDispatcher(originalPath.concat(SLASH_BYTESTRING), null, null));
                fixDispatcher.requestURI = path;
                fixDispatcher.application = this;
                return fixDispatcher;
            }
            // Default documents are tried in configured order; the first that exists replaces the
            // directory as the file.
            ByteString basis = path.concat(File.separatorChar);
            for (int i = 0; i < this.defaultDocument.length; ++i) {
                ByteString newPath = basis.concat(this.defaultDocument[i]);
                Object subFilePath;
                try {
                    subFilePath = this.memoryContext != null ? this.memoryContext.getArchive().getContent(newPath.substring(1)) : this.context.lookup(newPath.substring(1).toString());
                }
                catch (NamingException nne) {
                    subFilePath = null;
                }
                if (subFilePath == null) continue;
                isDirectory = false;
                file = subFilePath;
                // If the path already ends in '/', the first found default document is taken
                // without rewriting the path.
                if (path.length != 0 && path.data[path.offset + path.length - 1] == 47) break;
                // Otherwise the path becomes directory + '/' + document name, and the bytes are
                // passed through the server's ByteString cache.
                byte[] newData = new byte[path.length + 1 + this.defaultDocument[i].length];
                System.arraycopy(path.data, path.offset, newData, 0, path.length);
                newData[path.length] = 47;
                System.arraycopy(path.data, path.offset, newData, 0, path.length);
                System.arraycopy(this.defaultDocument[i].data, this.defaultDocument[i].offset, newData, path.length + 1, this.defaultDocument[i].length);
                path = this.application.getServer().byteStringCache.getByteString(newData);
                break;
            }
        }
        if (this.servletMappings != null) {
            // Integer.MIN_VALUE means no mapping matched; a negative result flags a trailing-slash
            // redirect and its absolute value is the mapping index.
            int matchResult = ServletMapping.findMatch(originalPath, path, acceptEmpty, USE_CTS_PATH_INFO, this.servletMappings);
            if (matchResult != Integer.MIN_VALUE) {
                boolean doTrailingSlashRedirect = false;
                if (matchResult < 0) {
                    doTrailingSlashRedirect = true;
                    matchResult = -matchResult;
                }
                ServletMapping mapping = this.servletMappings[matchResult];
                int mappingType = mapping.getType();
                ByteString prefix = mapping.getPrefix();
                ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);
                // For type 1 the servlet path is the mapping prefix and the request URI keeps the
                // original path; other types use the resolved path as request URI.
                if (mappingType == 1) {
                    dispatcher.servletPath = prefix;
                    dispatcher.requestURI = originalPath;
                } else {
                    if (mappingType == 0) {
                        dispatcher.servletPath = prefix;
                    } else {
                        dispatcher.servletPath = path;
                    }
                    dispatcher.requestURI = path;
                }
                // Path info is what follows the prefix, not counting a trailing '/' on the prefix:
                // prefix "/app/" gives length 4, so "/app/x" yields "/x".
                if (mappingType == 1) {
                    int prefixLength;
                    if (prefix == null) {
                        prefixLength = 0;
                    } else if (prefix.length > 0 && prefix.data[prefix.offset + prefix.length - 1] == 47) {
                        prefixLength = prefix.length() - 1;
                    } else {
                        prefixLength = prefix.length();
                    }
                    // USE_CTS_PATH_INFO decides whether the resolved or the original path length
                    // is compared with the prefix.
                    int pathLength = USE_CTS_PATH_INFO ? path.length() : originalPath.length();
                    if (prefixLength < pathLength) {
                        dispatcher.pathInfo = originalPath.substring(prefixLength, originalPath.length());
                    }
                }
                ServletInstanceInfo info = mapping.getServletInfo();
                // A cached servlet is dropped if invalidated, and for auto-reload the class and
                // source dates are checked at most every 2000 ms.
                if (info != null) {
                    if (info.invalidated) {
                        info = null;
                    } else if (info.autoReload && info.lastModifiedCheck < HttpDateFormat.currentTimeLong && info.file != null) {
                        info.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000L;
                        // A changed binary or source date flushes the servlet so findServlet
                        // reloads it below.
                        if (info.file.lastModified() != info.binaryLastModified || info.sourceFile != null && info.sourceFile.lastModified() != info.sourceLastModified) {
                            this.flushServlet(mapping.getServletNameAsByteString(), true);
                            info = null;
                        }
                    }
                }
                // The resolved servlet is stored back on the mapping so later requests skip the
                // lookup.
                if (info == null) {
                    info = this.findServlet(mapping.getServletNameAsByteString());
                    mapping.setServletInfo(info);
                }
                // A servlet that cannot be found or started yields a 500 error dispatcher wrapped
                // with the application's filters.
                if (info == null) {
                    if (request != null && !this.authenticate(request, response, originalPath)) {
                        throw new SecurityException();
                    }
                    return GenericFilterRequestDispatcher.getRequestDispatcher(this, request, originalPath, new ErrorRequestDispatcher(500, new StringBuffer().append("Failed to find/initialize parser for ".concat(path.toString())).append(" (").append(mapping.getServletName()).append(")").toString()));
                }
                dispatcher.info = info;
                if (request != null && !this.authenticate(request, response, originalPath)) {
                    throw new SecurityException();
                }
                return dispatcher;
            }
        }
        // With no file and no matching mapping, the default dispatcher handles the path.
        if (file == null) {
            if (request != null && !this.authenticate(request, response, path)) {
                throw new SecurityException();
            }
            return this.getDefaultDispatcher(originalPath);
        }
        // A directory with no default document goes to the default dispatcher, then a listing if
        // browsing is allowed, otherwise an error.
        if (isDirectory) {
            if (request != null && !this.authenticate(request, response, path)) {
                throw new SecurityException();
            }
            RequestDispatcher defaultDisaptcher = this.getDefaultDispatcher(originalPath);
            if (defaultDisaptcher != null) {
                return defaultDisaptcher;
            }
            if (this.directoryBrowsingAllowed) {
                return GenericFilterRequestDispatcher.getRequestDispatcher(this, request, originalPath, new ContextListRequestDispatcher(this, path.toString()));
            }
            if (request != null && !this.authenticate(request, response, path)) {
                throw new SecurityException();
            }
            return GenericFilterRequestDispatcher.getRequestDispatcher(this, request, originalPath, ErrorRequestDispatcher.DIRECTORY_BROWSING_NOT_ALLOWED);
        }
        // lastDot is one past the last '.', so it is 0 when the path has no dot and no content
        // type is looked up.
        int lastDot = path.lastIndexOf('.') + 1;
        ByteString ct = null;
        String realCt = null;
        if (lastDot > 0) {
            ContentType type = null;
            // The last matched type is tried first by a byte-for-byte extension compare, avoiding
            // a map lookup for repeated extensions.
            ContentType t2 = this.lastType;
            if (t2 != null) {
                ByteString suffix = t2.extension;
                if (suffix.length == path.length - lastDot) {
                    boolean match = true;
                    for (int i = 0; i < suffix.length; ++i) {
                        if (suffix.data[suffix.offset + i] == path.data[path.offset + lastDot + i]) continue;
                        match = false;
                        break;
                    }
                    if (match) {
                        type = t2;
                    }
                }
            }
            if (type == null) {
                ByteString suffix = path.substring(lastDot);
                // Upper-case ASCII letters are lower-cased on a clone, so "INDEX.HTML" looks up
                // "html" without altering the path bytes.
                for (int i = 0; i < suffix.length; ++i) {
                    byte c = suffix.data[suffix.offset + i];
                    if (c < 65 || c > 90) continue;
                    // lower-case the extension on a copy
                    suffix = (ByteString)suffix.clone();
                    suffix.data[suffix.offset + i] = (byte)(c + 32);
                }
                // A found type becomes the one-entry lastType cache for the next request.
                type = (ContentType)this.contentTypes.get(suffix);
                if (type != null) {
                    this.lastType = type;
                }
            }
            if (type != null) {
                // A type bound to a handler sends the file through that servlet, with the same
                // invalidation and auto-reload rules as mappings.
                if (type.handlerName != null) {
                    ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);
                    dispatcher.requestURI = path;
                    dispatcher.servletPath = path;
                    dispatcher.pathInfo = null;
                    ServletInstanceInfo info = type.handler;
                    if (info != null) {
                        if (info.invalidated) {
                            info = null;
                        } else if (info.autoReload && info.lastModifiedCheck < HttpDateFormat.currentTimeLong && info.file != null) {
                            info.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000L;
                            if (info.file.lastModified() > info.binaryLastModified || info.sourceFile != null && info.sourceFile.lastModified() != info.sourceLastModified) {
                                this.flushServlet(type.handlerName, true);
                                info = null;
                            }
                        }
                    }
                    if (info == null) {
                        ByteString servletName = type.handlerName;
                        type.handler = info = this.findServlet(servletName);
                        if (info != null) {
                            // The handler name is replaced by the resolved servlet's name, so
                            // flushes and errors later use that name.
                            type.handlerName = info.name;
                        }
                    }
                    if (info == null) {
                        if (request != null && !this.authenticate(request, response, path)) {
                            throw new SecurityException();
                        }
                        return GenericFilterRequestDispatcher.getRequestDispatcher(this, request, originalPath, new ErrorRequestDispatcher(500, new StringBuffer().append("Failed to find/initialize parser for ".concat(path.toString())).append(" (").append(type.handlerName).append(")").toString()));
                    }
                    dispatcher.info = info;
                    if (request != null && !this.authenticate(request, response, path)) {
                        throw new SecurityException();
                    }
                    return dispatcher;
                }
                // Otherwise the type only supplies the content type for the static response.
                ct = type.nameArray;
                realCt = type.name;
            }
        }
        if (request != null && !this.authenticate(request, response, path)) {
            throw new SecurityException();
        }
        // With a default servlet configured, static files go to it instead of a
        // ResourceRequestDispatcher.
        if (this.defaultServletName != null) {
            return this.getDefaultDispatcher(originalPath);
        }
        // The cache entry found earlier, possibly null, is handed on with the resolved path and
        // content type.
        RequestDispatcher dispatcher = new ResourceRequestDispatcher(this, path, ct, realCt, cache);
        return dispatcher;
    }

    /**
     * Every path of this application is reported public.
     */
    public boolean isPublicPath(String path) {
        return true;
    }

    /**
     * Matches header names case-insensitively so TRACE never echoes cookies or authorization
     * values.
     */
    private static boolean isCredentialHeader(String headerName) {
        return "cookie".equalsIgnoreCase(headerName) || "authorization".equalsIgnoreCase(headerName) || "proxy-authorization".equalsIgnoreCase(headerName);
    }

    /**
     * Builds a URL for a named resource, trying the virtual directory first, then a
     * ResourceContainer context, then a lookup whose result is served from memory. Lookup and I/O
     * failures give null.
     */
    public URL getResource(String name) {
        if (this.virtualDirectory != null) {
            URL superUrl = super.getResource(name);
            if (superUrl != null) {
                return superUrl;
            }
        }
        // Context names are relative, so one leading slash is removed.
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        // A context that builds URLs itself is used directly, and its result, null included, is
        // returned as is.
        if (this.context instanceof ResourceContainer) {
            URL url = ((ResourceContainer)this.context).getResource(name);
            return url;
        }
        try {
            Object o;
            // For a memory archive the name is resolved with lookupString; other archive contexts
            // use the two-argument lookup.
            if (this.memoryContext != null) {
                o = this.memoryContext.lookupString(name);
            } else {
                o = this.context instanceof ArchiveContext ? ((ArchiveContext)this.context).lookup(name, false) : this.context.lookup(name);
            }
            if (o == null) {
                return null;
            }
            String hostname = this.context.getNameInNamespace();
            if (hostname.indexOf(58) >= 0) {
                hostname = hostname.replace(':', '_');
            }
            hostname = hostname.replace(File.separatorChar, '/');
            // Every URL uses the "module:/" scheme with the name, and its stream handler reads the
            // bytes already in memory.
            String urlPath = new StringBuffer().append("module:/").append(name).toString();
            // A ByteString is served as its slice of the backing array, without copying it first.
            if (o instanceof ByteString) {
                ByteString data = (ByteString)o;
                return new URL(null, urlPath, new MemoryURLStreamHandler(data.data, data.offset, data.length));
            }
            if (o instanceof byte[]) {
                byte[] data = (byte[])o;
                return new URL(null, urlPath, new MemoryURLStreamHandler(data));
            }
            // A stream is read fully into a byte array; any other object is stored in its
            // serialized form.
            if (o instanceof InputStream) {
                byte[] data = IOUtils.getContent((InputStream)o);
                return new URL(null, urlPath, new MemoryURLStreamHandler(data));
            }
            return new URL(null, urlPath, new MemoryURLStreamHandler(IOUtils.getSerialized(o)));
        }
        catch (NamingException e) {
        }
        catch (IOException e) {
        }
        // Reached when a NamingException or IOException was swallowed above.
        return null;
    }

    /**
     * Sweeps the static file cache after timing out JSPs: an entry survives only if it was served,
     * setting flag bit 1, since the previous sweep.
     */
    void removeUnusedCacheFiles() {
        this.timeoutJSPs();
        synchronized (this.cachedFiles) {
            Iterator iterator = this.cachedFiles.values().iterator();
            while (iterator.hasNext()) {
                ResourceInformation cache = (ResourceInformation)iterator.next();
                // An entry with bit 1 clear was not served since the last sweep and is removed.
                if ((cache.flags & 1) == 0) {
                    iterator.remove();
                }
                // The bit is cleared so the entry must be served again before the next sweep to
                // stay cached.
                cache.flags &= ~1;
            }
        }
    }
}
