package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action of the assembler: about box.
 */
class AssemblerClosure8 extends AbstractAction {
  private Assembler assembler;

  AssemblerClosure8(Assembler assembler, String name) {
    super(name);
    this.assembler = assembler;
  }

  public void actionPerformed(ActionEvent e) {
    this.assembler.showAboutBox();
  }
}
