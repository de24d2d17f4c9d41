/*
 * Gives a fixed set of OptionInterface answers: the event, sample, eye and per-eye output switches
 * are on, while tabs, resolution and velocity output are off. Parse and preferred sample types
 * default to gaze. Float values go through getFloatValue, which turns NaN into a tab plus the
 * missing marker and passes any other value to a native formatter.
 */
package com.renritor.edfapi;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class DefaultOptionAdapter
    implements OptionInterface
{

    public DefaultOptionAdapter()
    {
        missing_string = "   .";
        numFormat = new DecimalFormat("###.##");
        ap = new StringBuffer(256);
        // The format gets a symbol set whose digit pattern character is a space instead of the
        // default.
        DecimalFormatSymbols dec = new DecimalFormatSymbols();
        dec.setDigit(' ');
        numFormat.setDecimalFormatSymbols(dec);
    }

    public String getFloatValue(double value, int digits)
    {
        if(Double.isNaN(value))
            return "\t" + missing_string;
        else
            return getFloatValue0((float)value, digits);
    }

    public String getMissingString()
    {
        return missing_string;
    }

    public native String getFloatValue0(float value, int digits);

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

    public int outputEventType()
    {
        return EDF.PARSEDBY_GAZE;
    }

    public int outputSampleType()
    {
        // Unlike the event type, this returns the literal 1 rather than a PARSEDBY constant.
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

    public int getPerferredSampleType()
    {
        return EDF.PARSEDBY_GAZE;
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
     * NaN: no numeric default resolution is supplied.
     */
    public double getDefaultResolutionX()
    {
        return Double.NaN;
    }

    /**
     * Same as X: NaN, with no numeric default.
     */
    public double getDefaultResolutionY()
    {
        return Double.NaN;
    }

    private String missing_string;
    DecimalFormat numFormat;
    StringBuffer ap;
}
