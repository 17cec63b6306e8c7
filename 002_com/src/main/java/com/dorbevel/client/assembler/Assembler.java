/*
 * Abstract Swing main window that hosts assembler documents as tabs, as internal frames on a
 * desktop, or in separate undocked windows. The constructor builds the container and menu bar,
 * then initialize reads a per-name config file from the working directory, applies locale and look
 * and feel, restores window geometry and reopens stored documents. Every open request is routed
 * through a DocumentConfiguration, skips paths already open, and hands the new frame to
 * addDocument, which places it according to the configured GUI type. On exit, saveProperties
 * records each document while closing it, stops at the first refusal, and otherwise stores the
 * config so that close can dispose the window. Subclasses supply the document factory and the file
 * filter.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.gui.GUIUtils;
import com.dorbevel.gui.LookAndFeelMenu;
import com.dorbevel.util.FallbackResourceBundle;
import com.dorbevel.util.ObjectUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.naming.Context;
import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreeNode;

/**
 * This class is the main class for the Java2 packagers.
 */
public abstract class Assembler extends JFrame {
  /**
   * Shared bundle for labels common to all assemblers; createMenuItem falls back to it when the
   * per-instance bundle lacks a key.
   */
  public static FallbackResourceBundle RESOURCES =
      FallbackResourceBundle.getBundle("com/dorbevel/client/assembler/Assembler");

  /**
   * Static, so the look and feel is applied only by the first assembler initialized in this JVM;
   * later instances keep whatever is in effect.
   */
  protected static boolean alreadySetLookAndFeel = false;

  /**
   * Persisted state: look and feel, window geometry, last used file and the list of open
   * documents; loaded in initialize and written in saveProperties.
   */
  protected XMLAssemblerConfig config = new XMLAssemblerConfig();

  /**
   * Per-assembler bundle given to the constructor; it supplies the title, the open and export
   * labels and the about message.
   */
  protected FallbackResourceBundle resources;

  private JDesktopPane desktop;

  private JInternalFrame toolPalette;

  private JCheckBoxMenuItem showToolPaletteMenuItem;

  /**
   * Counter handed out by getNextDocumentID, which returns the value before incrementing, so
   * successive calls yield 1, 2, 3.
   */
  private int nextDocumentID = 1;

  /**
   * Base name of the config file: user.dir, a separator, this name and ".config".
   */
  private String name;

  /**
   * Container used when internal frames are off; each tab holds a document's content pane, not the
   * frame itself.
   */
  private JTabbedPane tabbedPane = new JTabbedPane();

  /** Maps the content pane of each tab to its document frame. */
  private Map tabbedPaneMappings = new HashMap();

  /** Maps each undocked document to its external window. */
  private Map externalWindows = new HashMap();

  /**
   * Set to true only when initialize restored a stored window size and position.
   */
  public boolean locationSet = false;

  /**
   * When non-null, createMenuBar leaves out Open, Save As, Export and Export To.
   */
  private Context preContext;

  /**
   * Private and assigned by no method, so the tabbed layout is in effect and getSelectedFrame and
   * getFirstDocument take their tab branch.
   */
  private boolean useInternalFrames = false;

  /**
   * Set by saveProperties when a document refuses to close; close reads it to abort the exit.
   */
  private boolean saveCancelled = false;

  /**
   * Constructor for the Assembler object
   */
  public Assembler(String name, FallbackResourceBundle resources, String initialFile,
      Context preDefPackage) {
    // The private constructor runs first and reads the title from resources, so resources must not
    // be null.
    this(name, resources);

    this.preContext = preDefPackage;

    // Created whatever the layout, because getOpenDocuments, saveProperties and addDocument use
    // the desktop even in tabbed mode.
    this.desktop = new JDesktopPane();

    if (this.useInternalFrames) {
      this.getContentPane().add(desktop);
    } else {
      this.getContentPane().add(this.tabbedPane);
    }

    JPanel jp = new JPanel();

    jp.setBackground(Color.orange);
    jp.setSize(1000, 1000);

    this.desktop.setBackground(Color.white);
    this.desktop.setLayer(jp, JDesktopPane.DRAG_LAYER.intValue());

    // The menu bar is installed before initialize, so the updateComponentTreeUI call there
    // restyles it with the chosen look and feel.
    setJMenuBar(this.createMenuBar());
    this.initialize(initialFile);
    // Swing neither hides nor disposes the window on close; the AssemblerClosure listener is left
    // to handle the close request.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new AssemblerClosure(this));
  }

