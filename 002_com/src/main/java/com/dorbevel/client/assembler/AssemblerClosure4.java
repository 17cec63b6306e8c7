package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action of the assembler: export.
 */
class AssemblerClosure4 extends AbstractAction {
  private Assembler assembler;

  AssemblerClosure4(Assembler assembler, String name) {
    super(name);
    this.assembler = assembler;
  }

  public void actionPerformed(ActionEvent e) {
    this.assembler.export(false);
  }
}
