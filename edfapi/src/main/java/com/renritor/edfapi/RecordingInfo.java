/*
 * Holds the settings of one recording block and turns them into the text of a START or END record.
 * The settings are its time, start or end state, record type, eye, pupil type, tracking mode,
 * filter, rate and sample flags. A private static filler sets the fields, and a START state also
 * clears the resolution sums. Between start and end, updatePPD is fed samples and events and sums
 * their in-range x and y resolutions, so the END line can print the averages, or the option
 * defaults when nothing was summed. Output switches come from the OptionInterface that the owning
 * EDF returns.
 */
package com.renritor.edfapi;

/**
 * An Holder for the  "START" and "END" information contained in the TRIALID' block of events contained in an EDF file.
 **/

public class RecordingInfo implements EDFElement {


    /**
     * START and END are the two values of state; toString picks the END layout only for 0, so any
     * other state prints as START.
     */
    public static final int START = 1;
    public static final int END = 0;

    /**
     * Record type codes: the two single bits and their union. The output code compares the type
     * with == against each value, not with a bit test.
     */
    public static final int SAMPLES = 0x01;
    public static final int EVENTS = 0x02;
    public static final int SAMPLES_AND_EVENTS = 0x03;

    /**
     * Codes for separate fields share values: PUPIL and CR for recordingMode, GAZE, HREF and RAW
     * for positions, LEFT, RIGHT and LEFT_AND_RIGHT for eye (3 is bits 1 and 2 together), and AREA
     * and DIAMETER for pupilType.
     */
    public static final int PUPIL = 0;
    public static final int CR = 1;
    public static final int GAZE = 0;
    public static final int HREF = 1;
    public static final int RAW = 2;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int LEFT_AND_RIGHT = 3;

    public static final int AREA = 0;
    public static final int DIAMETER = 1;


    private int time;
    private byte state;

    private byte recordType;
    private byte pupilType;
    private byte recordingMode;

    private byte filterType;
    private float sampleRate;
    private byte positionType;
    private byte eye;

    /**
     * Running sums of accepted x and y resolutions and the number of pairs added; getPpdX and
     * getPpdY divide the sums by the count.
     */
    private double ppdX, ppdY;
    private int ppdCount;
    /**
     * Sample and event content flags; the samplesHas* methods test sflags against Sample bit
     * constants.
     */
    private int sflags, eflags;

    private EDF edf;


    RecordingInfo(EDF edf) {
        this.edf = edf;
    }

    /**
     * Sets every field from the decoded values. With a nonzero state (START) the resolution sums
     * and count restart at zero; with END they are kept, so the averages gathered since the start
     * stay available to toStringEnd.
     */
    private static void getFilledObject(RecordingInfo ri, int time, byte state,
                                        byte recordType, byte pupilType, byte recordingMode,
                                        byte filterType, float sampleRate, byte positionType,
                                        byte eye, int sflags, int eflags) {
        ri.time = time;
        ri.state = state;
        ri.recordType = recordType;
        ri.pupilType = pupilType;
        ri.recordingMode = recordingMode;
        ri.filterType = filterType;
        ri.sampleRate = sampleRate;
        ri.positionType = positionType;
        ri.eye = eye;
        if (state != 0) {
            ri.ppdCount = 0;
            ri.ppdX = ri.ppdY = 0;
        }
        ri.sflags = sflags;
        ri.eflags = eflags;

    }


    public final byte getRecordType() {
        return recordType;
    }

    public final float getSampleRate() {
        return sampleRate;
    }

    /**
     * Milliseconds between samples, truncated: 500 Hz gives 2, 250 Hz gives 4, 2000 Hz gives 0. A
     * rate of 0 gives infinity, which the int cast turns into Integer.MAX_VALUE.
     */
    public final int getSampleInterval() {
        return (int) (1000.0f/sampleRate);
    }

    public final byte getEye() {
        return eye;
    }

    public final byte getState() {
        return state;
    }

    public final int getTime() {
        return time;
    }

    public String toString() {
        if (getState() == END) {
            return toStringEnd();
        } else {
            return toStringStart();
        }
    }

