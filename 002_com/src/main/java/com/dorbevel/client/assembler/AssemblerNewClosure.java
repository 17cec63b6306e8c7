/*
 * Wraps Assembler.createNew as a named Swing action, so a menu item or button can start a new
 * document; the event is ignored.
 */
package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action of the assembler: new document.
 */
class AssemblerNewClosure extends AbstractAction {
  private Assembler assembler;

  AssemblerNewClosure(Assembler assembler, String name) {
    super(name);
    this.assembler = assembler;
  }

  public void actionPerformed(ActionEvent e) {
    this.assembler.createNew();
  }
}
