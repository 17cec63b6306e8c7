/*
 * Identifies a cluster server by address, port and cluster ID. It can be stored through Java
 * serialization or through a compact stream format that write produces and read parses back.
 */
package com.dorbevel.server.cluster;

import com.dorbevel.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class ServerIdentification
  implements Serializable
{
  public static final long serialVersionUID = 34545474343L;
  private String address;
  private int port;
  private long clusterID;
  
  public ServerIdentification(String address, int port, long clusterID)
  {
	this.address = address;
	this.port = port;
	this.clusterID = clusterID;
  }

  public String getAddress() {
      return this.address;
  }
  public int getPort() {
      return this.port;
  }
  /**
   * Shows only address and port, so address "host" with port 80 gives "host:80"; the cluster ID is
   * left out.
   */
  public String toString() { 
      StringBuffer sb = new StringBuffer();
      sb.append(this.address).append(":").append(this.port); 
      return sb.toString();
  }

  /**
   * Field order here is the wire format: UTF address, then compressed int port, then compressed
   * long cluster ID.
   */
  public void write(OutputStream out) throws IOException {
      IOUtils.writeUTF(out, this.address);
      IOUtils.writeCompressedInt(out, this.port);
      IOUtils.writeCompressedLong(out, this.clusterID);
  }

  /**
   * Must read fields in exactly the order write emits them; changing one method without the other
   * misaligns every later field in the stream.
   */
  public static ServerIdentification read(InputStream in) throws IOException {
      String address = IOUtils.readUTF(in);
      int port = IOUtils.readCompressedInt(in);
      long clusterID = IOUtils.readCompressedLong(in);

      return new ServerIdentification(address, port, clusterID);
  }
}
