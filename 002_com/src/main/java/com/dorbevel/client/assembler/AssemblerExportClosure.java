/*
 * Menu action that exports without forcing the file dialog.
 */
package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action of the assembler: export.
 */
class AssemblerExportClosure extends AbstractAction {
  private Assembler assembler;

  AssemblerExportClosure(Assembler assembler, String name) {
    super(name);
    this.assembler = assembler;
  }

  public void actionPerformed(ActionEvent e) {
    this.assembler.export(false);
  }
}
