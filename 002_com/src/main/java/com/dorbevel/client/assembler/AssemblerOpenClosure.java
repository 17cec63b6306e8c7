/*
 * Wraps Assembler.open as a named Swing action, so a menu item or button can open a document; the
 * event is ignored.
 */
package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action of the assembler: open a document.
 */
class AssemblerOpenClosure extends AbstractAction {
  private Assembler assembler;

  AssemblerOpenClosure(Assembler assembler, String name) {
    super(name);
    this.assembler = assembler;
  }

  public void actionPerformed(ActionEvent e) {
    this.assembler.open();
  }
}
