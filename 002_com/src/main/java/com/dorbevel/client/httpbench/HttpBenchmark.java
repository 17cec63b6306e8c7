/*
 * Sends a fixed number of HTTP/1.0 GET requests per client thread, each on a new connection, then
 * prints the total time, the request rate and the count of error statuses. Each client retries a
 * refused connection once a second until its try limit runs out. The clock starts at the earliest
 * attempt among those that brought each client its first response, so time spent waiting for the
 * server to come up is left out. An I/O error or running out of tries stores a message in failure,
 * and run then prints only that message.
 */
package com.dorbevel.client.httpbench;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Requests a URI from an HTTP server with a number of parallel clients and prints the request
 * rate and the requests answered with an error status; waits a bounded time for the server to accept
 * connections first.
 */
public class HttpBenchmark implements Runnable
{
  private static final int REQUESTS_PER_CLIENT = 1000;
  private static final int CONNECT_TRIES = 60;

  private final InetAddress host;
  private final int port;
  private final String uri;
  private final int clients;
  private final AtomicInteger failed = new AtomicInteger();
  /**
   * Written by the client threads and read by run after every join.
   */
  private volatile String failure;
  /**
   * The most recent error status seen by any client; it is only printed with the failed count.
   */
  private volatile int lastStatus;
  private long started;

  public HttpBenchmark(InetAddress host, int port, String uri, int clients)
  {
    this.host = host;
    this.port = port;
    this.uri = uri;
    this.clients = clients;
  }

  public void run()
  {
    Thread[] threads = new Thread[clients];
    // Starts at the largest value, so the first markStart call always lowers it.
    started = Long.MAX_VALUE;
    for (int i = 0; i < clients; i++)
    {
      threads[i] = new Thread(new Runnable()
      {
        public void run()
        {
          // The loop advances n only after a response; tries counts every refused connection of
          // this client over its whole run and is never reset.
          for (int n = 0, tries = 0; n < REQUESTS_PER_CLIENT;)
          {
            try
            {
              long attempt = System.currentTimeMillis();
              int status = request();
              // Only a client's first answered request records its start, and markStart keeps the
              // earliest such time across all threads.
              if (n == 0) markStart(attempt);
              // Statuses below 200 or from 400 up count as failed, and so does -1 for a missing
              // status line. The request still counts toward n.
              if (status < 200 || status >= 400)
              {
                lastStatus = status;
                failed.incrementAndGet();
              }
              n++;
            }
            catch (ConnectException e)
            {
              if (++tries >= CONNECT_TRIES)
              {
                failure = "cannot connect to " + host.getHostName() + ":" + port + " (" + e.getMessage() + ")";
                return;
              }
              try
              {
                Thread.sleep(1000);
              }
              catch (InterruptedException ie)
              {
                return;
              }
            }
            catch (IOException e)
            {
              System.err.println("Benchmark request failed: " + e);
              failure = "request failed (" + e + ")";
              return;
            }
          }
        }
      }, "HttpBenchmark-" + i);
      threads[i].start();
    }
    try
    {
      for (int i = 0; i < clients; i++) threads[i].join();
    }
    catch (InterruptedException e)
    {
      return;
    }
    if (failure != null)
    {
      System.err.println("Benchmark " + uri + ": " + failure);
      return;
    }
    // With 4 clients, 4000 requests take 2000 ms, giving 4000 * 1000 / 2000 = 2000 requests/s. The
    // floor of 1 keeps the division away from zero.
    long time = Math.max(1, System.currentTimeMillis() - started);
    System.out.println("Benchmark " + uri + ": " + clients * REQUESTS_PER_CLIENT + " requests in " + time + " ms ("
                       + clients * REQUESTS_PER_CLIENT * 1000L / time + " requests/s)"
                       + (failed.get() > 0 ? ", " + failed.get() + " failed (last status " + lastStatus + ")" : ""));
  }

  private synchronized void markStart(long time)
  {
    started = Math.min(started, time);
  }

  /** Returns the response's status code, -1 for a response without a status line. */
  private int request() throws IOException
  {
    Socket socket = new Socket(host, port);
    try
    {
      OutputStream out = socket.getOutputStream();
      out.write(("GET " + uri + " HTTP/1.0\r\nHost: " + host.getHostName() + "\r\n\r\n").getBytes("ISO-8859-1"));
      out.flush();
      InputStream in = socket.getInputStream();
      StringBuilder line = new StringBuilder();
      // Reads the status line one byte at a time, stopping at the first newline or at the end of
      // the stream.
      for (int c; (c = in.read()) > 0 && c != '\n';)
        line.append((char) c);
      byte[] buf = new byte[4096];
      while (in.read(buf) > 0);
      String[] words = line.toString().trim().split(" ");
      // "HTTP/1.1 404 Not Found" splits into HTTP/1.1, 404 and more words, so the result is 404. A
      // line without an HTTP/ word followed by three digits gives -1.
      return words.length > 1 && words[0].startsWith("HTTP/") && words[1].matches("\\d{3}") ? Integer.parseInt(words[1]) : -1;
    }
    finally
    {
      socket.close();
    }
  }
}
