package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Closes the document of a frame, or the selected one of an assembler, offering to save it first.
 */
public class CloseDocumentAction extends AbstractAction {
  private Object objectWithDoc;

  public CloseDocumentAction(Object objectWithDoc) {
    this.objectWithDoc = objectWithDoc;
  }

  public void actionPerformed(ActionEvent e) {
    // When no document is found for the object, the action does nothing.
    AssemblerDocumentFrame adf = Assembler.getDocumentForObject(this.objectWithDoc);

    if (adf != null) {
      adf.close();
    }
  }
}
