/*
 * Builds a menu of radio items, one per installed look and feel, then one per entry of extra,
 * whose key is the label and whose value is the class name. Choosing an item installs that look
 * and feel and redraws the whole window that holds component.
 */
package com.dorbevel.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Lists the installed look and feels, plus those named in extra (display name = class name),
 * and switches the component's window to the one chosen.
 */
public class LookAndFeelMenu extends JMenu
{
  private final Component component;
  private final ButtonGroup group = new ButtonGroup();

  public LookAndFeelMenu(String title, Component component, Properties extra)
  {
    super(title);
    this.component = component;
    UIManager.LookAndFeelInfo[] installed = UIManager.getInstalledLookAndFeels();
    for (int i = 0; i < installed.length; i++)
      addItem(installed[i].getName(), installed[i].getClassName());
    if (extra != null)
      for (Iterator it = extra.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry entry = (Map.Entry)it.next();
        addItem(entry.getKey().toString(), entry.getValue().toString());
      }
  }

  private void addItem(String name, final String className)
  {
    JRadioButtonMenuItem item = new JRadioButtonMenuItem(name);
    // Only an item whose class name equals that of the current look and feel starts selected. The
    // shared button group then keeps at most one item selected as the user chooses.
    item.setSelected(className.equals(UIManager.getLookAndFeel().getClass().getName()));
    item.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          UIManager.setLookAndFeel(className);
          // Calling updateComponentTreeUI on the root redraws every component of the window with
          // the new look and feel, not only component.
          SwingUtilities.updateComponentTreeUI(SwingUtilities.getRoot(component));
        }
        catch (Exception ex)
        {
          System.err.println("Unable to use look and feel " + className + ": " + ex);
        }
      }
    });
    group.add(item);
    add(item);
  }
}
