/*
 * Starts the application.xml assembler window. Each document it opens is shown in an
 * ApplicationDocumentFrame, and only .xml files are offered.
 */
package com.dorbevel.client.assembler;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The assembler for enterprise applications: opens, edits, saves and exports application.xml
 * descriptors.
 *
 * <pre>java com.dorbevel.client.assembler.ApplicationAssembler [application.xml]</pre>
 */
public class ApplicationAssembler extends Assembler {
  public ApplicationAssembler(String initialFile) {
    super("applicationassembler", RESOURCES, initialFile, null);
  }

  /**
   * Called for each document the assembler opens or creates.
   */
  public AssemblerDocumentFrame createDocumentFrame() throws InstantiationException {
    return new ApplicationDocumentFrame(this);
  }

  protected FileFilter getFileFilter() {
    return new FileNameExtensionFilter("Application descriptors (*.xml)", new String[] {"xml"});
  }

  public static void main(final String[] args) {
    // The window is built and shown on the Swing event thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The first argument, when given, is the file to open at start.
        Assembler assembler = new ApplicationAssembler(args.length > 0 ? args[0] : null);

        // The 640×480 default is used only when locationSet is false.
        if (!assembler.locationSet) {
          assembler.setSize(640, 480);
        }

        assembler.setVisible(true);
      }
    });
  }
}
