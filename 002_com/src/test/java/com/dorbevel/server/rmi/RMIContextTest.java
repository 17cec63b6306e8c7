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
  static Context connect(String password) throws Exception
  {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, RMIInitialContextFactory.class.getName());
    env.put(Context.PROVIDER_URL, "ormi://localhost:23791/default");
    env.put(Context.SECURITY_PRINCIPAL, "admin");
    env.put(Context.SECURITY_CREDENTIALS, password);
    env.put("dedicated.rmicontext", "true");
    return new InitialContext(env);
  }

  @Test
  public void bindsAndLooksUpNamesAndRefusesWrongPasswords() throws Exception
  {
    try (RunningServer server = new RunningServer(home -> {
      Path principals = home.resolve("config/principals.xml");
      Files.write(principals, new String(Files.readAllBytes(principals), "UTF-8").replace("deactivated=\"true\"", "password=\"secret\"").getBytes("UTF-8"));
    }))
    {
      connect("secret").bind("test/value", "bound by a client");
      Context context = connect("secret");
      assertEquals("bound by a client", context.lookup("test/value"));
      try { context.lookup("test/none"); fail(); }
      catch (NameNotFoundException e) { }
      try { connect("wrong").lookup("test/value"); fail(); }
      catch (NamingException e) { assertTrue(String.valueOf(e.getRootCause()), e.getRootCause() instanceof AuthenticationException); }
    }
  }
}