    /**
     * Builds the END line: the time, SAMPLES and/or EVENTS from the record type, then RES followed
     * by the averaged resolutions when any were summed, else the option defaults, each with two
     * decimals.
     */
    public String toStringEnd() {
        final OptionInterface oi = edf.getOptions();
        StringBuffer sb = EDF.getBuffer();
        sb.setLength(0);

        sb.append("END\t" + getTime() + " \t") ;
        sb.append(((getRecordType() == SAMPLES || getRecordType() == SAMPLES_AND_EVENTS) ? "SAMPLES\t" : ""));
        sb.append(((getRecordType() == EVENTS || getRecordType() == SAMPLES_AND_EVENTS) ? "EVENTS" : "") + "\t");
        sb.append("RES\t");

        if (getPpdCount() != 0) {
            // The first character of the formatted X is dropped so it follows "RES\t" directly,
            // in both branches.
            sb.append(oi.getFloatValue(getPpdX(), 2).substring(1));
            sb.append(oi.getFloatValue(getPpdY(), 2));
        } else {
            sb.append(oi.getFloatValue(oi.getDefaultResolutionX(),2).substring(1));
            sb.append(oi.getFloatValue(oi.getDefaultResolutionY(),2));
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Builds the START block: the START line with eye and content words, two fixed prescaler lines
     * and the pupil type. An EVENTS line and a SAMPLES line follow only when the options enable
     * them and the record type includes them, and revision above 0 adds tracking mode and filter.
     */
    public final String toStringStart() {
        final OptionInterface oi = edf.getOptions();
        StringBuffer sb = EDF.getBuffer();
        sb.setLength(0);

        sb.append("START\t" + getTime() + "\t");
        // The options can still hide either eye.
        sb.append(((oi.outputLeftEvents() && (getEye() == LEFT || getEye() == LEFT_AND_RIGHT)) ? "LEFT\t" : ""));
        sb.append(((oi.outputRightEvents() && (getEye() == RIGHT || getEye() == LEFT_AND_RIGHT)) ? "RIGHT\t" : ""));       
        sb.append(((getRecordType() == SAMPLES || getRecordType() == SAMPLES_AND_EVENTS) ? "SAMPLES\t" : ""));
        sb.append(((getRecordType() == EVENTS || getRecordType() == SAMPLES_AND_EVENTS) ? "EVENTS" : ""));
        sb.append("\n");
        sb.append("PRESCALER\t1\n");
        sb.append("VPRESCALER\t1\n");

        // Any pupil type other than AREA (0) prints as DIAMETER.
        sb.append("PUPIL\t" + ((getPupilType() == AREA) ? "AREA" : "DIAMETER") + "\n");
        if (oi.eyeEventsEnabled() == false) {
        } else if (getRecordType() == EVENTS || getRecordType() == SAMPLES_AND_EVENTS) {
            // The EVENTS line names the stored position type, while the SAMPLES line below names
            // the option's output sample type.
            sb.append("EVENTS\t" + EDF.parseType(getPositionType()));
            if (oi.outputLeftEvents() && (getEye() == LEFT || getEye() == LEFT_AND_RIGHT)) {
                sb.append("\tLEFT");
            }
            if (oi.outputRightEvents() && (getEye() == RIGHT || getEye() == LEFT_AND_RIGHT)) {
                sb.append("\tRIGHT");
            }
            if (oi.outputResolution()) {
                sb.append("\tRES");
            }
            sb.append("\tRATE" + oi.getFloatValue(getSampleRate(), 2));
            if (getEDF().getRevision() > 0) {
                // A recording mode equal to CR (1) prints CR; any other value prints P.
                sb.append("\tTRACKING\t" + ((getRecordingMode() == CR) ? "CR" : "P"));
                sb.append("\tFILTER\t" + getFilterType());
            }
            sb.append("\n");
        }

        if (oi.samplesEnabled() == false) {
            
        } else if (getRecordType() == SAMPLES || getRecordType() == SAMPLES_AND_EVENTS) {
            sb.append("SAMPLES\t" + EDF.parseType(oi.outputSampleType()));
            if (oi.outputLeftSample() && (getEye() == LEFT || getEye() == LEFT_AND_RIGHT)) {
                sb.append("\tLEFT");
            }
            if (oi.outputRightSample() && (getEye() == RIGHT || getEye() == LEFT_AND_RIGHT)) {
                sb.append("\tRIGHT");
            }
            if (oi.outputSampleVelocity()) {
                sb.append("\tVEL");
            }
            if (oi.outputResolution() ) {
                sb.append("\tRES");
            }
            sb.append("\tRATE" + oi.getFloatValue(getSampleRate(), 2));
            if (getEDF().getRevision() > 0) {
                sb.append("\tTRACKING\t" + ((getRecordingMode() == CR) ? "CR" : "P"));
                sb.append("\tFILTER\t" + getFilterType());
            }
            sb.append("\n");

            // For revision above 0 the tracking mode and filter get lines of their own after the
            // SAMPLES line, besides the columns already written on it.
            if (getEDF().getRevision() > 0) {
                sb.append("TRACKING\t" + ((getRecordingMode() == CR) ? "CR" : "P") + "\n");
                sb.append("FILTER\t" + getFilterType() + "\n");
            }
        }

        return sb.toString();
    }

    public final byte getPositionType() {
        return positionType;
    }

    public final byte getPupilType() {
        return pupilType;
    }

    public final byte getRecordingMode() {
        return recordingMode;
    }

    public final byte getFilterType() {
        return filterType;
    }

    public final EDF getEDF() {
        return edf;
    }


    public int getPpdCount() {
        return ppdCount;
    }


    /**
     * Mean x resolution over the pairs added by updatePPD, e.g. a sum of 62 over a count of 2
     * gives 31. It is NaN when nothing was added, which toStringEnd avoids by checking getPpdCount
     * first.
     */
    public double getPpdX() {
        if ( ppdCount > 0 ) {  
            return ppdX / ppdCount; 
        } else {
            return Double.NaN;
        }
    }

    public double getPpdY() {
        if ( ppdCount > 0 ) {  
            return ppdY / ppdCount; 
        } else {
            return Double.NaN;
        }  
    }



    /**
     * Adds a sample's resolution pair only when both values lie strictly between 0.01 and 10000; a
     * NaN fails every comparison and is skipped. getRx and getRy may first recompute the sample's
     * values from its options.
     */
    final void updatePPD(Sample s) {
        
        if (s.getRx() > 0.01 && s.getRx() < 10000 && s.getRy() > 0.01 && s.getRy() < 10000) {
            ppdX += s.getRx();
            ppdY += s.getRy();
            ppdCount++;
        }

    }

    /**
     * Uses the same open range as the sample version, applied to the event's start pair and end
     * pair.
     */
    final void updatePPD(Event e) {


        // Only events with READ_GRES set in getRead() contribute. The start pair and the end pair
        // are checked separately, so one event adds 0, 1 or 2 to ppdCount.
        if ((e.getRead() & Event.READ_GRES )==0) return;

        if (
            e.getStartUPDX() > 0.01 && e.getStartUPDX() < 10000 && e.getStartUPDY() > 0.01 &&
            e.getStartUPDY() < 10000) {
            ppdX += e.getStartUPDX(); ppdY += e.getStartUPDY(); ppdCount++;
        }
        if (
            e.getEndUPDX() > 0.01 && e.getEndUPDX() < 10000 && e.getEndUPDY() > 0.01 &&
            e.getEndUPDY() < 10000) {
            ppdX += e.getEndUPDX(); ppdY += e.getEndUPDY(); ppdCount++;
        }

    }

    /**
     * True when sflags has the matching Sample bit set, e.g. 1024 (SAMPLE_GAZEXY) for gaze.
     */
    public final boolean samplesHasGaze() {
        return (sflags & Sample.SAMPLE_GAZEXY) != 0;
    }
    public final boolean samplesHasHREF() {
        return (sflags & Sample.SAMPLE_HREFXY) != 0;
    }
    public final boolean samplesHasPupil() {
        return (sflags & Sample.SAMPLE_PUPILXY) != 0;
    }


}
