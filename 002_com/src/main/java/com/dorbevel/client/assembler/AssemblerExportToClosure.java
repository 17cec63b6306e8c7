package com.dorbevel.client.assembler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action of the assembler: export to a chosen file.
 */
class AssemblerExportToClosure extends AbstractAction {
  private Assembler assembler;

  AssemblerExportToClosure(Assembler assembler, String name) {
    super(name);
    this.assembler = assembler;
  }

  public void actionPerformed(ActionEvent e) {
    // true always asks for the export file, even when one was used before.
    this.assembler.export(true);
  }
}
