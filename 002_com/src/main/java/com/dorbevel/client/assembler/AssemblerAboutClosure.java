/*
 * Menu action that shows the assembler's about box when chosen.
 */
package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action of the assembler: about box.
 */
class AssemblerAboutClosure extends AbstractAction {
  private Assembler assembler;

  AssemblerAboutClosure(Assembler assembler, String name) {
    super(name);
    this.assembler = assembler;
  }

  public void actionPerformed(ActionEvent e) {
    this.assembler.showAboutBox();
  }
}
