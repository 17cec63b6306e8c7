package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Saves the document of a frame, or the selected one of an assembler; "save as" always asks
 * for the file.
 */
public class SaveAction extends AbstractAction {
  private Object objectWithDoc;

  private boolean forceDialog;

  public SaveAction(Object objectWithDoc, boolean forceDialog) {
    this.objectWithDoc = objectWithDoc;
    this.forceDialog = forceDialog;
  }

  public void actionPerformed(ActionEvent e) {
    AssemblerDocumentFrame adf = Assembler.getDocumentForObject(this.objectWithDoc);

    if (adf != null) {
      adf.save(this.forceDialog);
    }
  }
}