  /**
   * Constructor for the Assembler object
   */
  private Assembler(String name, FallbackResourceBundle resources) {
    this.setTitle(resources.getString("title"));
    GUIUtils.enterApplication();
    this.name = name;
    this.resources = resources;
  }

  /**
   * Does nothing; it is final so subclasses cannot override this no-argument form, and all loading
   * happens in initialize(String).
   */
  public final void initialize() {

  }

  /**
   * Loads the configuration, sets the look and feel and opens the documents.
   *
   * @param loadInitially path of a document to open, or null
   */
  public void initialize(String loadInitially) {
    try {
      // An optional system property picks the default locale via ObjectUtils.toLocale; any failure
      // is swallowed and the current default is kept.
      String s = System.getProperty("com.dorbevel.locale");

      if (s != null) {
        Locale.setDefault(ObjectUtils.toLocale(s));
      }
    } catch (Throwable t) {
    }

    try {
      // With the name "ejb" this reads ejb.config in the working directory; a missing file leaves
      // the config at its defaults and load errors are ignored.
      File f = new File(System.getProperty("user.dir") + File.separatorChar + this.name + ".config");

      if (f.exists()) {
        this.config.init(f.toURL());
      }
    } catch (InstantiationException ex) {
    } catch (IOException io) {
    }

    // Restores the last used file so later file choosers start in its directory.
    if (this.config.getCurrentFile() != null) {
      GUIUtils.currentFile = new File(this.config.getCurrentFile());
    }

    if (!alreadySetLookAndFeel) {
      try {
        // A null stored value selects the platform's system look and feel; errors keep the current
        // one, but the flag is still set so no retry occurs.
        String s = this.config.getLookAndFeel();

        if (s == null) {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } else {
          UIManager.setLookAndFeel(s);
        }

        SwingUtilities.updateComponentTreeUI(this);
      } catch (ClassNotFoundException e) {
      } catch (InstantiationException e) {
      } catch (IllegalAccessException e) {
      } catch (UnsupportedLookAndFeelException e) {
      }

      alreadySetLookAndFeel = true;
    }

    // Geometry is restored only for a positive stored width; height and position are taken exactly
    // as stored.
    if (this.config.getWidth() > 0) {
      this.setSize(this.config.getWidth(), this.config.getHeight());
      this.setLocation(this.config.getPositionX(), this.config.getPositionY());
      locationSet = true;
    }

    // Each stored document is reopened on its own; one that throws IOException is skipped and the
    // others still open.
    for (Iterator iterator = this.config.getDocuments().iterator(); iterator.hasNext(); ) {
      try {
        this.open((DocumentConfiguration) iterator.next());
      } catch (IOException io) {
      }
    }

    // Opened after the stored documents; if the same path is already open, open just brings it
    // into focus.
    if (loadInitially != null) {
      try {
        this.open(loadInitially);
      } catch (IOException io2) {
      }
    }

    // The decision uses the stored list, not the outcome, so if stored documents exist but all
    // fail to open, no blank document is created.
    if (this.config.getDocuments().isEmpty() &&
        loadInitially == null) {
      this.createDefaultDocument();
    }
  }

