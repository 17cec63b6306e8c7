/*
 * Plugs AJP into the HTTP listener. It overrides the listener's backlog, wait timeout, connection
 * limit and over-limit reply, and wraps each accepted socket in an AJPSocket. The wrapper's Input
 * reads packets from the front server and yields HTTP request text, answering type 10 packets
 * itself and asking for body chunks as the handler reads. Handing out a new request calls
 * Output.start, which arms Output for that response. Output buffers the status line and headers up
 * to the blank line and sends them as one packet. It then cuts the body into chunks and ends the
 * response when the declared length is reached, on close, or at once for responses without a body.
 */
package com.dorbevel.server.http;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Accepts AJP 1.3 connections from a front web server. Each connection is translated on the fly:
 * a forward-request packet (with its body chunks) reads as an HTTP/1.1 request, and the HTTP
 * response written back goes out as send-headers, send-body-chunk and end-response packets, so the
 * usual request handler serves it. The front server's connections are kept for further requests.
 */
public class AJPConnectionListener extends HttpConnectionListener
{
  /**
   * Indexed by the method code byte of a forward-request. Slot 0 is null, so code 0, or any code
   * past the end, leaves the method to be found among the request attributes.
   */
  private static final String[] METHODS = {null, "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "PROPFIND",
    "PROPPATCH", "MKCOL", "COPY", "MOVE", "LOCK", "UNLOCK", "ACL", "REPORT", "VERSION-CONTROL", "CHECKIN", "CHECKOUT",
    "UNCHECKOUT", "SEARCH", "MKWORKSPACE", "UPDATE", "LABEL", "MERGE", "BASELINE-CONTROL", "MKACTIVITY"};
  /**
   * Indexed by the byte that follows a 0xA0 marker in a header name; indexes past the end become
   * x-unknown.
   */
  private static final String[] HEADERS = {null, "accept", "accept-charset", "accept-encoding", "accept-language",
    "authorization", "connection", "content-type", "content-length", "cookie", "cookie2", "host", "pragma", "referer",
    "user-agent"};
  /**
   * The largest body payload in one send-body-chunk packet. For example, 20000 bytes go out as
   * 8184, 8184 and 3632.
   */
  private static final int MAX_CHUNK = 8184;

  public AJPConnectionListener(HttpServer server, InetAddress address, HttpSiteConfig config)
    throws IOException, InstantiationException
  {
    super(server, address, config);
  }

  protected int backlog(HttpServerConfig config)
  {
    // A configured backlog of 0 or less falls back to 50.
    return config.getAjpSocketBacklog() > 0 ? config.getAjpSocketBacklog() : 50;
  }

  protected int waitTimeout(HttpServerConfig config)
  {
    return config.getAjpConnectionLimitWaitTimeout();
  }

  protected int maxConnections()
  {
    return server.maxAjpConnections;
  }

  /** An HTTP redirect cannot go over AJP; a connection over the limit is just closed. */
  protected byte[] redirectReply()
  {
    return null;
  }

  protected Socket wrap(Socket client)
  {
    return new AJPSocket(client);
  }

  /**
   * A connection from the front server, seen as an HTTP connection from the client it forwards.
   */
  public static class AJPSocket extends Socket
  {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final Input input = new Input();
    private final Output output = new Output();
    /**
     * Starts as the front server's address and is replaced by each forwarded request's remote
     * address, when the request carries one.
     */
    private InetAddress remoteAddress;
    private boolean secure;
    private String method;

    AJPSocket(Socket socket)
    {
      this.socket = socket;
      // An I/O failure while opening the streams surfaces as IllegalStateException, since the
      // constructor declares no checked exception.
      try
      {
        in = new DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
        out = new java.io.BufferedOutputStream(socket.getOutputStream());
      }
      catch (IOException e)
      {
        throw new IllegalStateException(e.getMessage());
      }
      remoteAddress = socket.getInetAddress();
    }

    public InputStream getInputStream()
    {
      return input;
    }

    public OutputStream getOutputStream()
    {
      return output;
    }

    /** The address of the client the front server forwards. */
    public InetAddress getInetAddress()
    {
      return remoteAddress;
    }

    /**
     * This is the front server's port; no client port is taken from the forward-request.
     */
    public int getPort()
    {
      return socket.getPort();
    }

    public InetAddress getLocalAddress()
    {
      return socket.getLocalAddress();
    }

