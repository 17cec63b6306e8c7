package com.dorbevel.client.assembler;

import com.dorbevel.gui.GUIUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * A document open in an assembler. Subclasses read, write and export one kind of document; this
 * class keeps its files, asks for them when needed and offers to save changes on close.
 */
public abstract class AssemblerDocumentFrame extends JInternalFrame {
  protected Assembler assembler;

  /** The file the document was read from or last saved to; null for a new document. */
  public File packageFile;

  /**
   * The last file exported to successfully; null until the first export.
   */
  public File exportFile;

  /** The window the document is shown in while undocked, else null. */
  public AssemblerExternalFrame externalFrame;

  /** Set by subclasses when the document is edited. */
  protected boolean modified;

  public AssemblerDocumentFrame(Assembler assembler) {
    // Numbered by the assembler, e.g. "Untitled 3".
    super("Untitled " + assembler.getNextDocumentID());
    this.assembler = assembler;
  }

  public abstract void load(String path) throws IOException, InstantiationException;

  protected abstract void store(File file) throws IOException;

  protected abstract void exportTo(File file) throws IOException;

  /**
   * Saves to the document's file, asking for one first if it has none or forceDialog is set.
   *
   * @return false if nothing was saved
   */
  public boolean save(boolean forceDialog) {
    File file = this.packageFile;

    // Cancelling the chooser saves nothing and keeps packageFile.
    if (file == null || forceDialog) {
      file = this.chooseFile(this.assembler.getFileFilter());

      if (file == null) {
        return false;
      }
    }

    try {
      this.store(file);
    } catch (IOException e) {
      JOptionPane.showMessageDialog(this.assembler, e.getMessage(), "Save error",
          JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // Updated only after store succeeds, so a failed save keeps the old file and the modified
    // mark.
    this.packageFile = file;
    this.modified = false;
    return true;
  }

  public void export(boolean forceDialog) {
    File file = this.exportFile;

    if (file == null || forceDialog) {
      // The export chooser has no file filter.
      file = this.chooseFile(null);

      if (file == null) {
        return;
      }
    }

    try {
      this.exportTo(file);
      // Remembered only when the export succeeded.
      this.exportFile = file;
    } catch (IOException e) {
      JOptionPane.showMessageDialog(this.assembler, e.getMessage(), "Export error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  private File chooseFile(FileFilter filter) {
    JFileChooser fileChooser = new JFileChooser();

    if (filter != null) {
      fileChooser.setFileFilter(filter);
    }

    // The chooser opens in the directory of the last file chosen in any document, kept in
    // GUIUtils.currentFile.
    if (GUIUtils.currentFile != null) {
      fileChooser.setCurrentDirectory(GUIUtils.currentFile.getParentFile());
    }

    if (fileChooser.showSaveDialog(this.assembler) != JFileChooser.APPROVE_OPTION) {
      return null;
    }

    GUIUtils.currentFile = fileChooser.getSelectedFile();
    return GUIUtils.currentFile;
  }

  /**
   * Offers to save a changed document, then removes it from the assembler.
   *
   * @return false if the user cancelled or the save failed
   */
  public boolean close() {
    if (this.modified) {
      int answer = JOptionPane.showConfirmDialog(this.assembler, "Save changes to " + getTitle() + "?",
          getTitle(), JOptionPane.YES_NO_CANCEL_OPTION);

      // No closes without saving. Cancel, closing the dialog, or a save that fails or is cancelled
      // keeps the document open.
      if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION ||
          (answer == JOptionPane.YES_OPTION && !this.save(false))) {
        return false;
      }
    }

    this.assembler.closeDocument(this);
    return true;
  }

  public DocumentConfiguration getDocumentConfig(String guiType, int x, int y, int width, int height) {
    // Only for documents with a file: packageFile must not be null.
    return new DocumentConfiguration(this.packageFile.getPath(),
        this.exportFile == null ? null : this.exportFile.getPath(), guiType, x, y, width, height);
  }

  /**
   * Also retitles the document's tab or external window.
   */
  public void setTitle(String title) {
    super.setTitle(title);

    // Before assembler is assigned, only the frame itself is retitled.
    if (this.assembler != null) {
      this.assembler.setTitle(this, title);
    }

    if (this.externalFrame != null) {
      this.externalFrame.setTitle(title);
    }
  }
}
