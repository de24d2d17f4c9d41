import com.renritor.edfapi.DefaultOptionAdapter;
import com.renritor.edfapi.EDF;

/**
 * Part of the stand-in for the native library edfapidll (edfapidll.c): the output options that
 * follow the converter's command-line flags, starting from DefaultOptionAdapter's answers.
 * -ftime, -ntarget, -nv, -input and -failsafe have no counterpart in OptionInterface and are
 * accepted without effect; -p and the folder after it are runedf2asc's.
 */
public class FlagOptionAdapter extends DefaultOptionAdapter {

    private boolean events = true, samples = true, tabs, resolution, velocity, left = true, right = true;
    private boolean eyeEvents = true, msgEvents = true, startEvents = true, flags = true;
    private int sampleType = super.outputSampleType(), preferredType = super.getPerferredSampleType();
    /** The sceneCam argument of EDF's six-argument constructor. */
    public int sceneCam;
    public String encoding = "ISO-8859-1";

    public FlagOptionAdapter(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-s")) events = false;
            else if (a.equals("-e")) samples = false;
            else if (a.equals("-res")) resolution = true;
            else if (a.equals("-vel")) velocity = true;
            else if (a.equals("-t")) tabs = true;
            else if (a.equals("-l")) right = false;
            else if (a.equals("-r")) left = false;
            else if (a.equals("-sh")) sampleType = preferredType = EDF.PARSEDBY_HREF;
            else if (a.equals("-sp")) sampleType = preferredType = EDF.PARSEDBY_PUPIL;
            else if (a.equals("-neye")) eyeEvents = false;
            else if (a.equals("-nmsg")) msgEvents = false;
            else if (a.equals("-nst")) startEvents = false;
            else if (a.equals("-nflags")) flags = false;
            else if (a.equals("-gazemap")) sceneCam |= EDF.ENABLE_SCENECAM_GAZEMAP;
            else if (a.equals("-insertframe")) sceneCam |= EDF.ENABLE_SCENECAM_FRAMEMESSAGE;
            else if (a.equals("-utf")) encoding = "UTF-8";
        }
    }

    public boolean eventsEnabled() { return events; }
    public boolean samplesEnabled() { return samples; }
    public boolean usetabs() { return tabs; }
    public boolean outputResolution() { return resolution; }
    public boolean outputSampleVelocity() { return velocity; }
    public boolean outputLeftEvents() { return left; }
    public boolean outputLeftSample() { return left; }
    public boolean outputRightEvents() { return right; }
    public boolean outputRightSample() { return right; }
    public int outputSampleType() { return sampleType; }
    public int getPerferredSampleType() { return preferredType; }
    public boolean eyeEventsEnabled() { return eyeEvents; }
    public boolean msgEventsEnabled() { return msgEvents; }
    public boolean startEventsEnabled() { return startEvents; }
    public boolean outputSampleFlags() { return flags; }
}