    public int getLocalPort()
    {
      return socket.getLocalPort();
    }

    /** True when the client reached the front server over SSL. */
    public boolean isSecure()
    {
      return secure;
    }

    public void setSoTimeout(int timeout) throws SocketException
    {
      socket.setSoTimeout(timeout);
    }

    public void setSoLinger(boolean on, int linger) throws SocketException
    {
      socket.setSoLinger(on, linger);
    }

    public boolean isClosed()
    {
      return socket.isClosed();
    }

    public void close() throws IOException
    {
      // Sends the end-response packet with reuse off if the current response has not ended yet;
      // otherwise nothing is added before the close.
      output.finish(false);
      socket.close();
    }

    /** The payload of the next packet from the front server, or null at the end of the stream. */
    private byte[] readPacket() throws IOException
    {
      int magic;
      try
      {
        // End of stream between packets counts as a normal end and yields null; an EOF inside a
        // packet still throws.
        magic = in.readUnsignedShort();
      }
      catch (EOFException e)
      {
        return null;
      }
      // 0x1234 marks packets from the front server; any other value means the stream is out of
      // step.
      if (magic != 0x1234)
        throw new IOException("Not an AJP 1.3 packet");
      byte[] payload = new byte[in.readUnsignedShort()];
      in.readFully(payload);
      return payload;
    }

    private void writePacket(byte[] payload, int length) throws IOException
    {
      // Packets to the front server start with AB and a two-byte big-endian length, so length must
      // fit in 16 bits.
      out.write('A');
      out.write('B');
      out.write(length >> 8);
      out.write(length);
      out.write(payload, 0, length);
    }

