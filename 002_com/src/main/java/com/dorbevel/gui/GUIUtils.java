package com.dorbevel.gui;

import java.awt.Image;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

/**
 * Shared state and helpers of the desktop tools: the file last worked on and the count of open
 * tool windows, the last of which ends the process when it exits.
 */
public class GUIUtils
{
  public static File currentFile;
  private static int openApplications;

  public static synchronized void enterApplication()
  {
    openApplications++;
  }

  /**
   * The process ends once the count drops to zero or below, so a call without a matching
   * enterApplication also ends it when no window is open.
   */
  public static synchronized void exitApplication(int status)
  {
    if (--openApplications <= 0)
      System.exit(status);
  }

  public static JMenuItem createMenuItem(String label, Image icon, AbstractAction action)
  {
    JMenuItem item = new JMenuItem(action);
    item.setText(label);
    if (icon != null)
      item.setIcon(new ImageIcon(icon));
    return item;
  }
}
