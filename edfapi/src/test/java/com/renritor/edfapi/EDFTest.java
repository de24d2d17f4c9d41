/*
 * Checks the EDF reader against small text recordings, taken from src/test/resources or written to
 * temp files, by comparing the ASC text each item prints. readAll drains items with getNextData
 * until NO_PENDING_ITEMS and appends each getFloatData, so it reads onward from the current
 * position. Options come from DefaultOptionAdapter, overridden where a test changes tabs, velocity
 * or event type. Other tests cover the load filter, read errors, closing, trials set by recording
 * blocks or by messages, bookmarks and the static logger.
 */
package com.renritor.edfapi;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class EDFTest {

    /**
     * The path is relative to the working directory, so the tests run from the edfapi project
     * folder.
     */
    static String path(String name) {
        return new File("src/test/resources", name).getAbsolutePath();
    }

    static String readAll(EDF edf) {
        StringBuilder sb = new StringBuilder();
        while (edf.getNextData() != EDF.NO_PENDING_ITEMS) sb.append(edf.getFloatData());
        return sb.toString();
    }

    /**
     * These are the header lines the reader prints after START for both recordings that use it,
     * with each field tab-separated.
     */
    static final String HEADER = "PRESCALER\t1\nVPRESCALER\t1\nPUPIL\tAREA\n"
            + "EVENTS\tGAZE\tLEFT\tRIGHT\tRATE\t 500.00\tTRACKING\tCR\tFILTER\t2\n"
            + "SAMPLES\tGAZE\tLEFT\tRIGHT\tRATE\t 500.00\tTRACKING\tCR\tFILTER\t2\nTRACKING\tCR\nFILTER\t2\n";

    @Test
    public void readsEachItemKindAsAscTextAndAveragesResOnEnd() throws IOException {
        EDF edf = new EDF(new DefaultOptionAdapter(), path("kinds.edf"));
        assertEquals("START\t100\tLEFT\tRIGHT\tSAMPLES\tEVENTS\n" + HEADER
                + "100.0 \t   10.5\t   30.5\t 1000.0\t   20.5\t   40.5\t 1010.0 .....\n"
                + "SFIX L   100\n"
                + "102.0 \t   11.5\t   31.5\t 1001.0\t   .\t   .\t   . I....\n"
                + "EFIX L   100\t104\t6\t   11.0\t   31.0\t   1005\n"
                + "SSACC R  106\n"
                + "ESACC R  106\t108\t4\t   20.0\t   40.0\t   50.0\t   80.0\t   1.76\t    200\n"
                + "SBLINK L  110\n"
                + "BUTTON\t111  1\t0\nBUTTON\t111  2\t1\n"
                + "EBLINK L  110 112 4\n"
                + "** BREAK IN DATA STREAM **\n"
                + "MSG\t114 hello   world\n"
                // RES: two samples of 30/32 and four event ends of 26/30
                + "END\t116 \tSAMPLES\tEVENTS\tRES\t  27.33\t  30.67\n", readAll(edf));
        edf.closeEDFFile();
    }

    @Test
    public void tabsVelocityAndResolutionOptionsChangeTheText() throws IOException {
        EDF edf = new EDF(new DefaultOptionAdapter() {
            // Only these two options change; the rest keep DefaultOptionAdapter's answers.
            public boolean usetabs() { return true; }
            public boolean outputSampleVelocity() { return true; }
        }, path("kinds.edf"));
        String text = readAll(edf);
        assertTrue(text, text.contains("SAMPLES\tGAZE\tLEFT\tRIGHT\tVEL\tRATE"));
        // both eyes' velocities, left then right
        assertTrue(text, text.contains("100.0 \t   10.5\t   30.5\t 1000.0\t   20.5\t   40.5\t 1010.0\t    1.5\t   -1.5\t    2.5\t   -2.5\t.....\n"));
        // With tabs, event fields such as eye and times are tab-separated too, not only the sample
        // fields.
        assertTrue(text, text.contains("ESACC\tR\t106\t108\t4\t   20.0\t   40.0"));
        // The message's own text keeps its three spaces; only the separator after the time becomes
        // a tab.
        assertTrue(text, text.contains("MSG\t114\thello   world\n"));
    }

    static String recording(String lines) throws IOException {
        File f = File.createTempFile("recording", ".edf");
        // The file is removed when the JVM exits, not at the end of the test.
        f.deleteOnExit();
        Files.writeString(f.toPath(), lines);
        return f.getPath();
    }

    @Test
    public void aSampleOutsideARecordingBlockIsReadAsText() throws IOException {
        EDF edf = new EDF(new DefaultOptionAdapter(), recording(
                "REVISION 1\n200 98 0xC780 . . . . . . . . 1000 1010 10.5 20.5 30.5 40.5 30 32\n"));
        // Outside a recording block the flags field is a single dot, instead of the five dots seen
        // within a block in kinds.edf.
        assertEquals("98.0 \t   10.5\t   30.5\t 1000.0\t   20.5\t   40.5\t 1010.0 .\n", readAll(edf));
    }

    @Test
    public void gazeSaccadeWithoutResolutionEstimatesAmplitudeInDegrees() throws IOException {
        EDF edf = new EDF(new DefaultOptionAdapter() {
            public int outputEventType() { return 64; }
        }, recording("30 100 1 2 0 1 2 500 192 3\n6 108 0x0100 1 106 108 . . 20 40 . . . 50 80 . . . . . . 100 200\n"));
        // With no resolution values the amplitude comes from mean velocity times duration: 100 × 4
        // / 1000 gives the 0.40 checked below.
        String text = readAll(edf);
        // mean velocity 100 over 4 ms
        assertTrue(text, text.contains("\t   80.0\t   0.40\t  200.0\n"));
    }

    @Test
    public void preambleRevisionAndItemCount() throws IOException {
        EDF edf = new EDF(new DefaultOptionAdapter(), path("kinds.edf"));
        assertEquals("** RECORDED BY a test\n", edf.getPreambleText());
        assertEquals(1, edf.getRevision());
        // The item count is known right after construction, before anything is read.
        assertEquals(13, edf.getItemCount());
        assertEquals(0, new EDF(new DefaultOptionAdapter(), path("trials.edf")).getRevision());
    }

    @Test
    public void loadFilterLeavesOutEventsOrSamples() throws IOException {
        // The false and true load samples but no events, and the last argument is the sceneCam
        // flags, as FlagOptionAdapter names them.
        EDF samplesOnly = new EDF(new DefaultOptionAdapter(), path("kinds.edf"), 2, false, true, 0);
        assertEquals(4, samplesOnly.getItemCount());
        String text = readAll(samplesOnly);
        assertFalse(text, text.contains("FIX"));
        assertTrue(text, text.contains("102.0 "));
        EDF eventsOnly = new EDF(new DefaultOptionAdapter(), path("kinds.edf"), 2, true, false, 0);
        // 4 + 11 is two more than the 13 items in the unfiltered recording, so two items load
        // under either filter.
        assertEquals(11, eventsOnly.getItemCount());
    }

    @Test
    public void unreadableRecordingsThrowIOException() throws IOException {
        try {
            new EDF(new DefaultOptionAdapter(), path("missing.edf"));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing.edf"));
        }
        String bad = recording("** ok\n200 100 left\n");
        try {
            new EDF(new DefaultOptionAdapter(), bad);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(new File(bad).getName() + ", line 2"));
        }
    }

    @Test
    public void closeEndsReadingAndASecondCloseDoesNothing() throws IOException {
        EDF edf = new EDF(new DefaultOptionAdapter(), path("kinds.edf"));
        assertEquals(EDF.RECORDING_INFO, edf.getNextData());
        edf.closeEDFFile();
        // A second close does nothing rather than throwing; afterwards reading reports no items
        // and getFloatData gives null.
        edf.closeEDFFile();
        assertEquals(EDF.NO_PENDING_ITEMS, edf.getNextData());
        assertNull(edf.getFloatData());
    }

    @Test
    public void recordingBlocksAreTheTrialsUntilIdentifiersAreSet() throws IOException {
        EDF edf = new EDF(new DefaultOptionAdapter(), path("trials.edf"));
        // Without trial identifiers, each recording block in trials.edf is one trial.
        assertEquals(2, edf.getTrialCount());
        Trial trial = edf.gotoNextTrial();
        assertEquals(100, trial.getStarttime());
        assertEquals(104, trial.getEndtime());
        assertEquals(4, trial.getTrialDataCount());
        // jumpToTrial takes a zero-based index, so 1 is the second block, recorded at a rate of
        // 250.
        trial = edf.jumpToTrial(1);
        assertEquals(250f, trial.getRecordingInfo().getSampleRate(), 0);
        StringBuilder codes = new StringBuilder();
        // Trial.getNextData returns 0 once the trial's items are used up, and every item read
        // before that has data.
        for (int code = trial.getNextData(); code != 0; code = trial.getNextData()) {
            codes.append(code).append(' ');
            assertNotNull(trial.getFloatData());
        }
        assertEquals("30 200 7 200 30 ", codes.toString());
        // gotoPreviousTrial steps back from the current trial and gives null before the first.
        assertEquals(100, edf.gotoPreviousTrial().getStarttime());
        assertNull(edf.gotoPreviousTrial());
        assertEquals(120, edf.gotoTrialWithStartTime(120).getStarttime());
        assertEquals(120, edf.gotoTrialWithEndTime(126).getStarttime());
        // Trials are matched by exact start or end time: 126 ends the second block, and 125
        // matches no trial.
        assertNull(edf.gotoTrialWithEndTime(125));
        assertNull(edf.jumpToTrial(2));
    }

    @Test
    public void messagesSetTheTrialsAndTimesFindTheirTrialAndFrame() throws IOException {
        EDF edf = new EDF(new DefaultOptionAdapter(), path("trials.edf"));
        // The call returns the new trial count. Trials now run from a TRIALID message to its
        // TRIAL_RESULT, so the second spans 110 to 128, while its recording info is still stamped
        // 120.
        assertEquals(2, edf.setTrialIdentifiers("TRIALID", "TRIAL_RESULT"));
        Trial trial = edf.jumpToTrial(1);
        assertEquals(110, trial.getStarttime());
        assertEquals(128, trial.getEndtime());
        assertEquals(120, trial.getRecordingInfo().getTime());
        // The trial's first item is the TRIALID message that opens it.
        assertEquals(EDF.MESSAGEEVENT, trial.getNextData());
        assertEquals("MSG\t110 TRIALID 2\n", trial.getFloatData().toString());
        assertEquals(0, edf.findTrialForEDFTime(90));
        // 128, trial 1's end time, counts as inside that trial, while 108 lies in no trial and
        // gives -1.
        assertEquals(1, edf.findTrialForEDFTime(128));
        assertEquals(-1, edf.findTrialForEDFTime(108));
        assertEquals(0, edf.findFrameForEDFTime(123));
        // The boundary between frames 0 and 1 lies between 123 and 124, and 115 is in no frame.
        assertEquals(1, edf.findFrameForEDFTime(124));
        assertEquals(-1, edf.findFrameForEDFTime(115));
    }

    @Test
    public void bookmarksMoveTheReadPosition() throws IOException {
        EDF edf = new EDF(new DefaultOptionAdapter(), path("trials.edf"));
        edf.getNextData();
        // Each bookmark records the read position: 1 for first, after one read, and 3 for second,
        // after three.
        BookMark first = edf.setBookmark();
        edf.getNextData();
        edf.getNextData();
        BookMark second = edf.setBookmark();
        assertEquals(0, edf.gotoBookmark(first));
        assertEquals(1, edf.peakItemIndex());
        // There is no bookmark before first, so -1; gotoNextBookmark then reaches second at
        // position 3, and past it gives -1 again.
        assertEquals(-1, edf.gotoPreviousBookmark());
        assertEquals(0, edf.gotoNextBookmark());
        assertEquals(3, edf.peakItemIndex());
        assertEquals(-1, edf.gotoNextBookmark());
        // Freeing returns 0 once and -1 for a bookmark already freed, which can then no longer be
        // visited or stepped back to, while second stays reachable.
        assertEquals(0, edf.freeBookmark(first));
        assertEquals(-1, edf.freeBookmark(first));
        assertEquals(-1, edf.gotoBookmark(first));
        assertEquals(-1, edf.gotoPreviousBookmark());
        assertEquals(0, edf.gotoBookmark(second));
    }

    @Test
    public void printLogReachesTheLoggerThatIsSet() {
        final StringBuilder seen = new StringBuilder();
        EDF.setEDFLogger(new EDFLogger() {
            public void printLog(String t) { seen.append(t); }
        });
        EDF.printLog("hello");
        // The logger is static and shared, so it is reset to null here; with no logger set,
        // printLog drops the text.
        EDF.setEDFLogger(null);
        EDF.printLog("dropped");
        assertEquals("hello", seen.toString());
    }
}
