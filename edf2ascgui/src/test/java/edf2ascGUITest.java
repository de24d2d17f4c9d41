/*
 * Drives the converter window through its own controls; start gives each test a fresh window built
 * by main over a new user.home and a copied example.edf, and closeWindows disposes every window
 * afterwards. Swing state is read or changed through onEdt, which waits on the event thread and
 * rethrows what failed there. Controls that open modal dialogs are clicked with invokeLater
 * instead, and the dialog is then polled for from the test thread. Controls are found by text or
 * tool tip by walking the component tree, menus included, and a security manager turns System.exit
 * into an exception so Exit can be tested.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the converter window as main starts it; needs a display (README runs it under Xvfb). */
public class edf2ascGUITest {

    /**
     * This folder holds each test's home, the data folder with the recording and any output
     * folders, and is deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Read once when the class loads, before start changes user.home, so allowExit can restore the
     * real value.
     */
    private static final String userHome = System.getProperty("user.home");
    private File home, recording;
    private Frame window;

    @BeforeClass
    public static void keepExitFromEndingTheTests() {
        // checkPermission throws only for permissions whose name starts with exitVM, so
        // System.exit raises SecurityException on the calling thread while every other check
        // passes.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
                if (p.getName().startsWith("exitVM")) throw new SecurityException("exit");
            }

