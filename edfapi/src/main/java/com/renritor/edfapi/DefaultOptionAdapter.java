package com.renritor.edfapi;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Default output options: every event and sample kind is enabled, gaze (192) is the parse type,
 * tabs are off and velocity and resolution output are off.
 */
public class DefaultOptionAdapter
    implements OptionInterface
{

    public DefaultOptionAdapter()
    {
        missing_string = "   .";
        numFormat = new DecimalFormat("###.##");
        ap = new StringBuffer(256);
        DecimalFormatSymbols dec = new DecimalFormatSymbols();
        dec.setDigit(' ');
        numFormat.setDecimalFormatSymbols(dec);
    }

    /**
     * NaN is written as a tab followed by the missing marker instead of going to the native
     * formatter. Other values are narrowed to float first.
     */
    public String getFloatValue(double d, int len)
    {
        if(Double.isNaN(d))
            return (new StringBuffer()).append("\t").append(missing_string).toString();
        else
            return getFloatValue0((float)d, len);
    }

    public String getMissingString()
    {
        return missing_string;
    }

    public native String getFloatValue0(float f, int i);

    public boolean startEventsEnabled()
    {
        return true;
    }

    public boolean eventsEnabled()
    {
        return true;
    }

    public boolean samplesEnabled()
    {
        return true;
    }

    /**
     * 192 matches EDF.PARSEDBY_GAZE.
     */
    public int outputEventType()
    {
        return 192;
    }

    public int outputSampleType()
    {
        return 1;
    }

    public boolean usetabs()
    {
        return false;
    }

    public boolean eyeEventsEnabled()
    {
        return true;
    }

    public boolean forceResolution()
    {
        return true;
    }

    public boolean msgEventsEnabled()
    {
        return true;
    }

    /**
     * 192 matches EDF.PARSEDBY_GAZE.
     */
    public int getPerferredSampleType()
    {
        return 192;
    }

    public boolean outputLeftEvents()
    {
        return true;
    }

    public boolean outputRightEvents()
    {
        return true;
    }

    public boolean outputLeftSample()
    {
        return true;
    }

    public boolean outputRightSample()
    {
        return true;
    }

    public boolean outputResolution()
    {
        return false;
    }

    public boolean outputSampleFlags()
    {
        return true;
    }

    public boolean outputSampleVelocity()
    {
        return false;
    }

    /**
     * 0.0/0.0 is NaN, so no numeric default resolution is supplied.
     */
    public double getDefaultResolutionX()
    {
        return (0.0D / 0.0D);
    }

    public double getDefaultResolutionY()
    {
        return (0.0D / 0.0D);
    }

    private String missing_string;
    DecimalFormat numFormat;
    StringBuffer ap;
}