  /**
   * Creates a blank document with the subclass factory and adds it with no configuration, which
   * puts it in a new tab; a factory failure is shown as a configuration error dialog.
   */
  public void createDefaultDocument() {
    try {
      this.addDocument(createDocumentFrame(), null);
    } catch (InstantiationException ie) {
      JOptionPane.showMessageDialog(Assembler.this, ie.getMessage(),
          "Configuration error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Gets the documents that are currently open.
   *
   * @return The openDocuments value
   */
  public List getOpenDocuments() {
    // Results come in three groups: desktop frames that have a package file, then every tabbed
    // document including unsaved ones, then documents in undocked windows.
    List l = new ArrayList();
    JInternalFrame[] jif = this.desktop.getAllFrames();

    for (int i = 0; i < jif.length; i++) {
      // The cast requires the desktop to hold only AssemblerDocumentFrame instances.
      AssemblerDocumentFrame docFrame = (AssemblerDocumentFrame) jif[i];

      if (docFrame.packageFile != null) {
        l.add(docFrame);
      }
    }

    for (Iterator iterator = new ArrayList(this.tabbedPaneMappings.values()).iterator();
        iterator.hasNext(); ) {
      AssemblerDocumentFrame docFrame = (AssemblerDocumentFrame) iterator.next();
      l.add(docFrame);
    }

    if (externalWindows != null) {
      for (Iterator iterator = externalWindows.values().iterator();
          iterator.hasNext(); ) {
        AssemblerExternalFrame afr = (AssemblerExternalFrame) iterator.next();
        l.add(afr.getDocument());
      }
    }

    return l;
  }

  /**
   * Stores the look and feel, the open documents and the window geometry in the configuration file.
   */
  public void saveProperties() {
    // Reset on every call so a refusal from an earlier attempt does not block a later exit.
    this.saveCancelled = false;
    this.config.setLookAndFeel(UIManager.getLookAndFeel().getClass().getName());

    List l = new ArrayList();
    JInternalFrame[] jif = this.desktop.getAllFrames();

    // Each frame's configuration is read before it closes, while its bounds are still valid; on a
    // refusal the method returns at once, the config is not stored, and frames handled earlier
    // stay closed.
    for (int i = 0; i < jif.length; i++) {
      AssemblerDocumentFrame docFrame = (AssemblerDocumentFrame) jif[i];

      if (docFrame.packageFile != null) {
        l.add(docFrame.getDocumentConfig("internal", docFrame.getX(), docFrame.getY(),
            docFrame.getWidth(), docFrame.getHeight()));
      }

      if (!docFrame.close()) {
        this.saveCancelled = true;
        return;
      }
    }

    // A copy of the values is iterated, so removals from the mapping while documents close cannot
    // disturb the loop.
    for (Iterator iterator = new ArrayList(this.tabbedPaneMappings.values()).iterator();
        iterator.hasNext(); ) {
      AssemblerDocumentFrame docFrame = (AssemblerDocumentFrame) iterator.next();

      if (docFrame.packageFile != null) {
        // Tabs have no geometry of their own, so zeros are recorded; addDocument treats "tabbed"
        // as neither internal nor external and reopens it in a tab.
        l.add(docFrame.getDocumentConfig("tabbed", 0, 0, 0, 0));
      }

      if (!docFrame.close()) {
        this.saveCancelled = true;
        return;
      }
    }

    if (externalWindows != null) {
      for (Iterator iterator = new ArrayList(externalWindows.values()).iterator();
          iterator.hasNext(); ) {
        AssemblerExternalFrame afr = (AssemblerExternalFrame) iterator.next();

        if (afr.getDocument().packageFile != null) {
          // An undocked document is recorded only if it has a package file and its window is
          // currently showing, with that window's position and size.
          if (afr.isShowing()) {
            l.add(
                afr.getDocument().getDocumentConfig("external", (int) afr.getLocation().getX(),
                    (int) afr.getLocation().getY(),
                    afr.getWidth(), afr.getHeight()));
          }
        }

        if (!afr.getDocument().close()) {
          this.saveCancelled = true;
          return;
        }
      }
    }

    // Reached only when every document agreed to close, so the stored list matches what was open.
    this.config.setDocuments(l);

    // getLocationOnScreen requires the frame to be showing, otherwise Swing throws
    // IllegalComponentStateException.
    this.config.setLocation((int) this.getLocationOnScreen().getX(),
        (int) this.getLocationOnScreen().getY());
    this.config.setSize((int) this.getSize().getWidth(), (int) this.getSize().getHeight());

    if (GUIUtils.currentFile != null) {
      this.config.setCurrentFile(GUIUtils.currentFile.getPath());
    }

    try {
      // Written to the same path initialize reads; write failures are ignored.
      this.config.setURL(new File(System.getProperty("user.dir") +
          File.separatorChar + this.name + ".config").toURL());
      this.config.store();
    } catch (IOException io) {

    } catch (InstantiationException ie) {
    }
  }

  /**
   *  Posibility to add custom menus to this assembler
   *
   * @param jmb The menu bar
   */
  protected void addCustomMenus(JMenuBar jmb) {
    // overwrite if you like
  }

  /**
   * Builds the File menu, which is reduced when a pre-context is set, calls the custom-menu hook,
   * adds a look and feel menu fed from lnf.properties, and ends with Help holding About.
   */
  public JMenuBar createMenuBar() {
    JMenu fileMenu = new JMenu(this.RESOURCES.getString("fileMenu"));

    fileMenu.add(this.createMenuItem("new", "new", new AssemblerNewClosure(this, "new")));

    if (this.getPreContext() == null) {
      fileMenu.add(GUIUtils.createMenuItem(this.resources.getString("open"),
          AssemblerPanel.DEFAULT_RENDERER.getImageByMapping("open"),
          new AssemblerOpenClosure(this, this.resources.getString("open"))));
    }

    fileMenu.add(this.createMenuItem("save", "save", new SaveAction(this, false)));

    if (this.getPreContext() == null) {
      fileMenu.add(this.createMenuItem("saveAs", "saveAs", new SaveAction(this, true)));
      fileMenu.add(GUIUtils.createMenuItem(this.resources.getString("export"),
          AssemblerPanel.DEFAULT_RENDERER.getImageByMapping("export"),
          new AssemblerExportClosure(this, this.resources.getString("export"))));
      fileMenu.add(GUIUtils.createMenuItem(this.resources.getString("exportTo"),
          AssemblerPanel.DEFAULT_RENDERER.getImageByMapping("exportTo"),
          new AssemblerExportToClosure(this, this.resources.getString("exportTo"))));
    }

    // Undock, close, close-all and exit are always offered, whatever the pre-context.
    fileMenu.add(this.createMenuItem("undockDocument", null, new ExternalizeFrameAction(this)));
    fileMenu.add(this.createMenuItem("closeDocument", "close", new CloseDocumentAction(this)));
    fileMenu.add(this.createMenuItem("closeAll", "close", new AssemblerCloseAllClosure(this, "Close All")));
    fileMenu.add(this.createMenuItem("exit", "close", new AssemblerExitClosure(this, "Exit")));

    JMenuBar menuBar = new JMenuBar();

    menuBar.add(fileMenu);

    this.addCustomMenus(menuBar);

    // Resolved against the working directory; when absent the look and feel menu gets null
    // properties, and on a read error a warning is printed and whatever was loaded is still passed
    // on.
    File f = new File("lnf.properties");
    Properties lafProps = null;

    if (f.exists()) {
      try {
        lafProps = new Properties();

        FileInputStream fin = new FileInputStream(f);

        lafProps.load(fin);
        fin.close();
      } catch (IOException io) {
        System.err.println("Warning, error reading lnf.properties: " + io.getMessage());
      }
    }

    menuBar.add(new LookAndFeelMenu(this.RESOURCES.getString("lookAndFeel"),
        this, lafProps));

    JMenu helpMenu = new JMenu("Help");

    JMenuItem aboutMenu = this.createMenuItem("about", "info",
        new AssemblerAboutClosure(this, null));

    helpMenu.add(aboutMenu);
    menuBar.add(helpMenu);

    return menuBar;
  }

  /**
   * Creates a menu item, looking the label up in the resources and falling back to the
   * capitalized key.
   */
  public JMenuItem createMenuItem(String string, String iconName, AbstractAction action) {
    // Label lookup order: the instance bundle, then the shared bundle, then the key with its first
    // letter raised, so "closeAll" becomes "CloseAll"; that last step needs a non-empty key.
    try {
      string = this.resources.getString(string);
    } catch (MissingResourceException e) {
      try {
        string = this.RESOURCES.getString(string);
      } catch (MissingResourceException ex) {
        string = Character.toUpperCase(string.charAt(0)) + string.substring(1);
      }
    }

    // A null icon name yields an item without an icon.
    return GUIUtils.createMenuItem(string, iconName == null ? null :
        AssemblerPanel.DEFAULT_RENDERER.getImageByMapping(iconName), action);
  }

  public void createNew() {
    try {
      // Factory failures become a configuration error dialog instead of propagating.
      AssemblerDocumentFrame adf = this.createDocumentFrame();

      this.addDocument(adf, null);
    } catch (InstantiationException ie) {
      JOptionPane.showMessageDialog(Assembler.this, ie.getMessage(),
          "Configuration error", JOptionPane.ERROR_MESSAGE);
    }
  }

  public void addDocument(AssemblerDocumentFrame adf, DocumentConfiguration dc) {
    // Only "internal" and "external" types go to the desktop; a null configuration or any other
    // type, such as "tabbed", becomes a new selected tab.
    if (dc != null && (dc.getGUIType().equals("internal") ||
        dc.getGUIType().equals("external"))) {
      this.desktop.add(adf);

      if (dc == null || dc.getWidth() <= 0) {
        // Without a positive stored width the frame gets a fixed 400 by 500 box at (10, 20).
        adf.setBounds(10, 20, 400, 500);
      } else {
        adf.setBounds(dc.getPositionX(), dc.getPositionY(), dc.getWidth(), dc.getHeight());
      }

      // A frame added while the main window is hidden is shown later by setVisible, which reveals
      // all desktop frames.
      if (this.isShowing()) {
        adf.setVisible(true);
      }

      // A vetoed selection is ignored and the frame stays unselected.
      try {
        adf.setSelected(true);
      } catch (PropertyVetoException pe) {
      }
    } else {
      // Keyed by content pane because the tab holds the pane; getSelectedFrame and
      // getFirstDocument use this map to get back to the frame.
      this.tabbedPaneMappings.put(adf.getContentPane(), adf);
      this.tabbedPane.add(adf.getTitle(), adf.getContentPane());
      this.tabbedPane.setSelectedComponent(adf.getContentPane());
    }

    // External documents are first placed on the desktop above and then moved out into their own
    // window, which removes them from the desktop.
    if (dc != null && dc.getGUIType().equals("external")) {
      externalizeDocument(adf, dc);
    }
  }

  public void closeDocument() {
    // Nothing happens when no document is selected.
    AssemblerDocumentFrame adf = this.getSelectedFrame();

    if (adf != null) {
      closeDocument(adf);
    }
  }

  void closeDocument(AssemblerDocumentFrame adf) {
    // Removes the tab and its mapping if present, disposes any undocked window, then disposes the
    // frame; the document is not asked to save.
    int index = this.tabbedPane.indexOfComponent(adf.getContentPane());

    if (index >= 0) {
      this.tabbedPane.remove(index);
      this.tabbedPaneMappings.remove(adf.getContentPane());
    }

    AssemblerExternalFrame aef = (AssemblerExternalFrame) externalWindows.remove(adf);

    if (aef != null) {
      aef.dispose();
    }

    adf.dispose();
  }

  public void close() {
    // If any document refuses to close, the window stays open and the application keeps running;
    // otherwise it exits with status 0.
    this.saveProperties();

    if (this.saveCancelled) {
      return;
    }
    this.dispose();
    GUIUtils.exitApplication(0);
  }

  public AssemblerDocumentFrame getSelectedFrame() {
    // Internal mode returns the first selected desktop frame; tabbed mode maps the selected tab's
    // pane back to its frame; both return null when nothing is selected.
    if (this.useInternalFrames) {
      JInternalFrame[] jif = this.desktop.getAllFrames();

      for (int i = 0; i < jif.length; i++) {
        AssemblerDocumentFrame docFrame = (AssemblerDocumentFrame) jif[i];

        if (docFrame.isSelected()) {
          return docFrame;
        }
      }
    } else {
      Component contentPane = tabbedPane.getSelectedComponent();

      if (contentPane != null) {
        return (AssemblerDocumentFrame) this.tabbedPaneMappings.get(contentPane);
      }
    }

    return null;
  }

  /**
   * Delegates to the selected document and passes the flag on unchanged; with no selection it does
   * nothing.
   */
  public void save(boolean bForceDialog) {
    AssemblerDocumentFrame adf = this.getSelectedFrame();

    if (adf != null) {
      adf.save(bForceDialog);
    }
  }

  /**
   * Same delegation as save, for export.
   */
  public void export(boolean bForceDialog) {
    AssemblerDocumentFrame adf = this.getSelectedFrame();

    if (adf != null) {
      adf.export(bForceDialog);
    }
  }

  public abstract AssemblerDocumentFrame createDocumentFrame()
      throws InstantiationException;

  /**
   * Open an archive
   */
  public void open() {
    try {
      JFileChooser fileChooser = new JFileChooser();

      fileChooser.setFileFilter(this.getFileFilter());

      fileChooser.setFileSelectionMode(fileChooser.FILES_ONLY);
      // The second call overrides the first, so both directories and files can be chosen.
      fileChooser.setFileSelectionMode(fileChooser.FILES_AND_DIRECTORIES);

      if (GUIUtils.currentFile != null) {
        // Starts in the directory of the last used file.
        fileChooser.setCurrentDirectory(GUIUtils.currentFile.getParentFile());
      }

      int returnValue = fileChooser.showOpenDialog(Assembler.this);

      if (returnValue != JFileChooser.APPROVE_OPTION) {
        return;
      }

      File packageFile = fileChooser.getSelectedFile();

      // Recorded before loading, so the next dialog starts here even if the load fails.
      GUIUtils.currentFile = packageFile;

      open(packageFile.getPath());
    } catch (IOException ioe) {
      JOptionPane.showMessageDialog(Assembler.this,
          (ioe.getMessage() == null) ? "" : ioe.getMessage(),
          this.RESOURCES.getString("loadError"),
          JOptionPane.ERROR_MESSAGE, null);
    }
  }

  /**
   * The wrapping configuration has no GUI type, so addDocument puts the document in a tab.
   */
  public void open(String fileName) throws IOException {
    DocumentConfiguration dc = new DocumentConfiguration();

    dc.setPath(fileName);
    this.open(dc);
  }

  public void focusOn(AssemblerDocumentFrame adf, boolean forceContainer) {
    // A non-null external frame means the document is undocked and its window receives focus;
    // otherwise its tab is selected, and forceContainer also asks for focus on the main window.
    if (adf.externalFrame != null) {
      adf.externalFrame.requestFocus();
    } else {
      int i = tabbedPane.indexOfComponent(adf.getContentPane());

      if (i >= 0 && i < tabbedPane.getComponentCount()) {
        tabbedPane.setSelectedIndex(i);

        if (forceContainer) {
          // explicitly request focus
          requestFocus();
        }
      } else {
        // try to focus on internal frame
        adf.requestFocus();
      }
    }
  }

  public void open(DocumentConfiguration dc) throws IOException {
    // Duplicates are found by exact path string, so "a/b.ear" and "./a/b.ear" count as different
    // documents.
    if (dc.getPath() != null) {
      String packagePath = dc.getPath();

      List l = this.getOpenDocuments();

      for (int i = 0; i < l.size(); i++) {
        AssemblerDocumentFrame adf = (AssemblerDocumentFrame) l.get(i);

        if (adf.packageFile != null &&
            adf.packageFile.getPath().equals(packagePath)) {
          // Already open
          focusOn(adf, false);

          return;
        }
      }
    }
    try {
      // load runs before packageFile is set; an IOException from it propagates and the new frame
      // is never added.
      AssemblerDocumentFrame adf = this.createDocumentFrame();

      if (dc.getPath() != null) {
        adf.load(dc.getPath());
        adf.packageFile = new File(dc.getPath());
      }

      if (dc.getExportPath() != null) {
        adf.exportFile = new File(dc.getExportPath());
      }

      // Size and position are applied only when positive; the position check looks at x alone, so
      // x 0 keeps the default location even with a nonzero y.
      if (dc.getWidth() > 0) {
        adf.setSize(dc.getWidth(), dc.getHeight());
      }

      if (dc.getPositionX() > 0) {
        adf.setLocation(dc.getPositionX(), dc.getPositionY());
      }

      this.addDocument(adf, dc);
    } catch (InstantiationException ie) {
      JOptionPane.showMessageDialog(Assembler.this, ie.getMessage(), "Configuration error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Returns the fileFilter attribute of the Assembler class
   *
   * @return The fileFilter value
   */
  protected abstract FileFilter getFileFilter();

  /**
   * Gets the resourceReferenceTypeComboBox attribute of the Assembler class
   *
   * @return The resourceReferenceTypeComboBox value
   */
  public static JComboBox getResourceReferenceTypeComboBox() {
    // A new combo box on each call, since a Swing component can have only one parent; it offers
    // thirteen fixed resource type names and is not editable.
    JComboBox comboBox = new JComboBox();

    comboBox.addItem("javax.sql.DataSource");
    comboBox.addItem("javax.sql.XADataSource");
    comboBox.addItem("javax.sql.ConnectionPoolDataSource");
    comboBox.addItem("java.net.URL");
    comboBox.addItem("javax.mail.Session");
    comboBox.addItem("javax.jms.ConnectionFactory");
    comboBox.addItem("javax.jms.QueueConnectionFactory");
    comboBox.addItem("javax.jms.TopicConnectionFactory");
    comboBox.addItem("javax.jms.XAConnectionFactory");
    comboBox.addItem("javax.jms.XAQueueConnectionFactory");
    comboBox.addItem("javax.jms.XATopicConnectionFactory");
    comboBox.addItem("javax.jms.Queue");
    comboBox.addItem("javax.jms.Topic");

    return comboBox;
  }

  /**
   * Gets the resourceReferenceTypeCellEditor attribute of the Assembler class
   *
   * @return The resourceReferenceTypeCellEditor value
   */
  public static TableCellEditor getResourceReferenceTypeCellEditor() {
    // Each editor gets its own combo box from the factory above.
    return new DefaultCellEditor(getResourceReferenceTypeComboBox());
  }

  /**
   * Gets the environmentEntryTypeComboBox attribute of the Assembler class
   *
   * @return The environmentEntryTypeComboBox value
   */
  public static JComboBox getEnvironmentEntryTypeComboBox() {
    // Offers five fixed wrapper type names.
    JComboBox comboBox = new JComboBox();

    comboBox.addItem("java.lang.String");
    comboBox.addItem("java.lang.Integer");
    comboBox.addItem("java.lang.Float");
    comboBox.addItem("java.lang.Double");
    comboBox.addItem("java.lang.Boolean");

    return comboBox;
  }

  /**
   * Gets the environmentEntryTypeCellEditor attribute of the Assembler class
   *
   * @return The environmentEntryTypeCellEditor value
   */
  public static TableCellEditor getEnvironmentEntryTypeCellEditor() {
    return new DefaultCellEditor(getEnvironmentEntryTypeComboBox());
  }

  /**
   * If the assembler uses properties then allow the properties to be
   * displayed/edited.
   */
  protected boolean usesProperties() {
    // Default answer; subclasses can override it to hide property editing.
    return true;
  }

  /**
   * Gets the preContext attribute of the Assembler object
   *
   * @return The preContext value
   */
  public Context getPreContext() {
    return this.preContext;
  }

  /**
   * Makes all internal frames visible/invisible
   *
   * @param bool The visible flag
   */
  public void setAllVisible(boolean bool) {
    // Affects desktop frames only; tabs and undocked windows are unchanged.
    for (int i = 0; i < this.desktop.getAllFrames().length; i++) {
      this.desktop.getAllFrames()[i].setVisible(bool);
    }
  }

  /**
   * Makes this workbench visible/invisible; when shown, all internal frames are shown too.
   *
   * @param bool The visible flag
   */
  public void setVisible(boolean bool) {
    super.setVisible(bool);

    // Showing the workbench also shows desktop frames added while it was hidden; hiding it leaves
    // their own visibility flags untouched.
    if (bool) {
      this.setAllVisible(bool);
    }
  }

  /**
   * Gets the nextDocumentID attribute of the Assembler object
   *
   * @return The nextDocumentID value
   */
  public int getNextDocumentID() {
    // Post-increment: returns the current value, then advances it.
    return this.nextDocumentID++;
  }

  /**
   * Gets the first document that is opened in the desktop.
   *
   * @return The firstDocument value
   */
  public AssemblerDocumentFrame getFirstDocument() {
    // Reads index 0 directly, so at least one document must be open; in tabbed mode the first
    // tab's pane is mapped back to its frame.
    if (this.useInternalFrames) {
      return (AssemblerDocumentFrame) this.desktop.getAllFrames()[0];
    } else {
      return (AssemblerDocumentFrame) this.tabbedPaneMappings.get(this.tabbedPane.getComponents()[0]);
    }
  }

  /**
   * Sets the tab title of the given document.
   */
  public void setTitle(AssemblerDocumentFrame adf, String title) {
    // Only tabbed documents have a title to change; for internal or undocked documents this does
    // nothing.
    int i = tabbedPane.indexOfComponent(adf.getContentPane());

    if (i >= 0) {
      this.tabbedPane.setTitleAt(i, title);
    }
  }

  /**
   * Logs to error.out
   */
  public static final void log(Throwable t) {
    // A one-line summary goes to standard error and the full stack trace is appended to error.out
    // in the working directory; failure to open that file is ignored.
    System.err.println("Error: " + t.getClass().getName() + ": " + t.getMessage());

    try {
      PrintStream ps = new PrintStream(new FileOutputStream("error.out", true));

      t.printStackTrace(ps);
      ps.close();
    } catch (IOException io) {
    }
  }

  public void showAboutBox() {
    String message = null;

    try {
      message = this.resources.getString("aboutMessage");
    } catch (MissingResourceException me) {
      // Fallback text built from the title and fixed lines when the bundle has no aboutMessage.
      message = this.resources.getString("title") + "\n" +
          "For the Orion Application Server\n" +
          "http://www.appserver.example\n" +
          "\n" +
          "(c) 2000 Example Software";
    }

    JOptionPane.showMessageDialog(this, message,
        "About " + this.resources.getString("title"),
        JOptionPane.INFORMATION_MESSAGE);
  }

  public static AssemblerDocumentFrame getDocumentForObject(Object objectWithDoc) {
    // The argument must be a document frame or an Assembler; anything else fails the cast with
    // ClassCastException.
    if (objectWithDoc instanceof AssemblerDocumentFrame) {
      return (AssemblerDocumentFrame) objectWithDoc;
    } else {
      return ((Assembler) objectWithDoc).getSelectedFrame();
    }
  }

  /**
   * Moves the document into its own window.
   */
  public void externalizeDocument(AssemblerDocumentFrame adf, DocumentConfiguration dc) {
    // Detaches the document from both the desktop and the tabs before wrapping it in its own
    // window.
    this.desktop.remove(adf);

    int index = this.tabbedPane.indexOfComponent(adf.getContentPane());

    if (index >= 0) {
      this.tabbedPane.remove(index);
      this.tabbedPaneMappings.remove(adf.getContentPane());
    }

    AssemblerExternalFrame aef = new AssemblerExternalFrame(adf);

    adf.setVisible(false);
    aef.pack();

    if (dc != null && dc.getWidth() > 0) {
      aef.setSize(dc.getWidth(), dc.getHeight());
      aef.setLocation(dc.getPositionX(), dc.getPositionY());
    } else {
      // Without a stored size the window is 400 by 300 and centred; on a 1920 by 1080 screen it is
      // placed at (760, 390).
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

      aef.setSize(400, 300);
      aef.setLocation((int) (d.getWidth() / 2) - 200,
          (int) (d.getHeight() / 2) - 150);

    }

    aef.setVisible(true);
    aef.requestFocus();

    // Recorded so closeDocument, getOpenDocuments and saveProperties can find the undocked window.
    externalWindows.put(adf, aef);
  }

  /**
   * Moves an undocked document back into the assembler.
   */
  public void internalizeDocument(AssemblerDocumentFrame adf) {
    // Does nothing for a document that is not undocked.
    if (adf.externalFrame == null) {
      return;
    }

    adf.externalFrame.dispose();
    adf.externalFrame = null;
    externalWindows.remove(adf);

    // Re-added with no configuration, so the document comes back as a new tab.
    this.addDocument(adf, null);
  }

  /**
   * Gets the document for the given node
   */
  public static AssemblerDocumentFrame getDocument(TreeNode node) {
    // Walks from the node up to the root and returns the first DocumentContainer that has a
    // non-null document; containers holding null are passed over.
    for (TreeNode son = node; son != null; son = son.getParent()) {
      if (son instanceof DocumentContainer) {
        AssemblerDocumentFrame result = ((DocumentContainer) son).getDocument();

        if (result != null) {
          return result;
        }
      }
    }

    return null;
  }

  public void closeAll() {
    // Each document is asked to close in getOpenDocuments order; a refusal does not stop the
    // others, and the config is left unchanged.
    List docs = getOpenDocuments();

    for (int i = 0; i < docs.size(); i++) {
      ((AssemblerDocumentFrame) docs.get(i)).close();
    }
  }
}
