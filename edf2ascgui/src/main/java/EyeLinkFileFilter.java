import java.io.File;

/**
 * The Add chooser's filter: folders, to move through them, and EDF files, whose names end in .edf
 * in any case.
 */
public class EyeLinkFileFilter extends javax.swing.filechooser.FileFilter {

    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".edf");
    }

    public String getDescription() {
        return "EDF Files (*.edf)";
    }
}