            public void checkPermission(Permission p, Object context) {
            }
        });
    }

    @AfterClass
    public static void allowExit() {
        // Removing the manager after the last test lets the JVM exit again.
        System.setSecurityManager(null);
        System.setProperty("user.home", userHome);
    }

    @Before
    public void start() throws Exception {
        // A new home per test keeps preferences saved by one test's Exit from reaching another;
        // only the restart within preferencesAreStoredOnExit reads the same home.
        home = folder.newFolder("home");
        System.setProperty("user.home", home.getPath());
        recording = new File(folder.newFolder("data"), "example.edf");
        // The path is relative to the working directory, so the tests must run from the edf2ascgui
        // folder; the copy lets a conversion write example.asc beside it.
        Files.copy(new File("../stubs/example.edf").toPath(), recording.toPath());
        window = startWindow();
    }

    @After
    public void closeWindows() throws Exception {
        // Disposing dialogs as well as frames keeps a leftover window from being found by the next
        // test's startWindow or dialog search.
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * Any Exception, runtime ones included, is carried back in the one-element array and rethrown
     * on the test thread, which is how Exit's SecurityException reaches the test. An Error such as
     * a failed assertion escapes the catch and invokeAndWait reports it as
     * InvocationTargetException.
     */
    static void onEdt(Action a) throws Exception {
        Exception[] failure = {null};
        SwingUtilities.invokeAndWait(() -> {
            try {
                a.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) throw failure[0];
    }

    static Frame startWindow() throws Exception {
        edf2ascGUI.main(new String[0]);
        // The empty task waits until everything queued on the event thread so far has run before
        // frames are searched.
        onEdt(() -> {});
        // The frame must be visible, which skips converter frames from earlier tests that
        // Frame.getFrames may still list after disposal.
        for (Frame f : Frame.getFrames())
            if (f instanceof edf2ascGUI && f.isVisible()) return f;
        throw new AssertionError("no window");
    }

    static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        // A JMenu keeps its items in its popup rather than among its own children, so
        // getMenuComponents is needed to reach menu items.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) found.addAll(find(child, type));
        return found;
    }

    /** the first button or menu item with this text or tool tip */
    AbstractButton button(String name) {
        // Matching the tool tip as well finds buttons that carry no text; throwing rather than
        // returning null makes a renamed control fail with its name.
        for (AbstractButton b : find(window, AbstractButton.class))
            if (name.equals(b.getText()) || name.equals(b.getToolTipText())) return b;
        throw new AssertionError("no " + name);
    }

    void click(String name) throws Exception {
        AbstractButton b = button(name);
        onEdt(b::doClick);
    }

    /** clicks a control that opens a modal dialog and returns that dialog's component */
    <T> T clickIntoDialog(AbstractButton b, Class<T> type) throws Exception {
        // invokeLater is used because the click stays inside the modal dialog's loop until the
        // dialog closes, so invokeAndWait would not return.
        SwingUtilities.invokeLater(b::doClick);
        // This polls up to 200 times at 50 ms, about 10 seconds, for a showing dialog that holds
        // the wanted component.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && !find(w, type).isEmpty()) return find(w, type).get(0);
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog from " + b.getText());
    }

    void choose(AbstractButton b, File... files) throws Exception {
        JFileChooser chooser = clickIntoDialog(b, JFileChooser.class);
        onEdt(() -> {
            // Multi-selection choosers, such as Add's, take every file; a single-selection chooser
            // takes files[0], so at least one file must be given.
            if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
            else chooser.setSelectedFile(files[0]);
            chooser.approveSelection();
        });
    }

    AbstractButton outputFolderItem() {
        // The first item of the ASC Output Directory menu opens the folder chooser, and its text
        // shows the chosen path.
        return ((JMenu) button("ASC Output Directory")).getItem(0);
    }

    JList list() {
        return find(window, JList.class).get(0);
    }

    /**
     * The list is filled on the event thread and returned only after onEdt has waited for that.
     */
    List<Object> listed() throws Exception {
        List<Object> items = new ArrayList<>();
        onEdt(() -> {
            for (int i = 0; i < list().getModel().getSize(); i++) items.add(list().getModel().getElementAt(i));
        });
        return items;
    }

    void drop(File... files) throws Exception {
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.equals(DataFlavor.javaFileListFlavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(files);
            }
        };
        // This calls the list's TransferHandler directly instead of performing a drag. importData
        // must return true even when nothing is added, as with the second drop in
        // dropAddsOnlyEdfFilesAndNoRepeats.
        onEdt(() -> assertTrue(list().getTransferHandler().importData(new TransferHandler.TransferSupport(list(), t))));
    }

    boolean selected(String name) {
        return button(name).isSelected();
    }

    /** converts and returns the status line it ends with */
    String convert() throws Exception {
        click("Convert to ASC");
        // This polls up to 400 times at 50 ms, about 20 seconds, for a label starting with
        // Conversion, which is the status the conversion ends on.
        for (int i = 0; i < 400; i++) {
            for (JLabel l : find(window, JLabel.class))
                if (l.getText().startsWith("Conversion")) return l.getText();
            Thread.sleep(50);
        }
        throw new AssertionError("the conversion did not end");
    }

    static String read(File f) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the text matches the file byte for byte
        // whatever it holds.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void startShowsTheWindowWithFactoryDefaults() {
        assertEquals("EDF Converter", window.getTitle());
        // These are factory defaults only because start gives each test an empty home with no
        // saved preferences.
        assertTrue(selected("Output Samples and Events"));
        assertTrue(selected("Gaze"));
        assertTrue(selected("Save ASC File(s) to Original EDF Directory"));
        assertFalse(selected("Use Tabs Only as Delimeters"));
        // The output directory menu stays disabled while saving beside the EDF is selected; the
        // preferences test shows it enabled once that is turned off.
        assertFalse(button("ASC Output Directory").isEnabled());
    }

    @Test
    public void addChoosesFilesThroughTheEdfFilter() throws Exception {
        File other = new File(recording.getParentFile(), "B.EDF");
        JFileChooser chooser = clickIntoDialog(button("Add EDF Files to Convert"), JFileChooser.class);
        // Index 0 holds the chooser's accept-all filter, so the EDF filter is at index 1.
        javax.swing.filechooser.FileFilter filter = chooser.getChoosableFileFilters()[1];
        assertTrue(filter instanceof EyeLinkFileFilter);
        // B.EDF need not exist: the filter goes by the name's ending in any case, and non-existent
        // paths are not directories.
        assertTrue(filter.accept(other));
        assertTrue(filter.accept(recording.getParentFile()));
        assertFalse(filter.accept(new File(recording.getParentFile(), "notes.txt")));
        onEdt(() -> {
            chooser.setSelectedFiles(new File[] {recording, other});
            chooser.approveSelection();
        });
        // This waits for work queued by the approval before the list is read; the files appear in
        // selection order.
        onEdt(() -> {});
        assertEquals(Arrays.asList(recording, other), listed());
    }

    @Test
    public void dropAddsOnlyEdfFilesAndNoRepeats() throws Exception {
        File upper = new File("/data/B.Edf");
        // None of these files exist and the drop goes by name, so B.Edf is added while a.edf.bak
        // is not, because only the ending counts.
        drop(recording, new File("/data/a.edf.bak"), upper);
        drop(recording, new File("/data/c.txt"));
        // recording is a repeat in the second drop and c.txt is not an EDF, so the list keeps the
        // first drop's two files in their order.
        assertEquals(Arrays.asList(recording, upper), listed());
    }

    @Test
    public void removeTakesOutTheSelectedFiles() throws Exception {
        File other = new File("/data/b.edf");
        drop(recording, other);
        // Removing index 0 leaves only the second file.
        onEdt(() -> list().setSelectedIndex(0));
        click("Remove Selected EDF Files from Conversion List");
        assertEquals(Arrays.asList(other), listed());
    }

    @Test
    public void newEmptiesTheListAndTheNewWindowStillAdds() throws Exception {
        drop(recording);
        click("New");
        assertEquals(0, listed().size());
        // Add is used again after New to show that the emptied list still takes files.
        choose(button("Add EDF Files to Convert"), recording);
        assertEquals(Arrays.asList(recording), listed());
    }

    @Test
    public void convertWritesTheAscBesideTheEdf() throws Exception {
        drop(recording);
        // Default options write samples and events with spaces as separators, and the ASC goes
        // beside the EDF.
        assertEquals("Conversion Completed", convert());
        String asc = read(new File(recording.getParentFile(), "example.asc"));
        assertTrue(asc, asc.startsWith("** CONVERTED FROM example.edf\n"));
        assertTrue(asc, asc.contains("\nMSG\t995 TRIALID 1\nSTART\t1000\tLEFT\tRIGHT\tSAMPLES\tEVENTS\n"));
        // Each expected line is wrapped in newlines so that it must match a whole line of the
        // file.
        assertTrue(asc, asc.contains("\n1000.0 \t  512.3\t  384.2\t 1000.0\t  520.1\t  380.0\t 1010.0 .....\n"));
        assertTrue(asc, asc.contains("\nEFIX L   1000\t1004\t6\t  512.7\t  384.2\t   1002\n"));
        assertTrue(asc, asc.endsWith("\nEND\t1013 \tSAMPLES\tEVENTS\tRES\t  30.50\t  31.50\nMSG\t1014 TRIAL_RESULT 1\n"));
    }

    @Test
    public void convertWithOptionsWritesIntoTheChosenFolder() throws Exception {
        File out = folder.newFolder("out");
        drop(recording);
        // Each click toggles its option: tabs on, samples only and resolution added, then saving
        // beside the EDF turned off, which enables the output folder item chosen next.
        click("Use Tabs Only as Delimeters");
        click("Output Samples Only");
        click("Output Resolution Data");
        click("Save ASC File(s) to Original EDF Directory");
        choose(outputFolderItem(), out);
        assertEquals("Conversion Completed", convert());
        assertFalse(new File(recording.getParentFile(), "example.asc").exists());
        String asc = read(new File(out, "example.asc"));
        // With tabs and resolution, the fields are tab-separated and the two resolution values
        // come before the flags.
        assertTrue(asc, asc.contains("\n1000.0 \t  512.3\t  384.2\t 1000.0\t  520.1\t  380.0\t 1010.0\t  30.50\t  31.50\t.....\n"));
        assertFalse(asc, asc.contains("MSG"));
        assertFalse(asc, asc.contains("FIX"));
    }

    @Test
    public void aRecordingThatCannotBeReadAbortsTheConversion() throws Exception {
        // The file does not exist, so reading it fails and the status line reports the abort.
        drop(new File(recording.getParentFile(), "missing.edf"));
        assertEquals("Conversion Aborted! All data may not be converted properly!", convert());
    }

    @Test
    public void preferencesAreStoredOnExitAndRestoredAtTheNextStart() throws Exception {
        File out = folder.newFolder("out");
        click("Use Tabs Only as Delimeters");
        click("Save ASC File(s) to Original EDF Directory");
        choose(outputFolderItem(), out);
        // Exit saves the preferences and then calls System.exit, which the security manager turns
        // into SecurityException; onEdt rethrows it here.
        try {
            click("Exit");
            fail("Exit did not exit");
        } catch (SecurityException expected) {
        }
        // Windows are disposed before restarting so that startWindow finds only the new frame,
        // which reads the saved preferences from the same home.
        closeWindows();
        window = startWindow();
        assertTrue(selected("Use Tabs Only as Delimeters"));
        assertFalse(selected("Save ASC File(s) to Original EDF Directory"));
        assertTrue(button("ASC Output Directory").isEnabled());
        assertEquals(out.getPath(), outputFolderItem().getText());
    }

    @Test
    public void resetGoesBackToFactoryDefaults() throws Exception {
        click("Use Tabs Only as Delimeters");
        click("Output Events Only");
        click("Reset to Factory Defaults");
        assertFalse(selected("Use Tabs Only as Delimeters"));
        assertFalse(selected("Output Events Only"));
        assertTrue(selected("Output Samples and Events"));
    }

    @Test
    public void aboutShowsTheTitleAndTheApiVersion() throws Exception {
        JOptionPane about = clickIntoDialog(button("About"), JOptionPane.class);
        assertEquals("\nEDF Converter stand-in EDF API 1.0\n\nCopyright\u00a9 2002-2007 Example Labs Inc.", about.getMessage());
        // Setting a value closes the pane's dialog and ends the modal loop the invokeLater click
        // is waiting in.
        onEdt(() -> about.setValue(JOptionPane.OK_OPTION));
    }

    @Test
    public void helpContentsOpensTheHelpFileAndNamesAMissingOne() throws Exception {
        assertTrue(new File(edf2ascGUI.exeDir(), "EDF2ASC.chm").isFile());
        // The help file is present, so no dialog appears; invokeLater keeps an error dialog from
        // blocking if one did appear.
        SwingUtilities.invokeLater(button("Help Contents")::doClick);
        onEdt(() -> {});
        for (Window w : Window.getWindows())
            assertFalse(w instanceof JDialog && w.isShowing());

        String dir = System.getProperty("user.dir");
        // The help file is looked for under user.dir, so pointing it at the empty home makes the
        // file missing, and the error names home's EDF2ASC.chm.
        System.setProperty("user.dir", home.getPath());
        try {
            JOptionPane error = clickIntoDialog(button("Help Contents"), JOptionPane.class);
            assertTrue(String.valueOf(error.getMessage()), String.valueOf(error.getMessage()).contains(home.getPath() + "/EDF2ASC.chm"));
            onEdt(() -> error.setValue(JOptionPane.OK_OPTION));
        } finally {
            System.setProperty("user.dir", dir);
        }
    }
}
