package com.dorbevel.client.assembler;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closes the assembler (storing its configuration) when its window is closed.
 */
class AssemblerClosure extends WindowAdapter {
  private Assembler assembler;

  AssemblerClosure(Assembler assembler) {
    this.assembler = assembler;
  }

  /**
   * Closing the window goes through the same close as the exit action.
   */
  public void windowClosing(WindowEvent e) {
    this.assembler.close();
  }
}
