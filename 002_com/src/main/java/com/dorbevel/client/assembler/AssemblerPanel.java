package com.dorbevel.client.assembler;

import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A panel of an assembler document. DEFAULT_RENDERER gives the images the tool's menus and
 * views are mapped to by name.
 */
public class AssemblerPanel extends JPanel {
  public static final Renderer DEFAULT_RENDERER = new Renderer();

  public AssemblerPanel(LayoutManager layout) {
    super(layout);
  }

  /**
   * Maps a name to the image images/&lt;name&gt;.gif beside this class, or to null when there
   * is none.
   */
  public static class Renderer {
    private Map images = new HashMap();

    /**
     * Synchronized because DEFAULT_RENDERER is one instance shared by all callers, and a HashMap
     * must not be changed concurrently.
     */
    public synchronized Image getImageByMapping(String name) {
      // Uses containsKey rather than a null check, so a name without an image is looked up only
      // once and its null is cached.
      if (!this.images.containsKey(name)) {
        URL url = AssemblerPanel.class.getResource("images/" + name + ".gif");

        this.images.put(name, url == null ? null : Toolkit.getDefaultToolkit().getImage(url));
      }

      return (Image) this.images.get(name);
    }
  }
}
