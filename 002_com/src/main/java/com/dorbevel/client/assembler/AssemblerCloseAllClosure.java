/*
 * Menu action that asks the assembler to close all its open documents.
 */
package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action of the assembler: close all documents.
 */
class AssemblerCloseAllClosure extends AbstractAction {
  private Assembler assembler;

  AssemblerCloseAllClosure(Assembler assembler, String name) {
    super(name);
    this.assembler = assembler;
  }

  public void actionPerformed(ActionEvent e) {
    this.assembler.closeAll();
  }
}
