package com.dorbevel.client.assembler;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * A window of its own that shows an undocked document; closing it docks the document back
 * into the assembler.
 */
public class AssemblerExternalFrame extends JFrame implements DocumentContainer {
  private AssemblerDocumentFrame document;

  public AssemblerExternalFrame(final AssemblerDocumentFrame document) {
    super(document.getTitle());
    this.document = document;
    // Marks the document as undocked; ExternalizeFrameAction skips any document whose
    // externalFrame is set.
    document.externalFrame = this;
    // Shows the document frame's own content pane, not a copy.
    setContentPane(document.getContentPane());
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        document.assembler.internalizeDocument(document);
      }
    });
  }

  public AssemblerDocumentFrame getDocument() {
    return this.document;
  }
}
