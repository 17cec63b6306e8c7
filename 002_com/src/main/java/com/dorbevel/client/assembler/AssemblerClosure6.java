package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action of the assembler: close all documents.
 */
class AssemblerClosure6 extends AbstractAction {
  private Assembler assembler;

  AssemblerClosure6(Assembler assembler, String name) {
    super(name);
    this.assembler = assembler;
  }

  public void actionPerformed(ActionEvent e) {
    this.assembler.closeAll();
  }
}
