package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Moves the document of a frame, or the selected one of an assembler, into its own window.
 */
public class ExternalizeFrameAction extends AbstractAction {
  private Object objectWithDoc;

  public ExternalizeFrameAction(Object objectWithDoc) {
    this.objectWithDoc = objectWithDoc;
  }

  public void actionPerformed(ActionEvent e) {
    AssemblerDocumentFrame adf = Assembler.getDocumentForObject(this.objectWithDoc);

    if (adf != null && adf.externalFrame == null) {
      adf.assembler.externalizeDocument(adf, null);
    }
  }
}
