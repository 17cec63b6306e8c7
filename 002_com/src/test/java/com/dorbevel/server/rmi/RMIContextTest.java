/*
 * Starts a server whose principals give admin a password and add a users group holding the RMI
 * login permission, a user in that group and a guest in no group. It then checks naming over a
 * direct ORMI connection to the default application.
 */
package com.dorbevel.server.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.RunningServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.junit.Test;

/** A client's naming context on the running server, over ORMI. */
public class RMIContextTest
{
  /**
   * Each call opens a new context logged in as the given user.
   */
  static Context connect(String user, String password) throws Exception
  {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, RMIInitialContextFactory.class.getName());
    env.put(Context.PROVIDER_URL, "ormi://localhost:23791/default");
    env.put(Context.SECURITY_PRINCIPAL, user);
    env.put(Context.SECURITY_CREDENTIALS, password);
    env.put("dedicated.rmicontext", "true");
    return new InitialContext(env);
  }

  @Test
  public void bindsAndLooksUpNamesAndRefusesWrongPasswordsAndUsersWithoutLoginPermission() throws Exception
  {
    try (RunningServer server = new RunningServer(home -> {
      Path principals = home.resolve("config/principals.xml");
      Files.writeString(principals, Files.readString(principals).replace("deactivated=\"true\"", "password=\"secret\"")
        .replace("</groups>", "<group name=\"users\"><permission class=\"" + RMIPermission.class.getName() + "\" name=\"login\" /></group></groups>")
        .replace("</users>", "<user username=\"user\" password=\"pw\"><group-membership group=\"users\" /></user><user username=\"guest\" password=\"pw\" /></users>"));
    }))
    {
      // admin binds the value on its own connection; then user, who holds the login permission
      // through the group, reads it from another.
      connect("admin", "secret").bind("test/value", "bound by a client");
      Context context = connect("user", "pw");
      assertEquals("bound by a client", context.lookup("test/value"));
      try { context.lookup("test/none"); fail(); }
      catch (NameNotFoundException e) { }
      // A wrong password and a user without the login permission must both be refused, with
      // AuthenticationException as the root cause of whatever NamingException is thrown.
      for (String[] login : new String[][] { { "admin", "wrong" }, { "guest", "pw" } })
      {
        try { connect(login[0], login[1]).lookup("test/value"); fail(login[0]); }
        catch (NamingException e) { assertTrue(String.valueOf(e.getRootCause()), e.getRootCause() instanceof AuthenticationException); }
      }
    }
  }
}
