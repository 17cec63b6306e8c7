/*
 * GUI test that opens an application.xml in the assembler, changes its display name and saves. It
 * then checks that the file keeps its module and security role and that the window title follows
 * the new name. It is skipped on a headless machine and must finish within 60 seconds.
 */
package com.dorbevel.client.assembler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class ApplicationAssemblerTest {
  /** Needs a display: run under xvfb-run; skipped when headless. */
  @Test(timeout = 60000)
  public void opensEditsAndSavesAnApplicationDescriptor() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    File xml = new File(Files.createTempDirectory("assembler").toFile(), "application.xml");
    Files.write(xml.toPath(), ("<?xml version=\"1.0\"?>\n<application><display-name>Shop</display-name>"
        + "<module><ejb>shop-ejb.jar</ejb></module>"
        + "<security-role><role-name>customer</role-name></security-role></application>").getBytes());

    ApplicationAssembler.main(new String[] {xml.getPath()});
    final Assembler[] a = new Assembler[1];
    // Frames are searched on the event thread; the visible ApplicationAssembler opened by main is
    // the window under test.
    SwingUtilities.invokeAndWait(() -> {
      for (Frame f : Frame.getFrames()) {
        if (f instanceof ApplicationAssembler && f.isVisible()) {
          a[0] = (Assembler) f;
        }
      }
    });
    try {
      AssemblerDocumentFrame doc = a[0].getSelectedFrame();
      assertEquals("Shop", doc.getTitle());
      // The display-name field is the text field in the NORTH slot of the document frame's
      // BorderLayout. doClick runs the Save action synchronously, so the file is written by the
      // time invokeAndWait returns.
      SwingUtilities.invokeAndWait(() -> {
        ((JTextField) ((BorderLayout) doc.getContentPane().getLayout())
            .getLayoutComponent(BorderLayout.NORTH)).setText("Shop Online");
        a[0].getJMenuBar().getMenu(0).getItem(2).doClick(); // File > Save
      });
      String saved = new String(Files.readAllBytes(xml.toPath()));
      assertTrue(saved, saved.contains("<display-name>Shop Online</display-name>"));
      assertTrue(saved, saved.contains("<ejb>shop-ejb.jar</ejb>"));
      assertTrue(saved, saved.contains("<role-name>customer</role-name>"));
      assertEquals("Shop Online", doc.getTitle());
    } finally {
      // Disposes the window so it does not outlive the test.
      a[0].dispose();
    }
  }
}
