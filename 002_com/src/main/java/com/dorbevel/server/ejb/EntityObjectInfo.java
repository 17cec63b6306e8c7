/*
 * Externalizable form of a remote entity reference. The superclass's data is written first, then
 * the binding path as UTF and the key as an object. readExternal must read them back in exactly
 * this order.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Serialized reference to a remote entity: the binding path of its home and its primary key.
 */
public class EntityObjectInfo
  extends ObjectInfo
{
  public String bindingPath;
  public Object primaryKey;

  public EntityObjectInfo()
  {}

  public EntityObjectInfo(String bindingPath, Object primaryKey)
  {
    this.bindingPath = bindingPath;
    this.primaryKey = primaryKey;
  }

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    super.writeExternal(out);
    // ObjectOutput.writeUTF does not accept null, so bindingPath must be set before the info is
    // written.
    out.writeUTF(bindingPath);
    out.writeObject(primaryKey);
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    bindingPath = in.readUTF();
    primaryKey = in.readObject();
  }
}
