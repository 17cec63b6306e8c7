package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action of the assembler: open a document.
 */
class AssemblerClosure3 extends AbstractAction {
  private Assembler assembler;

  AssemblerClosure3(Assembler assembler, String name) {
    super(name);
    this.assembler = assembler;
  }

  public void actionPerformed(ActionEvent e) {
    this.assembler.open();
  }
}
