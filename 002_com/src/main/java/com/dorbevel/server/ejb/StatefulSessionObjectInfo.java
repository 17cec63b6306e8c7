/*
 * Carries a stateful session's binding path, id and checksum, written after ObjectInfo's own
 * fields. readExternal must read them in the same order as writeExternal writes them.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StatefulSessionObjectInfo
  extends ObjectInfo
{
  public String bindingPath;
  public long id;
  public long checksum;

  public static final long serialVersionUID = 2676799332747648088L;

  /**
   * Leaves every field at its default until readExternal fills it.
   */
  public StatefulSessionObjectInfo()
  {}

  public StatefulSessionObjectInfo(String bindingPath, long id, long checksum)
  {
    this.bindingPath = bindingPath;
    this.id = id;
    this.checksum = checksum;
  }

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    super.writeExternal(out);
    out.writeUTF(bindingPath);
    out.writeLong(id);
    out.writeLong(checksum);
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    bindingPath = in.readUTF();
    id = in.readLong();
    checksum = in.readLong();
  }
}
