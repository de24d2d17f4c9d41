/*
 * Builds a desktop window that collects files whose names end in .edf, turns the option checkboxes
 * into a converter argument array, and passes that array to the native runedf2asc method on a
 * background thread. Options live in the static Properties props: loadProperties fills it from a
 * file in the home directory, initPropertiesMenu copies it into the checkboxes, and
 * updateProperties copies the checkboxes back before a run or before saving. Static printLog and
 * progressUpdate forward to the one frame held in app and drive the log tab and a per-file
 * ProgressMonitor. main must load properties before building the frame, and initComponents must
 * fill allMenuItms before initPropertiesMenu reads it.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListModel;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;

public final class edf2ascGUI extends javax.swing.JFrame implements ActionListener {

    /**
     * Monitor for the file being converted. printLog0 creates it when a "processing file" line
     * arrives, and progressUpdate0 clears it at 100 percent, so a non-null value after a run means
     * the last file never reached 100.
     */
    ProgressMonitor progressMonitor = null;

    /**
     * Set only after System.loadLibrary succeeds, so a failed load can be tried again on the next
     * call.
     */
    private static boolean dllloaded = false;

    /** Creates new form edf2ascGUI */
    public edf2ascGUI() {
        setIconImage(new ImageIcon(getClass().getResource("/edf2asc.gif")).getImage());
        // statusTextLabel is still null at this point, so only the static statusText is set;
        // initComponents later copies that value into the new label.
        setStatusText(" ");
        initComponents();
        // This must follow initComponents, which creates the checkboxes and registers them in
        // allMenuItms, where this call looks them up.
        initPropertiesMenu();
    }

    void aboutMenuItemActionPerformed(ActionEvent evt) {

        String v = "\n" + getTitle() + " ";
        // Native call, so the library from loadDLL has to be loaded before the About dialog opens.
        v += getEDFAPIVersion();
        v += "\n\nCopyright" + (char) 169 + " 2002-2007 Example Labs Inc.";
        javax.swing.JOptionPane.showMessageDialog(this, v, getTitle(), javax.swing.JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Dispatches by comparing the event source with each component field, so it only works for the
     * instances created by the latest globalInit. Exit and the Exit button share one path, and
     * both save properties before quitting.
     */
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == exitMenuItem) {
            cancelButtonActionPerformed(evt);
        } else if (evt.getSource() == aboutMenuItem) {
            aboutMenuItemActionPerformed(evt);
        } else if (evt.getSource() == contentsMenuItem) {
            contentsMenuItemActionPerformed(evt);
        } else if (evt.getSource() == newMenuItem) {
            newMenuItemActionPerformed(evt);
        } else if (evt.getSource() == runButton) {
            runButtonActionPerformed(evt);
        } else if (evt.getSource() == cancelButton) {
            cancelButtonActionPerformed(evt);
        } else if (evt.getSource() == addMenuItem || evt.getSource() == addButton) {
            addButtonActionPerformed(evt);
        } else if (evt.getSource() == removeMenuItem || evt.getSource() == removeButton) {
            removeButtonActionPerformed(evt);
        }

    }

    private void addButtonActionPerformed(ActionEvent evt) {
        // On classic Mac OS an AWT FileDialog is used, and the path is rewritten to colon
        // separators. For example, directory "/Disk/data/" plus file "a.edf" becomes
        // ":Disk:data:a.edf", then "Disk:data:a.edf". This branch replaces the whole list with
        // that single file instead of merging it.
        if (isMacOS9()) {

            FileDialog f = new FileDialog(this, "Add", FileDialog.LOAD);
            f.show();

            String fs = f.getDirectory() + f.getFile();
            fs = fs.replace('/', ':');
            if (fs.charAt(0) == ':') {
                fs = fs.substring(1);
            }
            Vector files = new Vector();
            files.addElement(new java.io.File(fs));
            edfFileList.setListData(files);
        } else {
            javax.swing.JFileChooser fc = getFileChooser();
            if (lastDirectoryAccessed != null) {
                fc.setCurrentDirectory(lastDirectoryAccessed);
            } else {
                fc.setCurrentDirectory(fc.getCurrentDirectory());
            }
            fc.addChoosableFileFilter(new EyeLinkFileFilter());
            fc.setMultiSelectionEnabled(true);
            int r = fc.showDialog(this, "Add");
            if (r != javax.swing.JFileChooser.APPROVE_OPTION) {
                return;
            }
            // Remembered so the next Add dialog opens here; updateProperties saves it only if the
            // directory still exists.
            lastDirectoryAccessed = fc.getCurrentDirectory();

            File[] sfil = fc.getSelectedFiles();

            addFilesToList(sfil);
        }
        setStatusText(" ");

    }

    /**
     * Rebuilds the list model from the current entries followed by the new ones, dropping
     * duplicates by File.equals. Only names ending in .EDF, checked without regard to case, are
     * added. For example, adding a.edf, a.txt and an a.edf already listed adds nothing. Also
     * called by the drag-and-drop handler.
     */
    private void addFilesToList(File[] sfil) {
        Vector files = new Vector();
        ListModel efil = edfFileList.getModel();


        for (int i = 0; i < efil.getSize(); i++) {
            Object v = efil.getElementAt(i);
            if (!files.contains(v)) {
                files.addElement(v);
            }
        }
        for (int i = 0; i < sfil.length; i++) {
            if (sfil[i].getAbsolutePath().toUpperCase().endsWith(".EDF") && !files.contains(sfil[i])) {
                files.addElement(sfil[i]);
            }
        }

        edfFileList.setListData(files);
    }

    /**
     * Takes the first declared method (inherited ones are not searched) whose name matches,
     * whatever its parameter types, and invokes it with value. Exceptions from invoke propagate.
     * If no name matches, it prints a message and returns normally.
     */
    private static void callMethod(Object self, String methodName, Object[] value) throws Exception {
        java.lang.Class c = self.getClass();
        java.lang.reflect.Method[] allMethods = c.getDeclaredMethods();

        for (int i = 0; i < allMethods.length; i++) {
            String mname = allMethods[i].getName();
            if (mname.equals(methodName)) {
                allMethods[i].invoke(self, value);
                return;
            }
        }
        System.out.println("Failed to find method " + methodName);
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        // The checkbox state is copied into props first; saving before that would write the props
        // as they stood at load time.
        updateProperties();
        saveProperties();
        exitForm();
    }

    private void contentsMenuItemActionPerformed(ActionEvent evt) {

        try {
            // The help file is looked for in the process working directory. The boolean the native
            // call returns is ignored, so only a thrown exception produces the error dialog.
            openDocument(exeDir() + File.separator + "EDF2ASC.chm");
        } catch (Exception e) {
            javax.swing.JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    public static java.io.File exeDir() {
        // This is the process working directory, or "." when the property is missing.
        return new File(System.getProperty("user.dir", "."));
    }

    void exitForm() {
        System.exit(0);
    }

    /**
     * Walks a menu table: null adds a separator, a String adds a checkbox labelled through
     * getTranslatedText and registered in allMenuItms under that key, and an Object[] pair {label,
     * children} adds a submenu built recursively. Children get a ButtonGroup, so only one can be
     * selected, only when the child array's runtime type is String[]. That is why "Eye Position
     * Type" is exclusive, while "SceneLink Options", declared as Object[], allows both entries.
     */
    private void generateMenu(Object[] tbl, javax.swing.JMenu menu, javax.swing.ButtonGroup grp) {
        for (int i = 0; i < tbl.length; i++) {
            Object item = tbl[i];
            if (item == null) {
                menu.add(new javax.swing.JSeparator());
            } else if (item instanceof String) {
                javax.swing.JCheckBoxMenuItem mnuitem = new javax.swing.JCheckBoxMenuItem(getTranslatedText(item));
                menu.add(mnuitem);
                allMenuItms.put(item, mnuitem);
                if (grp != null) {
                    grp.add(mnuitem);
                }
            } else {
                Object[] subItms = (Object[]) item;
                javax.swing.JMenu subMenu = new javax.swing.JMenu(getTranslatedText(subItms[0]));
                javax.swing.ButtonGroup gr = null;
                if (subItms[1] instanceof String[]) {
                    gr = new javax.swing.ButtonGroup();
                }
                generateMenu((Object[]) subItms[1], subMenu, gr);
                menu.add(subMenu);
            }
        }

    }

    private static native String getEDFAPIVersion();

    public static javax.swing.JFileChooser getFileChooser() {

        // JFileChooser calls updateUI from its constructor, so these UIManager icon entries are in
        // place before the chooser's UI is installed. The entries stay global and also apply to
        // later choosers.
        return new javax.swing.JFileChooser() {

            public void updateUI() {
                if (isWindows7()) {
                    // The icon resources are resolved relative to the current look-and-feel
                    // class's package.
                    UIManager.put("FileChooser.newFolderIcon", new ImageIcon(UIManager.getLookAndFeel().getClass().getResource("icons/NewFolder.gif")));
                    UIManager.put("FileChooser.upFolderIcon", new ImageIcon(UIManager.getLookAndFeel().getClass().getResource("icons/UpFolder.gif")));
                    UIManager.put("FileChooser.listViewIcon", new ImageIcon(UIManager.getLookAndFeel().getClass().getResource("icons/ListView.gif")));
                    UIManager.put("FileChooser.detailsViewIcon", new ImageIcon(UIManager.getLookAndFeel().getClass().getResource("icons/DetailsView.gif")));
                }
                super.updateUI();
            }
        };


    }

    /**
     * Returns the flag column of every propertyOptionMap row whose key is present in props, in
     * table order. For example, props holding outputVelocityData and leftEyeOnly yields ["-vel",
     * "-l"]. The three default rows have an empty flag, so when they are present they add empty
     * strings.
     */
    private static String[] getParameterString() {
        Vector v = new Vector();
        for (int i = 0; i < propertyOptionMap.length; i++) {
            if (props.containsKey(propertyOptionMap[i][0])) {
                v.addElement(propertyOptionMap[i][1]);
            }
        }

        String[] ps = new String[v.size()];
        for (int i = 0; i < ps.length; i++) {
            ps[i] = (String) v.elementAt(i);
        }
        return ps;
    }

    /**
     * Falls back to the key itself when there is no label, so table keys missing from
     * translationTable still show as menu text.
     */
    private static String getTranslatedText(Object key) {
        String rv = (String) translationTable.get(key);
        if (rv == null) {
            return (String) key;
        }
        return rv;
    }

    /**
     * Gives every field component a fresh instance, including a new JList and an empty
     * allMenuItms. A rebuild through New therefore starts with an empty file list, and lookups
     * only find the new checkboxes.
     */
    private void globalInit() {
        saveASCtoEDFdirCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        encodingCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        reset = new javax.swing.JMenuItem();
        newMenuItem = new javax.swing.JMenuItem();
        addMenuItem = new javax.swing.JMenuItem();
        exitMenuItem = new javax.swing.JMenuItem();
        aboutMenuItem = new javax.swing.JMenuItem();
        contentsMenuItem = new javax.swing.JMenuItem();
        removeMenuItem = new javax.swing.JMenuItem();
        outputPathMenuItem = new javax.swing.JMenuItem();
        saveASClocationMenu = new javax.swing.JMenu();
        statusTextLabel = new javax.swing.JLabel();
        cancelButton = new javax.swing.JButton();
        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        runButton = new javax.swing.JButton();
        edfFileList = new javax.swing.JList();
        allMenuItms = new Hashtable();
        logPane = new javax.swing.JTextArea();
    }

    private void initComponents() {

        globalInit();


        javax.swing.JMenu preferencesMenu = new javax.swing.JMenu();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();

        javax.swing.JPanel jPanel1 = new javax.swing.JPanel();

        javax.swing.JPanel jPanel4 = new javax.swing.JPanel();

        javax.swing.JPanel jPanel3 = new javax.swing.JPanel();


        javax.swing.JPanel jPanel2 = new javax.swing.JPanel();
        javax.swing.JLabel jLabel1 = new javax.swing.JLabel();

        javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();


        javax.swing.JPanel statusPanel = new javax.swing.JPanel();

        javax.swing.JMenuBar jMenuBar1 = new javax.swing.JMenuBar();
        javax.swing.JMenu FileMenu = new javax.swing.JMenu();

        // Shared by both assignments of the list's scroll pane preferred size, and this size
        // drives what pack() computes.
        Dimension dim = new Dimension(500, 350);

        setTitle("EDF Converter");
        setResizable(false);
        jPanel1.setLayout(new BorderLayout());
        jPanel3.setLayout(new BorderLayout());

        jPanel4.setLayout(new FlowLayout(FlowLayout.LEFT));

        jLabel1.setHorizontalAlignment(JLabel.CENTER);
        jLabel1.setText("EDF File(s) to Convert");
        jPanel3.add(jLabel1, BorderLayout.NORTH);

        jScrollPane1.setPreferredSize(dim);
        jScrollPane1.setViewportView(edfFileList);

        jPanel3.add(jScrollPane1, BorderLayout.CENTER);

        addButton.setIcon(new ImageIcon(getClass().getResource("/open.gif")));
        addButton.setToolTipText("Add EDF Files to Convert");
        jPanel4.add(addButton);

        removeButton.setIcon(new ImageIcon(getClass().getResource("/delete.gif")));
        removeButton.setToolTipText("Remove Selected EDF Files from Conversion List");
        jPanel4.add(removeButton);


        jPanel1.add(jPanel4, BorderLayout.CENTER);

        JScrollPane logScroll = new JScrollPane();
        logScroll.setViewportView(logPane);
        JPanel processPanel = new JPanel();
        processPanel.setLayout(new BorderLayout());
        // The Selections tab holds the toolbar, the file list and the run/exit buttons; the Log
        // tab holds logPane, which printLog0 appends to.
        JTabbedPane jtab = new JTabbedPane();

        jtab.addTab("Selections", processPanel);
        jtab.addTab("Log", logScroll);


        jScrollPane1.setPreferredSize(dim);


        runButton.setText(how_convert_txt);
        jPanel2.add(runButton);

        cancelButton.setText("Exit");
        jPanel2.add(cancelButton);

        processPanel.add(jPanel1, BorderLayout.NORTH);
        processPanel.add(jPanel3, BorderLayout.CENTER);
        processPanel.add(jPanel2, BorderLayout.SOUTH);

        getContentPane().add(jtab, BorderLayout.CENTER);


        statusPanel.setLayout(new BorderLayout());
        statusTextLabel.setText(statusText);

        statusPanel.add(statusTextLabel, BorderLayout.CENTER);

        getContentPane().add(statusPanel, BorderLayout.SOUTH);

        FileMenu.setText("File");

        newMenuItem.setText("New");
        FileMenu.add(newMenuItem);

        FileMenu.add(new javax.swing.JSeparator());

        addMenuItem.setText("Add EDF File(s)");
        FileMenu.add(addMenuItem);

        removeMenuItem.setText("Remove EDF Files(s)");
        FileMenu.add(removeMenuItem);

        // On Mac OS X the File menu gets no Exit item and the Help menu is left out entirely, so
        // those actions are reachable only through other handlers.
        if (!isOSX()) {
            FileMenu.add(new javax.swing.JSeparator());
            exitMenuItem.setText("Exit");
            FileMenu.add(exitMenuItem);
        }

        jMenuBar1.add(FileMenu);

        preferencesMenu.removeAll();

        preferencesMenu.setText("Preferences");
        // This is only the initial state. initPropertiesMenu overwrites it from props and enables
        // or disables the output-directory menu to match.
        saveASCtoEDFdirCheckBoxMenuItem.setSelected(true);
        saveASCtoEDFdirCheckBoxMenuItem.setText("Save ASC File(s) to Original EDF Directory");
        saveASCtoEDFdirCheckBoxMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {

                saveASClocationMenu.setEnabled(!saveASCtoEDFdirCheckBoxMenuItem.isSelected());
            }
        });
        preferencesMenu.add(saveASCtoEDFdirCheckBoxMenuItem);

        saveASClocationMenu.setText("ASC Output Directory");
        // The outputPathString() call also fills the static field with the home directory when it
        // is still null, which updateProperties depends on.
        outputPathMenuItem.setText(outputPathString());
        outputPathMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {

                outputPathMenuItemActionPerformed(evt);
            }
        });

        saveASClocationMenu.add(outputPathMenuItem);

        preferencesMenu.add(saveASClocationMenu);


        encodingCheckBoxMenuItem.setSelected(false);
        encodingCheckBoxMenuItem.setText(getTranslatedText("UTFEncoding"));
        // UTFEncoding is not in menuTable, so it is registered by hand here; without this,
        // initPropertiesMenu and updateProperties would not find its checkbox.
        allMenuItms.put("UTFEncoding", encodingCheckBoxMenuItem);
        preferencesMenu.add(encodingCheckBoxMenuItem);
        generateMenu(menuTable, preferencesMenu, null);


        reset.setText("Reset to Factory Defaults");

        reset.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {

                resetToFactoryDefaults();
            }
        });

        preferencesMenu.add(new javax.swing.JSeparator());

        preferencesMenu.add(reset);

        jMenuBar1.add(preferencesMenu);

        if (!isOSX()) {
            helpMenu.setText("Help");
            aboutMenuItem.setText("About");
            helpMenu.add(aboutMenuItem);

            contentsMenuItem.setText("Help Contents");
            helpMenu.add(contentsMenuItem);

            jMenuBar1.add(helpMenu);
        }
        setJMenuBar(jMenuBar1);

        exitMenuItem.addActionListener(this);

        aboutMenuItem.addActionListener(this);

        contentsMenuItem.addActionListener(this);

        newMenuItem.addActionListener(this);

        addMenuItem.addActionListener(this);

        removeMenuItem.addActionListener(this);

        addButton.addActionListener(this);

        removeButton.addActionListener(this);

        runButton.addActionListener(this);

        cancelButton.addActionListener(this);

        // Closing the window exits directly, without updateProperties or saveProperties, unlike
        // Exit and the Exit button.
        addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowClosing(java.awt.event.WindowEvent evt) {

                exitForm();
            }
        });

        edfFileList.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mousePressed(java.awt.event.MouseEvent evt) {

                setStatusText(" ");
            }
        });


        // Allows files to be dropped or pasted onto the list; they go through the same .EDF filter
        // as Add.
        edfFileList.setTransferHandler(new EDFFileTransferHandler(this));
        // pack() runs before the Courier font is set, so the sizes it computes use the default
        // fonts.
        pack();

        java.awt.Font f = new java.awt.Font("Courier", java.awt.Font.PLAIN, 12);
        logPane.setFont(f);
        statusTextLabel.setFont(f);
        setResizable(true);

    }

    /**
     * A checkbox is selected when its key is present in props, whatever the value. This mirrors
     * updateProperties, which writes only the selected keys. saveASCtoEDFdir must equal "true" and
     * defaults to selected when absent. The last directory and output path are assigned only when
     * present, so keys that are absent leave the current field values as they are.
     */
    private void initPropertiesMenu() {
        for (int i = 0; i < propertyOptionMap.length; i++) {
            javax.swing.JCheckBoxMenuItem cmi =
                    (javax.swing.JCheckBoxMenuItem) allMenuItms.get(propertyOptionMap[i][0]);

            if (cmi == null) {
                System.err.println("cannot find menu item for " + propertyOptionMap[i][0]);
            } else {
                cmi.setSelected(props.containsKey(propertyOptionMap[i][0]));
            }

        }
        if (props.containsKey("saveASCtoEDFdir")) {
            saveASCtoEDFdirCheckBoxMenuItem.setSelected(((String) props.get("saveASCtoEDFdir")).equals("true"));
        } else {
            saveASCtoEDFdirCheckBoxMenuItem.setSelected(true);
        }
        saveASClocationMenu.setEnabled(!saveASCtoEDFdirCheckBoxMenuItem.isSelected());

        if (props.containsKey("lastDirectoryAccessed")) {
            lastDirectoryAccessed = new java.io.File((String) props.get("lastDirectoryAccessed"));
        }

        if (props.containsKey("outputPathString")) {
            outputPathString = (String) props.get("outputPathString");
        }
        outputPathMenuItem.setText(outputPathString());
    }

    private boolean isMacOS9() {

        // Requires os.name to be exactly "Mac OS" and os.version to contain "9.".
        return System.getProperty("os.name").equals("Mac OS") && System.getProperty("os.version").indexOf("9.") > -1;
    }

    public static boolean isOSX() {
        String v = System.getProperty("os.name");
        // The null check keeps this from throwing when os.name is not set.
        if (v != null && v.equals("Mac OS X")) {
            return true;
        }
        return false;
    }

    public static boolean isWindows() {
        String OS = System.getProperty("os.name").toLowerCase();
        // Substring match on the lower-cased os.name.
        return (OS.indexOf("nt") > -1 ||
                OS.indexOf("windows") > -1);
    }

    public static boolean isWindows7() {

        if (isWindows()) {
            // The version is scaled by ten and truncated. "6.1" gives 61, which is above 60 and
            // returns true; "6.0" gives 60 and "5.1" gives 51, both false. A missing property
            // counts as "4.0", and a value that is not a number throws NumberFormatException.
            int ver = (int) (Double.parseDouble(System.getProperty("os.version", "4.0")) * 10.0);
            if (ver > 60) return true;
        }
        return false;
    }


    /**
     * Synchronized and guarded by dllloaded, so the library is loaded at most once successfully;
     * System.loadLibrary maps the name to the platform file name and searches java.library.path.
     */
    private static synchronized void loadDLL() {
        if (dllloaded) {
            return;
        }
        try {
            System.loadLibrary("edfapidll");
            dllloaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces props with the contents of a file in the home directory. Any failure, such as a
     * missing file on first start, adds the rows whose third column is "true" as defaults.
     */
    public static void loadProperties() {
        props = new Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(userDir().getPath() + java.io.File.separator + ".edf2ascguidefault.props")) {

            props.load(in);
        } catch (Exception e) {

            for (int i = 0; i < propertyOptionMap.length; i++) {
                if (propertyOptionMap[i][2].equals("true")) {
                    props.put(propertyOptionMap[i][0], "true");
                }

            }
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        try {
            // If the system look and feel cannot be set, the default one stays in use.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }

        // Must come before the constructor, because initPropertiesMenu reads props.
        loadProperties();
        // The window is built only when there are no arguments; with arguments, main returns after
        // loading properties.
        if (args.length == 0) {

            loadDLL();

            java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
            // app must be assigned before any conversion starts, since printLog and progressUpdate
            // dereference it.
            app = new edf2ascGUI();

            if (isOSX()) {
                setupMacEventHandlers(app);
            }

            // Centres the packed frame. For example, a 1920x1080 screen and a 520x420 frame give
            // the location (700, 330).
            app.setLocation((screenSize.width) / 2 - app.getSize().width / 2,
                    (screenSize.height) / 2 - app.getSize().height / 2);
            app.show();
        }
    }

    private void newMenuItemActionPerformed(ActionEvent evt) {


        setStatusText(" ");
        // Rebuilds all components and reloads properties from disk, so menu changes not yet saved
        // are lost. The old components go first, or they would stay on top of the new ones.
        getContentPane().removeAll();
        // Replaces the menu bar and the tab panel with new instances, so the file list starts
        // empty.
        initComponents();

        loadProperties();
        initPropertiesMenu();

    }

    private static native boolean openDocument(String path);

    /**
     * The chooser opens at the current output path and accepts only directories. Cancelling leaves
     * the path unchanged; a chosen path is kept in the static field until updateProperties stores
     * it.
     */
    private void outputPathMenuItemActionPerformed(ActionEvent evt) {
        javax.swing.JFileChooser fc = getFileChooser();
        fc.setCurrentDirectory(new File(outputPathString()));
        fc.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        fc.setMultiSelectionEnabled(false);
        int r = fc.showDialog(this, "Select");
        if (r != javax.swing.JFileChooser.APPROVE_OPTION) {
            return;
        }
        outputPathString = fc.getSelectedFile().getPath();
        outputPathMenuItem.setText(outputPathString);
    }

    /**
     * Lazily defaults to the home directory, so callers never receive null after the first call.
     */
    private static String outputPathString() {
        if (outputPathString == null) {
            outputPathString = userDir().getPath();
        }
        return outputPathString;
    }

    /**
     * Static forwarders to the single frame in app, for callers that hold no reference to it; they
     * fail if main has not assigned app.
     */
    public static void printLog(String v) {
        app.printLog0(v);
    }

    public void printLog0(String v) {
        // A line such as "processing file C:\data\a.edf\n" opens a new 0–100 monitor whose message
        // is "C:\data\a.edf", with trim removing the surrounding spaces and newline. Every line is
        // appended exactly as given, with no newline added.
        if (v.startsWith("processing file")) {
            String s = v.substring("processing file".length()).trim();
            progressMonitor = new ProgressMonitor(this,
                    s,
                    "", 0, 100);
            setStatusText("Processing " + s);
        }
        logPane.append(v);
    }

    private void processFiles(File[] files) {
        // Each run gets its own thread, but runedf2asc is static synchronized, so conversions run
        // one at a time.
        ProcessFilesThread pft = new ProcessFilesThread(this, files);
        pft.start();
    }

    public static int progressUpdate(int percent) {
        return app.progressUpdate0(percent);
    }

    /**
     * ProgressMonitor closes itself once progress reaches its maximum, and dropping the reference
     * at 100 tells ProcessFilesThread the file finished. The return value is always 0.
     */
    public int progressUpdate0(int percent) {

        if (progressMonitor != null) {
            progressMonitor.setProgress(percent);

            if (percent >= 100) {
                progressMonitor = null;
            }
        }

        return 0;
    }

    /**
     * Keeps every entry not among the selected values; an empty selection leaves the list as it
     * was.
     */
    private void removeButtonActionPerformed(ActionEvent evt) {
        Vector files = new Vector();
        Object[] sf = edfFileList.getSelectedValues();
        Vector sfa = new Vector();
        for (int i = 0; i < sf.length; i++) {
            sfa.addElement(sf[i]);

        }
        for (int i = 0; i < edfFileList.getModel().getSize(); i++) {
            Object temp = edfFileList.getModel().getElementAt(i);
            if (!sfa.contains(temp)) {
                files.addElement(temp);
            }
        }

        edfFileList.setListData(files);
        setStatusText(" ");
    }

    /**
     * Only the in-memory props and the checkboxes change; nothing is written until saveProperties.
     * The last-directory and output-path keys are absent afterwards, so initPropertiesMenu keeps
     * the current field values.
     */
    private void resetToFactoryDefaults() {
        props = new Properties();
        for (int i = 0; i < propertyOptionMap.length; i++) {
            if (propertyOptionMap[i][2].equals("true")) {
                props.put(propertyOptionMap[i][0], "true");
            }

        }

        initPropertiesMenu();
    }

    private void runButtonActionPerformed(ActionEvent evt) {
        // The worker thread reads its flags and the save-location choice from props, so the
        // checkbox state has to be copied there before the thread starts.
        updateProperties();
        File[] files = new File[edfFileList.getModel().getSize()];
        for (int i = 0; i < files.length; i++) {
            // The cast relies on every path that fills the list adding only File objects.
            files[i] = (File) edfFileList.getModel().getElementAt(i);
        }

        processFiles(files);
    }

    private static synchronized native int runedf2asc(String[] args);

    /**
     * Writes to the same home-directory file that loadProperties reads; failures are only printed.
     */
    private void saveProperties() {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(userDir().getPath() + java.io.File.separator + ".edf2ascguidefault.props")) {

            props.store(out, "xxx");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The label is null until globalInit runs; the value kept in statusText becomes the label text
     * when initComponents creates it.
     */
    final void setStatusText(String text) {
        statusText = text;
        if (statusTextLabel != null) {
            statusTextLabel.setText(text);
            statusTextLabel.repaint();
        }
    }

    private static void setupMacEventHandlers(edf2ascGUI g) {

        try {
            // Loading the class by name means it is not needed at compile time; any failure,
            // including a missing class, prints a message and startup continues.
            Class mahc = Class.forName("MacAPPEventHAndler");
            Object macAppeventHandler = mahc.newInstance();
            callMethod(macAppeventHandler, "setApp", new Object[]{g});

        } catch (Exception e) {
            System.out.println("Setting up mac event handling failed ");
        }
    }

    /**
     * Rebuilds props from scratch: a checked option is stored as "true" and an unchecked one is
     * left out. saveASCtoEDFdir is always written as "true" or "false".
     */
    private void updateProperties() {
        props = new Properties();
        for (int i = 0; i < propertyOptionMap.length; i++) {
            javax.swing.JCheckBoxMenuItem cmi =
                    (javax.swing.JCheckBoxMenuItem) allMenuItms.get(propertyOptionMap[i][0]);
            // The cast and call assume every propertyOptionMap key has a checkbox in allMenuItms.
            if (cmi.isSelected()) {
                props.put(propertyOptionMap[i][0], "true");
            }
        }
        if (saveASCtoEDFdirCheckBoxMenuItem.isSelected()) {
            props.put("saveASCtoEDFdir", "true");
        } else {
            props.put("saveASCtoEDFdir", "false");
        }

        if (lastDirectoryAccessed != null && lastDirectoryAccessed.exists()) {
            props.put("lastDirectoryAccessed", lastDirectoryAccessed.getPath());
        }

        // Properties rejects null values; outputPathString is non-null here because initComponents
        // has already called outputPathString().
        props.put("outputPathString", outputPathString);
    }

    public static java.io.File userDir() {
        return new File(System.getProperty("user.home", "."));
    }
    /**
     * Accepts lists of files dropped or pasted onto the EDF file list.
     */
    static class EDFFileTransferHandler extends javax.swing.TransferHandler {

        private final edf2ascGUI gui;

        EDFFileTransferHandler(edf2ascGUI gui) {
            this.gui = gui;
        }

        /**
         * Accepts a transfer if any of its offered flavors is the file-list flavor.
         */
        public boolean canImport(javax.swing.JComponent comp, DataFlavor[] flavors) {
            for (int i = 0, n = flavors.length; i < n; i++) {
                DataFlavor flavor = flavors[i];
                if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                    return true;
                }


            }
            return false;
        }

        /**
         * Uses the first file-list flavor it finds and passes the files to addFilesToList, which
         * drops names not ending in .EDF. Read errors are swallowed, so the loop moves on and the
         * method returns false if no flavor succeeds.
         */
        public boolean importData(javax.swing.JComponent comp, Transferable t) {
            DataFlavor[] flavors = t.getTransferDataFlavors();
            for (int i = 0, n = flavors.length; i < n; i++) {
                DataFlavor flavor = flavors[i];
                try {

                    if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                        java.util.List l = (java.util.List) t.getTransferData(DataFlavor.javaFileListFlavor);
                        File[] files = new File[l.size()];
                        for (int j = 0; j < l.size(); j++) {
                            files[j] = (File) l.get(j);
                        }
                        gui.addFilesToList(files);
                        return true;
                    }

                } catch (java.io.IOException ex) {
                } catch (UnsupportedFlavorException e) {
                }
            }
            return false;
        }
    }

    static class ProcessFilesThread extends java.lang.Thread {

        File[] files;
        private final edf2ascGUI gui;

        ProcessFilesThread(edf2ascGUI gui, File[] f) {
            this.gui = gui;
            files = f;
        }

        /**
         * Builds the argument array: "edf2asc", then the option flags, then each path ending in
         * .edf, then "-p" and the output directory when saveASCtoEDFdir is "false". For example,
         * props {outputVelocityData, saveASCtoEDFdir=false}, files a.edf and b.txt, and output
         * path /out give ["edf2asc", "-vel", "a.edf", "-p", "/out"]. An empty or null file array
         * returns before any status or cursor change.
         */
        private void processFiles(File[] files) {
            if (files == null || files.length <= 0) {
                return;
            }

            Vector v = new Vector();
            String[] params = getParameterString();
            v.addElement("edf2asc");
            //build command line
            for (int i = 0; i < params.length; i++) {
                v.addElement(params[i]);
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().toLowerCase().endsWith(".edf")) {
                    v.addElement(files[i].getPath());
                }
            }
            if (edf2ascGUI.props != null && edf2ascGUI.props.get("saveASCtoEDFdir") != null &&
                    ((String) edf2ascGUI.props.get("saveASCtoEDFdir")).equals("false")) {
                v.addElement("-p");
                v.addElement(outputPathString());

            }
            String[] cmd = new String[v.size()];

            for (int i = 0; i < cmd.length; i++) {
                cmd[i] = (String) v.elementAt(i);
            }

            String cmdString = "";
            for (int i = 0; i < cmd.length; i++) {
                cmdString += " " + cmd[i];
            }

            gui.setStatusText("Processing .....");
            gui.setCursor(Cursor.WAIT_CURSOR);
            // Blocks this worker thread until the native conversion returns, and meanwhile reports
            // through printLog and progressUpdate.
            gui.runedf2asc(cmd);
            // A monitor still set means the last file never reported 100 percent, so the run is
            // reported as aborted in both the status bar and the log.
            if (gui.progressMonitor != null) {
                gui.progressMonitor.setProgress(100);
                gui.progressMonitor = null;
                gui.setStatusText("Conversion Aborted! All data may not be converted properly!");
                gui.printLog0("Conversion Aborted! All data may not be converted properly!");
            } else {
                gui.setStatusText("Conversion Completed");
            }
            gui.setCursor(Cursor.DEFAULT_CURSOR);

        }


        public void run() {
            processFiles(files);
        }
    }


    private javax.swing.JMenuItem addMenuItem;
    private javax.swing.JButton addButton;

    private javax.swing.JMenuItem aboutMenuItem;
    private javax.swing.JMenuItem exitMenuItem;

    private javax.swing.JMenuItem removeMenuItem;
    private javax.swing.JMenuItem contentsMenuItem;

    private javax.swing.JButton removeButton;
    private javax.swing.JButton runButton;
    private javax.swing.JButton cancelButton;

    private javax.swing.JCheckBoxMenuItem saveASCtoEDFdirCheckBoxMenuItem;

    private javax.swing.JMenu saveASClocationMenu;

    private javax.swing.JMenuItem outputPathMenuItem;

    private javax.swing.JCheckBoxMenuItem encodingCheckBoxMenuItem;

    private javax.swing.JMenuItem reset;

    private javax.swing.JList edfFileList;

    private javax.swing.JMenuItem newMenuItem;

    private javax.swing.JTextArea logPane;

    /**
     * Starting directory for the Add chooser, restored from and saved to props.
     */
    private File lastDirectoryAccessed;

    private javax.swing.JLabel statusTextLabel;
    /**
     * Maps option keys and submenu titles to menu labels for getTranslatedText.
     */
    static private Hashtable translationTable = new Hashtable();

    private static String statusText;
    /**
     * Static, so the chosen output directory survives a rebuild through New.
     */
    static private String outputPathString;
    static private edf2ascGUI app = null;
    /**
     * Each row holds a props key, the converter flag it adds when present, and whether it is on by
     * default. The last three rows are on by default and have an empty flag.
     */
    private static final String[][] propertyOptionMap = {
            {"UTFEncoding", "-utf", "false"},
            {"outputSamplesOnly", "-s", "false"},
            {"outputEventsOnly", "-e", "false"},
            {"outputResolutionData", "-res", "false"},
            {"outputVelocityData", "-vel", "false"},
            {"outputFloatTime", "-ftime", "false"},
            {"useTabsOnly", "-t", "false"},
            {"leftEyeOnly", "-l", "false"},
            {"rightEyeOnly", "-r", "false"},
            {"outputHREF", "-sh", "false"},
            {"outputRaw", "-sp", "false"},
            {"blockEyeEventOutput", "-neye", "false"},
            {"blockMessageEventOutput", "-nmsg", "false"},
            {"blockStartEventOutput", "-nst", "false"},
            {"blockFlagsOutput", "-nflags", "false"},
            {"blockTargetData", "-ntarget", "false"},
            {"gazeMap", "-gazemap", "false"},
            {"insertFrame", "-insertframe", "false"},
            {"blockViewerCommands", "-nv", "false"},
            {"outputInput", "-input", "false"},
            {"failSafe", "-failsafe", "false"},
            {"outputSamplesAndEvents", "", "true"},
            {"outputGaze", "", "true"},
            {"outputBothEyesIfBinocular", "", "true"}
    };
    /**
     * Shared by the frame and ProcessFilesThread; each of loadProperties, resetToFactoryDefaults
     * and updateProperties replaces the whole object instead of editing it.
     */
    static Properties props;

    /**
     * Option key to checkbox, filled by generateMenu and for UTFEncoding by initComponents; read
     * by initPropertiesMenu and updateProperties.
     */
    private Hashtable allMenuItms;

    /**
     * Preferences menu layout read by generateMenu: null is a separator, a String is a checkbox
     * key, and {title, children} is a submenu whose children are exclusive only when declared as
     * String[].
     */
    private static final Object[] menuTable = {
            null,
            new Object[]{"Samples / Events", new String[]{"outputSamplesAndEvents", "outputSamplesOnly", "outputEventsOnly"
            }},
            null,
            new Object[]{"Binocular Recording", new String[]{"outputBothEyesIfBinocular", "leftEyeOnly",
                    "rightEyeOnly"}},
            null,

            "outputResolutionData",
            "outputVelocityData",
            "outputFloatTime",
            "outputInput",
            null,
            new Object[]{"Eye Position Type",
                    new String[]{"outputGaze", "outputHREF", "outputRaw"}},
            null,
            new Object[]{"SceneLink Options", new Object[]{"gazeMap", "insertFrame"
            }},
            null,
            "blockStartEventOutput",
            "blockMessageEventOutput",

            "blockEyeEventOutput",

            "blockFlagsOutput",
            "blockTargetData",
            "blockViewerCommands",
            null,
            "useTabsOnly",
            "failSafe",
    };

    static {
        // Menu labels keyed by the same strings used in menuTable and propertyOptionMap; keys
        // without an entry fall back to the key text.
        translationTable.put("saveASCtoEDFdir", "Save ASC File(s) to Original EDF Directory");
        translationTable.put("saveASClocation", "ASC Output Directory");
        translationTable.put("UTFEncoding", "UTF Encoding");
        translationTable.put("Samples / Events", "Samples / Events");
        translationTable.put("outputSamplesAndEvents", "Output Samples and Events");

        translationTable.put("outputSamplesOnly", "Output Samples Only");
        translationTable.put("outputEventsOnly", "Output Events Only");
        translationTable.put("Binocular Recording", "Binocular Recording");
        translationTable.put("outputBothEyesIfBinocular", "Output Binocular Data");
        translationTable.put("leftEyeOnly", "Output Left Eye Only");
        translationTable.put("rightEyeOnly", "Output Right Eye Only");

        translationTable.put("outputResolutionData", "Output Resolution Data");
        translationTable.put("outputVelocityData", "Output Velocity Data");
        translationTable.put("outputFloatTime", "Output Float Time");
        translationTable.put("Eye Position Type", "Eye Position Type");
        translationTable.put("outputGaze", "Gaze");
        translationTable.put("outputHREF", "HREF");
        translationTable.put("outputRaw", "Raw");
        translationTable.put("blockStartEventOutput", "Block Start Event Output");
        translationTable.put("blockMessageEventOutput", "Block Message Event Output");
        translationTable.put("blockEyeEventOutput", "Block Eye Event Output");
        translationTable.put("blockFlagsOutput", "Block Flags Output");
        translationTable.put("useTabsOnly", "Use Tabs Only as Delimeters");
        translationTable.put("SceneLink Options", "SceneLink Options");
        translationTable.put("gazeMap", "Gaze Map");
        translationTable.put("insertFrame", "Insert Frame Numbers");
        translationTable.put("blockTargetData", "Block Target Data");
        translationTable.put("blockViewerCommands", "Block Viewer Commands");
        translationTable.put("outputInput", "Output Input Values");
        translationTable.put("failSafe", "Run in Fail Safe Mode");
    }

    /**
     * Label of the run button that starts the conversion.
     */
    private static final String how_convert_txt = "Convert to ASC";

}
