package com.dorbevel.server.license;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * A license file (license.xml). No key to verify a license is part of this build, so no license
 * is ever valid.
 */
public class XMLLicense
{
  private String licensee;

  public void init(URL url) throws IOException, InstantiationException
  {
    InputStream in = url.openStream();
    try
    {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      licensee = root.getAttribute("licensee");
    }
    catch (IOException e)
    {
      // I/O errors pass through unchanged; parse failures become an InstantiationException naming
      // the file.
      throw e;
    }
    catch (Exception e)
    {
      throw new InstantiationException("Invalid license file " + url + ": " + e.getMessage());
    }
    finally
    {
      // The stream is closed whether parsing succeeds or fails.
      in.close();
    }
  }

  public String getLicensee()
  {
    return licensee;
  }

  /** Always false: there is no key to verify the license with. */
  public boolean isValid()
  {
    return false;
  }
}
