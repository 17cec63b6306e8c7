/*
 * Shows the text of each log event in a read-only scrolling window of 25 rows by 80 columns. The
 * window is built on the Swing event thread at the first event and made visible again by every
 * later event. Without a display the text goes to System.err instead.
 */
package com.dorbevel.gui;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerContext;

import java.awt.GraphicsEnvironment;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows log events in a window, opened with the first event. Without a display the events go to
 * System.err.
 */
public class GUILogger implements Logger
{
  private JFrame frame;
  private JTextArea area;

  public void log(LogEvent event)
  {
    final String line = event.toText();
    if (GraphicsEnvironment.isHeadless())
    {
      System.err.print(line);
      return;
    }
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // Frame and area are only touched in runnables on the event thread, so the lazy build
        // needs no lock. After close sets frame to null, the next event builds a new window.
        if (frame == null)
        {
          area = new JTextArea(25, 80);
          area.setEditable(false);
          frame = new JFrame("Log");
          frame.getContentPane().add(new JScrollPane(area));
          frame.pack();
        }
        area.append(line);
        frame.setVisible(true);
      }
    });
  }

  public void setContext(LoggerContext context)
  {
  }

  public void init(Properties properties)
  {
  }

  public void close()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (frame != null)
          frame.dispose();
        frame = null;
      }
    });
  }
}
