/*
 * Edits an application.xml through EnterpriseArchive. Loading parses the file into the archive and
 * copies it into the fields and lists. Saving and exporting first copy the edited display name and
 * description back into the archive. Text edits set modified through the DocumentListener
 * callbacks, which AssemblerDocumentFrame uses to offer saving on close.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.Module;
import com.dorbevel.server.deployment.SecurityRole;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.xml.sax.SAXException;

/**
 * An enterprise application's assembly descriptor (application.xml), read and written through
 * EnterpriseArchive. Its display name and description can be edited; its modules and security
 * roles are listed. Export packs the descriptor and the module files it names (relative to the
 * application's directory, the one holding META-INF) into an .ear file.
 */
public class ApplicationDocumentFrame extends AssemblerDocumentFrame implements DocumentListener {
  private EnterpriseArchive archive;

  private JTextField displayName = new JTextField();

  private JTextArea description = new JTextArea();

  /**
   * Holds module paths; the next model holds security role names.
   */
  private DefaultListModel modules = new DefaultListModel();

  private DefaultListModel roles = new DefaultListModel();

  public ApplicationDocumentFrame(Assembler assembler) throws InstantiationException {
    super(assembler);
    this.archive = new EnterpriseArchive(getTitle(), null, null, null, false);

    AssemblerPanel lists = new AssemblerPanel(new GridLayout(0, 1));

    lists.add(titled("Description", new JScrollPane(this.description)));
    lists.add(titled("Modules", new JScrollPane(new JList(this.modules))));
    lists.add(titled("Security roles", new JScrollPane(new JList(this.roles))));
    getContentPane().add(titled("Display name", this.displayName), BorderLayout.NORTH);
    getContentPane().add(lists, BorderLayout.CENTER);
    // The fields are filled before the listeners are added, so this first fill does not mark the
    // document modified.
    this.showArchive();
    this.displayName.getDocument().addDocumentListener(this);
    this.description.getDocument().addDocumentListener(this);
  }

  private static JComponent titled(String title, JComponent component) {
    component.setBorder(BorderFactory.createTitledBorder(title));
    return component;
  }

  public void load(String path) throws IOException, InstantiationException {
    byte[] data = IOUtils.getContent(new File(path));

    try {
      // A SAXException from parsing is reported as InstantiationException, as the signature of
      // load requires.
      this.archive.init(data, 0, data.length, false);
    } catch (SAXException e) {
      throw new InstantiationException(e.getMessage());
    }

    this.showArchive();
    setTitle(this.archive.getDisplayName());
    // The listeners fired while showArchive refilled the fields, so modified is reset afterwards.
    this.modified = false;
  }

  private void showArchive() {
    this.displayName.setText(this.archive.getDisplayName());
    this.description.setText(this.archive.getDescription());
    this.modules.clear();

    for (Iterator i = this.getModules().iterator(); i.hasNext(); ) {
      this.modules.addElement(((Module) i.next()).getPath());
    }

    this.roles.clear();

    for (Iterator i = this.archive.getSecurityRoles().iterator(); i.hasNext(); ) {
      this.roles.addElement(((SecurityRole) i.next()).getName());
    }
  }

  /**
   * Concatenates EJB, web, client and connector modules in that order. A category that returns
   * null is skipped.
   */
  private List getModules() {
    List l = new ArrayList();
    Collection[] c = {this.archive.getEJBPackages(), this.archive.getWebApplications(),
        this.archive.getClients(), this.archive.getConnectorArchives()};

    for (int i = 0; i < c.length; i++) {
      if (c[i] != null) {
        l.addAll(c[i]);
      }
    }

    return l;
  }

  protected void store(File file) throws IOException {
    // A blank description is stored as null.
    String text = this.description.getText().trim();

    this.archive.setDisplayName(this.displayName.getText().trim());
    this.archive.setDescription(text.length() == 0 ? null : text);

    try {
      // The archive's URL is set to the chosen file before store is called.
      this.archive.setURL(file.toURL());
    } catch (InstantiationException e) {
      throw new IOException(e.getMessage());
    }

    this.archive.store();
    setTitle(this.archive.getDisplayName());
  }

  protected void exportTo(File file) throws IOException {
    // Module paths are resolved against the directory holding the descriptor, one level higher
    // when that directory is META-INF. For /apps/shop/META-INF/application.xml, module web.war is
    // read from /apps/shop/web.war. With no packageFile, root is null and paths resolve against
    // the working directory.
    File root = this.packageFile == null ? null : this.packageFile.getAbsoluteFile().getParentFile();

    if (root != null && root.getName().equals("META-INF")) {
      root = root.getParentFile();
    }

    JarOutputStream out = new JarOutputStream(new FileOutputStream(file));

    try {
      String text = this.description.getText().trim();

      this.archive.setDisplayName(this.displayName.getText().trim());
      this.archive.setDescription(text.length() == 0 ? null : text);
      // The descriptor is written first, from the edited archive.
      out.putNextEntry(new ZipEntry("META-INF/application.xml"));
      out.write(this.archive.getConfigContent());

      for (Iterator i = this.getModules().iterator(); i.hasNext(); ) {
        String path = ((Module) i.next()).getPath();

        // Each module's jar entry name is its path exactly as listed.
        out.putNextEntry(new ZipEntry(path));
        out.write(IOUtils.getContent(new File(root, path)));
      }
    } finally {
      // The stream is closed even when reading a module fails, which leaves a partial archive.
      out.close();
    }
  }

  /**
   * Any insert, removal or attribute change marks the document as unsaved.
   */
  public void insertUpdate(DocumentEvent e) {
    this.modified = true;
  }

  public void removeUpdate(DocumentEvent e) {
    this.modified = true;
  }

  public void changedUpdate(DocumentEvent e) {
    this.modified = true;
  }
}
