/*
 * Reads an EDF recording through native code one item at a time. The constructor opens the file
 * and creates one reusable RecordingInfo, Sample, Event and Trial object. getNextData advances to
 * the next item and stores its type code. getFloatData hands the matching reused object and that
 * code to native code, and keeps the latest non-END recording block so that later samples and
 * events can update it. Trial lookups by time build a table of start and end times once and
 * binary-search it.
 */
package com.renritor.edfapi;

import java.io.IOException;

public class EDF
{
    public EDF(OptionInterface options, String fileName)
        throws IOException
    {
        // Defaults: consistency check with fix, events and samples both loaded, scene camera off.
        this(options, fileName, ENABLE_CONSISTENCY_CHECK_AND_FIX, true, true, DISABLE_SCENECAM);
    }

    public EDF(OptionInterface options, String fileName, int consistencyCheck, boolean loadEvents, boolean loadSamples, int sceneCam)
        throws IOException
    {
        // The file is opened first, so if this throws IOException none of the element objects are
        // created.
        getEDFFile(fileName, consistencyCheck, loadEvents, loadSamples, sceneCam);
        recordingObject = new RecordingInfo(this);
        sampleObject = new Sample(this);
        eventObject = new Event(this);
        trialObject = new Trial(this);
        // options is set last, so getOptions returns null while the four element objects are being
        // built.
        this.options = options;
    }

    private native int getEDFFile(String fileName, int consistencyCheck, boolean loadEvents, boolean loadSamples, int sceneCam)
        throws IOException;

    public native void closeEDFFile();

    public RecordingInfo getStartRecordingInfo()
    {
        return start;
    }

    public int getNextData()
    {
        // The stored code drives getFloatData; NO_PENDING_ITEMS (0) means nothing is left to read.
        nextData = getNextData0();
        return nextData;
    }

    private native int getNextData0();

    private native void getFloatData(EDFElement element, int type);

    protected void finalize()
    {
        closeEDFFile();
    }

    public EDFElement getFloatData()
    {
        EDFElement object = null;
        // Only the first call advances on its own. After that nextData keeps its last code until
        // getNextData is called, so two calls in a row read the same type again.
        if(nextData == DATAUNASSIGNED)
            getNextData();
        switch(nextData)
        {
        // Every code other than these three is handled as an event.
        default:
            // Each kind returns the same instance on every call, so a result kept from an earlier
            // call is handed to native code again on the next read of that kind.
            object = eventObject;
            break;

        case NO_PENDING_ITEMS:
            // End of data returns null without calling native code or touching start.
            return null;

        case SAMPLE_TYPE:
            object = sampleObject;
            break;

        case RECORDING_INFO:
            object = recordingObject;
            break;
        }
        if(object != null)
        {
            getFloatData(object, nextData);
            // A recording block with state END clears start. Any other state makes it the reference
            // that later samples and events update.
            if(nextData == RECORDING_INFO)
            {
                if(((RecordingInfo) object).getState() == RecordingInfo.END)
                    start = null;
                else
                    start = (RecordingInfo)object;
            } else
            if(nextData == SAMPLE_TYPE && start != null)
                start.updatePPD((Sample)object);
            else
            if(start != null)
                start.updatePPD((Event)object);
        }
        return object;
    }

    //General Information gather
    public native String getPreambleText();

    public native int getRevision();

    public native int getItemCount();

    public native int setTrialIdentifiers(String startMarker, String endMarker);

    public native int getTrialCount();

    //Functions for getting to a specific Trial
    public native Trial jumpToTrial(int trialIndex);

    public native Trial gotoPreviousTrial();

    public native Trial gotoNextTrial();

    public native Trial gotoTrialWithStartTime(int startTime);

    public native Trial gotoTrialWithEndTime(int endTime);

    //Bookmarks
    public native BookMark setBookmark();

    public native int freeBookmark(BookMark bookmark);

    public native int gotoBookmark(BookMark bookmark);

    public native int gotoNextBookmark();

    public native int gotoPreviousBookmark();

    public int findFrameForEDFTime(int time)
    {
        // For example, a time outside every trial gives a negative index, and -1 is returned
        // without a frame search.
        int trialIndex = findTrialForEDFTime(time);
        if(trialIndex >= 0)
            return findFrameForEDFTime(trialIndex, time);
        else
            return -1;
    }

    private native int findFrameForEDFTime(int trialIndex, int time);

    native void gotoIndex(int newIndex);

    native int peakItemIndex();

    static StringBuffer getBuffer()
    {
        // One buffer of initial capacity 1024 is shared by every EDF instance.
        return buffer;
    }

    OptionInterface getOptions()
    {
        return options;
    }

    public static void setEDFLogger(EDFLogger edfLogger)
    {
        logger = edfLogger;
    }

    public static void printLog(String message)
    {
        // After setEDFLogger(null), messages are dropped silently.
        if(logger != null)
            logger.printLog(message);
    }

    /**
     * Unknown codes fall back to GAZE, the same as PARSEDBY_GAZE.
     */
    public static String parseType(int type)
    {
        String s = "GAZE";
        switch(type)
        {
        case PARSEDBY_PUPIL:
            s = "PUPIL";
            break;

        case PARSEDBY_HREF:
            s = "HREF";
            break;

        case PARSEDBY_GAZE:
            break;
        }
        return s;
    }

