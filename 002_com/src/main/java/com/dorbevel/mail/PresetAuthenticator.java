package com.dorbevel.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers every authentication request with the user name and password it was given.
 */
public class PresetAuthenticator extends Authenticator
{
  private final PasswordAuthentication authentication;

  public PresetAuthenticator(PasswordAuthentication authentication)
  {
    this.authentication = authentication;
  }

  protected PasswordAuthentication getPasswordAuthentication()
  {
    // The same credentials answer every host and protocol the session asks about.
    return authentication;
  }
}
