/*
 * Tests the DataViewer launcher and its BufferedZip reader against the jar named by the
 * dvstarter.jar property, with user.home pointed at a temporary folder so the launcher's
 * .DataViewer logs land there. Each test runs between pointHomeAtTemporaryFolder and restore,
 * which puts back the streams and both properties captured when JUnit built the test instance. log
 * and writeLog read and seed the current log and its rotated copies by suffix.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataViewerTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * restore puts these back after each test, whatever main has done to System.out and
     * System.err.
     */
    private final PrintStream out = System.out, err = System.err;
    /**
     * aJarThatCannotBeReadIsNamed overwrites dvstarter.jar, so restore writes the captured value
     * back.
     */
    private final String userHome = System.getProperty("user.home"), jar = System.getProperty("dvstarter.jar");

    @Before
    public void pointHomeAtTemporaryFolder() {
        // This must run before each test so that main resolves .DataViewer under the temporary
        // folder rather than the real home.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void restore() {
        System.setOut(out);
        System.setErr(err);
        System.setProperty("user.home", userHome);
        System.setProperty("dvstarter.jar", jar);
    }

    /**
     * An empty suffix names the current log DataViewerErr.log; "1", "2" and so on name its rotated
     * copies.
     */
    private String log(String suffix) throws Exception {
        return Files.readString(new File(home.getRoot(), ".DataViewer/DataViewerErr" + suffix + ".log").toPath());
    }

    private void writeLog(String suffix, String text) throws Exception {
        File f = new File(home.getRoot(), ".DataViewer/DataViewerErr" + suffix + ".log");
        // Creates .DataViewer so a test can seed logs before main has ever run.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    @Test
    public void mainRunsTheApplicationFromTheJarAndItsLineLandsInTheLog() throws Exception {
        DataViewer.main(new String[] {"one", "two"});
        assertEquals("stand-in application started with arguments [one, two]\n", log(""));
    }

    @Test
    public void mainRotatesTheLogsAndLeavesAFileWhoseLowerNeighbourIsMissing() throws Exception {
        writeLog("", "zero");
        writeLog("1", "one");
        writeLog("3", "three");
        // Traced: "zero" moves from the current log to 1 and "one" from 1 to 2, while 3 keeps
        // "three" because 2 did not exist beforehand, so nothing is pushed on to 4.
        DataViewer.main(new String[0]);
        assertEquals("zero", log("1"));
        assertEquals("one", log("2"));
        assertEquals("three", log("3"));
        assertFalse(new File(home.getRoot(), ".DataViewer/DataViewerErr4.log").exists());
    }

    @Test
    public void loaderServesEyelinkClassesAndResourcesFromTheJarAndTheRestFromTheSystem() throws Exception {
        DataViewer loader = new DataViewer();
        Class app = loader.loadClass("eyelink.StandIn");
        assertSame(loader, app.getClassLoader());
        // The second load returns the same Class, so the loader keeps what it defined rather than
        // defining it again.
        assertSame(app, loader.loadClass("eyelink.StandIn"));
        assertSame(String.class, loader.loadClass("java.lang.String"));
        String manifest = new String(loader.getResourceAsStream("META-INF/MANIFEST.MF").readAllBytes());
        assertTrue(manifest, manifest.contains("Main-Class: eyelink.StandIn"));
        // A resource missing from the jar gives null rather than an exception, while a missing
        // eyelink class below must throw and name itself.
        assertNull(loader.getResourceAsStream("eyelink/Missing.txt"));
        try {
            loader.loadClass("eyelink.Missing");
            fail("a class missing from the jar was loaded");
        } catch (ClassNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("eyelink.Missing"));
        }
    }

    @Test
    public void aJarThatCannotBeReadIsNamed() {
        System.setProperty("dvstarter.jar", "/no/such/viewer.jar");
        try {
            new DataViewer();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("/no/such/viewer.jar"));
        }
    }

    @Test
    public void bufferedZipKeepsAnEntryLargerThanItsStartingBufferWhole() throws Exception {
        // The 250 KiB of seeded random bytes are reproducible and large enough to exceed the
        // buffer BufferedZip starts with.
        byte[] big = new byte[250 * 1024];
        new Random(1).nextBytes(big);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("big.bin"));
            zip.write(big);
            zip.putNextEntry(new ZipEntry("small.txt"));
            zip.write("small".getBytes());
        }
        BufferedZip zip = new BufferedZip(bytes.toByteArray());
        assertArrayEquals(big, zip.getEntryData("big.bin"));
        // Reading the small entry after the big one shows that reading the first did not run into
        // the second.
        assertEquals("small", new String(zip.getEntryData("small.txt")));
    }
}
