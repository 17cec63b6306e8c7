/*
 * readLog replays a transaction log stream into a map of pending commit decisions, and a
 * completion record removes its decision. recover then commits each remaining branch through the
 * XA resource its identifier names, warns about branches it cannot reach, and empties the map.
 * readLog must run before recover.
 */
package com.dorbevel.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.transaction.xa.XAException;

/**
 * Completes, after a crash, the commits the transaction log records as decided but not done.
 */
public class TransactionRecovery
{
  private final ApplicationServer server;
  /** Global id (as string) to the branches of its logged commit decision. */
  private final Map pending = new LinkedHashMap();

  public TransactionRecovery(ApplicationServer server)
  {
    this.server = server;
  }

  public void readLog(InputStream stream) throws IOException
  {
    DataInputStream in = new DataInputStream(stream);
    // The log starts with a header prefixed by its length, which is skipped unread.
    in.readFully(new byte[in.readUnsignedShort()]);
    // Records run to the end of the stream; a stream ending inside a record throws EOFException.
    for (int type; (type = in.read()) != -1;)
    {
      // A zero type byte carries no data and is passed over.
      if (type == 0) continue;
      byte[] global = readBytes(in);
      // The key is built from the global id alone, the same way for decision and completion
      // records, so a completion record finds its decision.
      String key = new ApplicationServerTransactionID(0, global, new byte[0]).getIDString();
      if (type == ApplicationServerTransactionManager.LOG_DONE)
      {
        pending.remove(key);
        continue;
      }
      ApplicationServerTransactionID[] branches = new ApplicationServerTransactionID[in.readInt()];
      for (int i = 0; i < branches.length; i++)
      {
        branches[i] = new ApplicationServerTransactionID(in.readInt(), global, readBytes(in));
        String application = in.readUTF(), location = in.readUTF();
        // An empty location leaves the branch without an identifier, and recover skips it with a
        // warning. An empty application name selects the default application.
        if (location.length() > 0) branches[i].identifier = new XAResourceIdentifier(application.length() == 0 ? null : application, location);
      }
      // A later decision for the same global id replaces the earlier one.
      pending.put(key, branches);
    }
  }

  private static byte[] readBytes(DataInputStream in) throws IOException
  {
    byte[] b = new byte[in.readUnsignedShort()];
    in.readFully(b);
    return b;
  }

  public void recover()
  {
    for (Iterator i = pending.values().iterator(); i.hasNext();)
    {
      ApplicationServerTransactionID[] branches = (ApplicationServerTransactionID[]) i.next();
      for (int j = 0; j < branches.length; j++)
      {
        XAResourceIdentifier id = branches[j].identifier;
        if (id == null)
        {
          System.err.println("Warning: cannot recover branch " + branches[j] + ", its resource is unknown");
          continue;
        }
        try
        {
          Application application = id.getApplication() == null ? server.getDefaultApplication() : server.getApplication(id.getApplication(), null);
          application.getResource(id).getXAResource().commit(branches[j], false);
          server.log("Recovered transaction branch " + branches[j]);
        }
        catch (XAException e)
        {
          // XAER_NOTA means the resource has no such branch, so there is nothing to commit and no
          // warning is printed.
          if (e.errorCode != XAException.XAER_NOTA)
            System.err.println("Warning: error committing branch " + branches[j] + " at " + id.getLocation() + ": " + e);
        }
        catch (InstantiationException e)
        {
          System.err.println("Warning: application " + id.getApplication() + " of branch " + branches[j] + " not found: " + e.getMessage());
        }
      }
    }
    // Failed branches are not kept, so a second recover call does nothing.
    pending.clear();
  }
}
