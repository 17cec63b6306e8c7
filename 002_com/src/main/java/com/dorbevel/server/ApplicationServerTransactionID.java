/*
 * Identifies a transaction branch by value, so it works as a hash key and compares equal to any
 * other Xid implementation with the same format id and byte contents.
 */
package com.dorbevel.server;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * Xid of a transaction branch: format id, global transaction id and branch qualifier.
 */
public class ApplicationServerTransactionID implements Xid, Serializable
{
  private final int formatId;
  private final byte[] globalId;
  private final byte[] branchId;
  /** The resource the branch belongs to, written to the transaction log for recovery. */
  transient XAResourceIdentifier identifier;

  public ApplicationServerTransactionID(int formatId, byte[] globalId, byte[] branchId)
  {
    this.formatId = formatId;
    this.globalId = globalId;
    this.branchId = branchId;
  }

  public int getFormatId()
  {
    return formatId;
  }

  public byte[] getGlobalTransactionId()
  {
    return globalId;
  }

  public byte[] getBranchQualifier()
  {
    return branchId;
  }

  public String getIDString()
  {
    // Lowercase hex of the global id, then ':' and the branch hex only when the branch is
    // non-empty, e.g. {0x0A, 0xFF} and {0x01} give "0aff:01".
    StringBuffer buf = new StringBuffer();
    hex(buf, globalId);
    if (branchId.length > 0) hex(buf.append(':'), branchId);
    return buf.toString();
  }

  private static void hex(StringBuffer buf, byte[] b)
  {
    // High nibble first; masking with 15 makes negative bytes print correctly, e.g. -1 gives "ff".
    for (int i = 0; i < b.length; i++)
      buf.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof Xid)) return false;
    Xid x = (Xid) o;
    return x.getFormatId() == formatId && Arrays.equals(x.getGlobalTransactionId(), globalId) && Arrays.equals(x.getBranchQualifier(), branchId);
  }

  public int hashCode()
  {
    // Leaves out the format id, and equal ids still hash alike because equals requires equal
    // arrays.
    return Arrays.hashCode(globalId) ^ Arrays.hashCode(branchId);
  }

  public String toString()
  {
    return getIDString();
  }
}
