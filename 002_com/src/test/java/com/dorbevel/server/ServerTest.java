package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class ServerTest
{
  static String get(String url, int status) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    assertEquals(url, status, c.getResponseCode());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
    {
      if (in != null) in.transferTo(out);
    }
    return out.toString("UTF-8");
  }

  @Test
  public void startsServesTheStaticPageAndStops() throws Exception
  {
    try (RunningServer server = new RunningServer())
    {
      assertTrue(get("http://localhost:8888/", 200).contains("The server is running."));
      get("http://localhost:8888/no-such-page.html", 404);
    }
  }
}
