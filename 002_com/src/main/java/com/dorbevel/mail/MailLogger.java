/*
 * Sends each log event as a plain-text mail through the given session, to a fixed list of
 * recipients with a fixed subject. With logExceptionsOnly set, events without a throwable are
 * dropped. A mail that cannot be sent is reported on System.err and its event is lost.
 */
package com.dorbevel.mail;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerContext;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mails log events to the given addresses through a mail session; with logExceptionsOnly only
 * events that carry a throwable are sent.
 */
public class MailLogger implements Logger
{
  private final InternetAddress[] addresses;
  private final Session session;
  private final String subject;
  private boolean logExceptionsOnly;

  public MailLogger(String[] addresses, Session session, String subject) throws AddressException
  {
    // Every address is parsed here, so a malformed one makes construction fail with
    // AddressException instead of failing later at send time.
    this.addresses = new InternetAddress[addresses.length];
    for (int i = 0; i < addresses.length; i++)
      this.addresses[i] = new InternetAddress(addresses[i]);
    this.session = session;
    this.subject = subject;
  }

  public void setLogExceptionsOnly(boolean logExceptionsOnly)
  {
    this.logExceptionsOnly = logExceptionsOnly;
  }

  public void log(LogEvent event)
  {
    if (logExceptionsOnly && event.getThrowable() == null)
      return;
    try
    {
      MimeMessage message = new MimeMessage(session);
      message.setRecipients(Message.RecipientType.TO, addresses);
      message.setSubject(subject);
      // The sent date is the event's own time, not the time the mail goes out.
      message.setSentDate(new Date(event.getTime()));
      message.setText(event.toText());
      // Transport.send opens a connection with the session's settings for each event mailed.
      Transport.send(message);
    }
    catch (MessagingException e)
    {
      System.err.println("Unable to mail log event: " + e.getMessage());
    }
  }

  public void setContext(LoggerContext context)
  {
  }

  public void init(Properties properties)
  {
  }

  public void close()
  {
  }
}
