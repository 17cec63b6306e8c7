/*
 * Carries only the binding path of a stateless session's home. Externalizable writes it after the
 * base ObjectInfo data, and readExternal must read the fields back in that same order.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Serialized reference to a remote stateless session: the binding path of its home.
 */
public class StatelessSessionObjectInfo
  extends ObjectInfo
{
  public String bindingPath;

  /**
   * Externalizable deserialization needs this public no-argument constructor and then fills the
   * object through readExternal.
   */
  public StatelessSessionObjectInfo()
  {}

  public StatelessSessionObjectInfo(String bindingPath)
  {
    this.bindingPath = bindingPath;
  }

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    super.writeExternal(out);
    out.writeUTF(bindingPath);
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    bindingPath = in.readUTF();
  }
}