    /**
     * Reads a forward-request packet into the request line and headers of an HTTP request.
     */
    private byte[] toHttp(byte[] p) throws IOException
    {
      // pos is a one-element array so that string and integer can advance a shared cursor. It
      // starts at 1 to skip the packet type byte.
      int[] pos = {1};
      int code = p[pos[0]++] & 0xff;
      // Resetting method for each packet keeps the previous request's method out of this one.
      method = code < METHODS.length ? METHODS[code] : null;
      String protocol = string(p, pos);
      String uri = string(p, pos);
      String remoteAddr = string(p, pos);
      // This string is read only to move past it.
      string(p, pos);
      String serverName = string(p, pos);
      int serverPort = integer(p, pos);
      // A single byte; any nonzero value marks the request as secure for isSecure.
      secure = p[pos[0]++] != 0;
      StringBuffer headers = new StringBuffer();
      boolean host = false;
      for (int n = integer(p, pos); n > 0; n--)
      {
        String name;
        // A header name is either 0xA0 followed by a table index, two bytes in all, or a
        // length-prefixed string.
        if ((p[pos[0]] & 0xff) == 0xA0)
        {
          int h = p[pos[0] + 1] & 0xff;
          pos[0] += 2;
          name = h < HEADERS.length ? HEADERS[h] : "x-unknown";
        }
        else
          name = string(p, pos);
        host |= name.equalsIgnoreCase("host");
        headers.append(name).append(": ").append(string(p, pos)).append("\r\n");
      }
      String query = null;
      // Optional attributes follow until the 0xFF terminator or the end of the packet. Code 0x0A
      // carries a name and a value, 0x0B carries a two-byte integer, and every other code carries
      // one string. Only the query (0x05) and a method name (0x0D, or a JK_METHOD pair) are kept,
      // and a method taken from the code table wins over both.
      while (pos[0] < p.length)
      {
        int attribute = p[pos[0]++] & 0xff;
        if (attribute == 0xFF)
          break;
        if (attribute == 0x0A)
        {
          String name = string(p, pos);
          String value = string(p, pos);
          if (name.equals("JK_METHOD") && method == null)
            method = value;
        }
        else if (attribute == 0x0B)
          integer(p, pos);
        else
        {
          String value = string(p, pos);
          if (attribute == 0x05)
            query = value;
          else if (attribute == 0x0D && method == null)
            method = value;
        }
      }
      // When neither the code table nor the attributes give a method, the request is refused with
      // 501.
      if (method == null)
        throw new HttpException(501, "Unknown AJP method code " + code);
      if (remoteAddr != null)
        remoteAddress = InetAddress.getByName(remoteAddr);
      // If the front server sent no host header, one is built from the server name and port; for
      // example, server web1 on port 80 gives host: web1:80.
      if (!host)
        headers.append("host: ").append(serverName).append(':').append(serverPort).append("\r\n");
      // Spaces in the URI become %20 so the request line still splits into three parts; the query
      // is rejoined after a question mark.
      String line = method + " " + uri.replace(" ", "%20") + (query == null ? "" : "?" + query) + " " + protocol + "\r\n";
      return (line + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    private static int integer(byte[] p, int[] pos)
    {
      // An unsigned big-endian 16-bit value: bytes 0x01 0xBB give 443.
      int value = ((p[pos[0]] & 0xff) << 8) | (p[pos[0] + 1] & 0xff);
      pos[0] += 2;
      return value;
    }

    private static String string(byte[] p, int[] pos)
    {
      int length = integer(p, pos);
      // 0xFFFF is the null marker. Otherwise the bytes follow and one terminating byte is skipped:
      // 00 03 G E T 00 yields GET and moves pos by 6.
      if (length == 0xFFFF)
        return null;
      String s = new String(p, pos[0], length, StandardCharsets.ISO_8859_1);
      pos[0] += length + 1;
      return s;
    }

    /** Requests and body chunks of the front server, as HTTP. */
    private class Input extends InputStream
    {
      /**
       * Bytes of the current request head or body chunk that have not yet been handed out; at is
       * the read position within them.
       */
      private byte[] pending = new byte[0];
      private int at;
      /**
       * Body bytes still expected: the request's content-length minus what the chunks so far have
       * delivered.
       */
      private int bodyRemaining;
      private boolean chunkSent;

      public int read() throws IOException
      {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
      }

      public int read(byte[] b, int off, int len) throws IOException
      {
        // Loops until some bytes are pending, so a packet that yields no data is passed over
        // instead of being returned as 0.
        while (at >= pending.length)
        {
          at = 0;
          if (bodyRemaining > 0)
          {
            // the first chunk comes unasked, the others are asked for
            if (chunkSent)
            {
              // The size asked for is the remaining body or MAX_CHUNK + 2, whichever is smaller,
              // sent in a type 6 packet.
              int size = Math.min(bodyRemaining, MAX_CHUNK + 2);
              writePacket(new byte[] {6, (byte) (size >> 8), (byte) size}, 3);
              out.flush();
            }
            chunkSent = true;
            byte[] p = readPacket();
            // A missing or too-short chunk ends the body early. read returns -1 and bodyRemaining
            // is cleared, so the next read waits for a new packet.
            if (p == null || p.length < 2)
            {
              bodyRemaining = 0;
              pending = new byte[0];
              return -1;
            }
            // A chunk payload is a two-byte length followed by that many data bytes.
            int size = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
            pending = new byte[size];
            System.arraycopy(p, 2, pending, 0, size);
            bodyRemaining -= size;
            continue;
          }
          // Once no body is outstanding, the next packet is awaited; this is how one connection
          // carries the following request.
          byte[] p = readPacket();
          if (p == null)
            return -1;
          // A type 10 packet is answered at once with a type 9 packet and yields no input.
          if (p.length > 0 && p[0] == 10)
          {
            writePacket(new byte[] {9}, 1);
            out.flush();
            pending = new byte[0];
          }
          else if (p.length > 0 && p[0] == 2)
          {
            pending = toHttp(p);
            String length = null;
            // The header is found in lower case. 17 is the length of CR LF content-length:, so
            // "content-length: 42" gives 42. A value that is not an integer throws
            // NumberFormatException out of read.
            String head = new String(pending, StandardCharsets.ISO_8859_1).toLowerCase();
            int i = head.indexOf("\r\ncontent-length:");
            if (i >= 0)
              length = head.substring(i + 17, head.indexOf('\r', i + 2)).trim();
            bodyRemaining = length == null ? 0 : Integer.parseInt(length);
            chunkSent = false;
            // Arms Output for this request: it clears the header buffer, marks the response as not
            // ended and notes whether the method is HEAD.
            output.start(method);
          }
          else
            pending = new byte[0];
        }
        int n = Math.min(len, pending.length - at);
        System.arraycopy(pending, at, b, off, n);
        at += n;
        return n;
      }
    }

    /** The HTTP response, sent as AJP packets. */
    private class Output extends OutputStream
    {
      private final ByteArrayOutputStream header = new ByteArrayOutputStream();
      private boolean headersSent;
      /**
       * True until start, so writes made before any request, or after finish, are dropped.
       */
      private boolean ended = true;
      private boolean reuse;
      /**
       * Declared Content-Length bytes still to send. The value is -1 when the response declared
       * none; then only finish, through close, ends the response.
       */
      private long bodyRemaining;
      private boolean head;

      void start(String method)
      {
        header.reset();
        headersSent = false;
        ended = false;
        head = "HEAD".equals(method);
      }

      public void write(int b) throws IOException
      {
        write(new byte[] {(byte) b}, 0, 1);
      }

      public void write(byte[] b, int off, int len) throws IOException
      {
        if (ended)
          return;
        if (headersSent)
        {
          body(b, off, len);
          return;
        }
        header.write(b, off, len);
        byte[] h = header.toByteArray();
        // Scans for CR LF CR LF. The text before it, without that terminator, holds the status
        // line and headers, and any bytes after it are the first body bytes.
        for (int i = 3; i < h.length; i++)
          if (h[i] == '\n' && h[i - 1] == '\r' && h[i - 2] == '\n' && h[i - 3] == '\r')
          {
            sendHeaders(new String(h, 0, i - 3, StandardCharsets.ISO_8859_1));
            // Skipped when sendHeaders has already ended the response, as for HEAD or 204.
            if (!ended)
              body(h, i + 1, h.length - i - 1);
            return;
          }
      }

      private void sendHeaders(String text) throws IOException
      {
        String[] lines = text.split("\r\n");
        // HTTP/1.1 200 OK gives code 200 and message OK; a status line without a message sends an
        // empty one.
        String[] status = lines[0].split(" ", 3);
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(4);
        int code = Integer.parseInt(status[1]);
        short2(p, code);
        string(p, status.length > 2 ? status[2] : "");
        short2(p, lines.length - 1);
        bodyRemaining = -1;
        // Reuse holds unless a Connection: close header is present; the flag goes out in the
        // end-response packet.
        reuse = true;
        for (int i = 1; i < lines.length; i++)
        {
          int colon = lines[i].indexOf(':');
          String name = lines[i].substring(0, colon);
          String value = lines[i].substring(colon + 1).trim();
          if (name.equalsIgnoreCase("Content-Length"))
            bodyRemaining = Long.parseLong(value);
          else if (name.equalsIgnoreCase("Connection") && value.equalsIgnoreCase("close"))
            reuse = false;
          string(p, name);
          string(p, value);
        }
        writePacket(p.toByteArray(), p.size());
        headersSent = true;
        // Responses without a body end right after the headers: any HEAD reply, 204, 304, and a
        // Content-Length of 0.
        if (head || code == 204 || code == 304 || bodyRemaining == 0)
          finish(reuse);
      }

      private void body(byte[] b, int off, int len) throws IOException
      {
        while (len > 0)
        {
          int n = Math.min(len, MAX_CHUNK);
          // Four bytes beyond the data: type 3, two length bytes, and one trailing zero byte.
          byte[] p = new byte[n + 4];
          p[0] = 3;
          p[1] = (byte) (n >> 8);
          p[2] = (byte) n;
          System.arraycopy(b, off, p, 3, n);
          writePacket(p, p.length);
          off += n;
          len -= n;
          // With a known length, the response ends as soon as the count reaches zero, and any
          // further bytes in this write are dropped. With -1, no count is kept.
          if (bodyRemaining > 0 && (bodyRemaining -= n) <= 0)
          {
            finish(reuse);
            return;
          }
        }
      }

      /** Ends the response; with reuse the front server may send the next request. */
      void finish(boolean reuse) throws IOException
      {
        // Only the first call sends the end packet, so a close after a finished response adds
        // nothing.
        if (ended)
          return;
        ended = true;
        // A type 5 packet whose second byte tells the front server whether it may reuse the
        // connection.
        writePacket(new byte[] {5, (byte) (reuse ? 1 : 0)}, 2);
        out.flush();
      }

      public void flush() throws IOException
      {
        out.flush();
      }

      private void short2(ByteArrayOutputStream p, int value)
      {
        p.write(value >> 8);
        p.write(value);
      }

      private void string(ByteArrayOutputStream p, String s)
      {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        short2(p, b.length);
        p.write(b, 0, b.length);
        p.write(0);
      }
    }
  }
}
