/*
 * Answers login callbacks on standard input and output, reading one line for each name or password
 * request. Callbacks are handled in array order. An unknown callback type throws
 * UnsupportedCallbackException, while the callbacks before it stay answered.
 */
package com.dorbevel.server.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login's callbacks on the console: prompts for the user name and password and prints
 * the login's messages.
 */
public class ConsoleCallbackHandler implements CallbackHandler
{
  /**
   * A single reader is kept for the handler's lifetime, so input it has buffered beyond one line
   * is not lost between calls.
   */
  private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
  {
    for (int i = 0; i < callbacks.length; i++)
    {
      if (callbacks[i] instanceof NameCallback)
      {
        NameCallback callback = (NameCallback) callbacks[i];
        System.out.print(callback.getPrompt() + " ");
        // The prompt does not end its line, so it is flushed before the read blocks.
        System.out.flush();
        // At end of input readLine returns null, and the name is then set to null.
        callback.setName(in.readLine());
      }
      else if (callbacks[i] instanceof PasswordCallback)
      {
        PasswordCallback callback = (PasswordCallback) callbacks[i];
        System.out.print(callback.getPrompt() + " ");
        System.out.flush();
        // The password is read as a plain line, so the console shows it as it is typed; at end of
        // input the password is set to null.
        String line = in.readLine();
        callback.setPassword(line == null ? null : line.toCharArray());
      }
      else if (callbacks[i] instanceof TextOutputCallback)
      {
        // ERROR messages go to standard error and all other message types to standard output.
        TextOutputCallback callback = (TextOutputCallback) callbacks[i];
        (callback.getMessageType() == TextOutputCallback.ERROR ? System.err : System.out).println(callback.getMessage());
      }
      else
        throw new UnsupportedCallbackException(callbacks[i]);
    }
  }
}
