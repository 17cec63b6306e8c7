package com.dorbevel.client.httpbench;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Requests a URI from an HTTP server with a number of parallel clients and prints the request
 * rate; waits for the server to accept connections first.
 */
public class HttpBenchmark implements Runnable
{
  private static final int REQUESTS_PER_CLIENT = 1000;

  private final InetAddress host;
  private final int port;
  private final String uri;
  private final int clients;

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
    long start = System.currentTimeMillis();
    for (int i = 0; i < clients; i++)
    {
      threads[i] = new Thread(new Runnable()
      {
        public void run()
        {
          for (int n = 0; n < REQUESTS_PER_CLIENT;)
          {
            try
            {
              request();
              n++;
            }
            catch (ConnectException e)
            {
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
    long time = Math.max(1, System.currentTimeMillis() - start);
    System.out.println("Benchmark " + uri + ": " + clients * REQUESTS_PER_CLIENT + " requests in " + time + " ms ("
                       + clients * REQUESTS_PER_CLIENT * 1000L / time + " requests/s)");
  }

  private void request() throws IOException
  {
    Socket socket = new Socket(host, port);
    try
    {
      OutputStream out = socket.getOutputStream();
      out.write(("GET " + uri + " HTTP/1.0\r\nHost: " + host.getHostName() + "\r\n\r\n").getBytes("ISO-8859-1"));
      out.flush();
      InputStream in = socket.getInputStream();
      byte[] buf = new byte[4096];
      while (in.read(buf) > 0);
    }
    finally
    {
      socket.close();
    }
  }
}