    public static double hypot(double x, double y)
    {
        // For example, hypot(3, 4) = sqrt(9 + 16) = 5.
        return Math.sqrt(Math.pow(x, 2D) + Math.pow(y, 2D));
    }

    static float makeNaNMissingValue(float value)
    {
        // EDF_NaN is the file's missing-value marker and is mapped to NaN.
        if(value == EDF_NaN)
            return NaN;
        else
            return value;
    }

    static float[] makeNaNMissingValue(float values[])
    {
        // A null array is returned as null. Otherwise the same array is changed in place and
        // returned.
        if(values != null)
        {
            for(int i = 0; i < values.length; i++)
                values[i] = makeNaNMissingValue(values[i]);

        }
        return values;
    }

    /**
     * Searches the half-open range [imin, imax) and relies on trialTimes being ordered by time
     * with non-overlapping trials. For example, with trials [0,10], [20,30] and [40,50], time 25
     * hits index 1 at once. Time 15 misses index 1, goes to [0,1), misses index 0 and returns -1.
     */
    private int binfindTrial(int imin, int imax, int etime)
    {
        int rval = -1;

        // empty search range
        if(imin >= imax)
            return -1;

        int idx = imin + (imax - imin)/2;
        if(etime >= trialTimes[idx][0] && etime <= trialTimes[idx][1])
        {
            rval = idx;
        }
        else
        {
            // idx equals imin only when one element is left; since it did not match, the search
            // stops.
            if(imax == idx || imin == idx)
                return -1;
            if(etime > trialTimes[idx][1])
                return binfindTrial(idx + 1, imax, etime);
            if(etime < trialTimes[idx][0])
                return binfindTrial(imin, idx, etime);
        }

        return rval;
    }

    public int findTrialForEDFTime(int etime)
    {
        // The table is built only on the first call and reused afterwards. Building it calls
        // jumpToTrial for each of the tcount trials.
        if(trialTimes == null)
        {
            int tcount = getTrialCount();
            trialTimes = new int[tcount][2];
            for(int i = 0; i < tcount; i++)
            {
                Trial t = jumpToTrial(i);
                trialTimes[i][0] = t.getStarttime();
                trialTimes[i][1] = t.getEndtime();

            }
        }

        if (trialTimes != null)
            return binfindTrial(0, trialTimes.length , etime);

        return -1;
    }

    /**
     * This marker means no item has been read yet; it differs from every public type code.
     */
    private static final int DATAUNASSIGNED = -9989;

    private transient int trialTimes[][] = null;
    private long edfID;
    private int nextData = DATAUNASSIGNED;
    private RecordingInfo start = null;
    private static StringBuffer buffer = new StringBuffer(1024);
    private RecordingInfo recordingObject = null;
    private Sample sampleObject = null;
    private Event eventObject = null;
    private Trial trialObject = null;
    private OptionInterface options = null;
    private static EDFLogger logger = new EDFLogger();

    static
    {
        try
        {
            // Runs once at class initialisation, before any native method of this class can be
            // called.
            System.loadLibrary("edfapi");
        }
        catch(Exception e)
        {
        }
    }

    public static final int NO_PENDING_ITEMS = 0;

    public static final int STARTPARSE = 1;

    public static final int ENDPARSE = 2;

    public static final int STARTBLINK = 3;

    public static final int ENDBLINK = 4;

    public static final int STARTSACC = 5;

    public static final int ENDSACC = 6;

    public static final int STARTFIX = 7;

    public static final int ENDFIX = 8;

    public static final int FIXUPDATE = 9;

    public static final int BREAKPARSE = 10;

    public static final int STARTSAMPLES = 15;

    public static final int ENDSAMPLES = 16;

    public static final int STARTEVENTS = 17;

    public static final int ENDEVENTS = 18;

    public static final int MESSAGEEVENT = 24;

    public static final int BUTTONEVENT = 25;

    public static final int INPUTEVENT = 28;

    public static final int SAMPLE_TYPE = 200;

    public static final int RECORDING_INFO = 30;

    public static final int PARSEDBY_GAZE = 192;

    public static final int PARSEDBY_HREF = 128;

    public static final int PARSEDBY_PUPIL = 64;

    public static final int DISABLE_CONSISTENCY_CHECK = 0;

    public static final int ENABLE_CONSISTENCY_CHECK = 1;

    public static final int ENABLE_CONSISTENCY_CHECK_AND_FIX = 2;

    public static final int DISABLE_SCENECAM = 0;

    public static final int ENABLE_SCENECAM_GAZEMAP = 1;

    public static final int ENABLE_SCENECAM_FRAMEMESSAGE = 2;

    public static final int ENABLE_SCENECAM = 3;

    /**
     * These are distinct single bits, 4096, 2048 and 1024, so they do not overlap.
     */
    public static final int SAMPLE_PUPILXY =  1 << 12;
    public static final int SAMPLE_HREFXY =  1 << 11;
    public static final int SAMPLE_GAZEXY =  1 << 10;

    /**
     * 0 / 0.0f evaluates to float NaN. Because NaN never equals itself, test it with Float.isNaN,
     * not ==.
     */
    public static final float NaN = 0 / 0.0f;
    public static final float EDF_NaN = 1E+08F;
}
