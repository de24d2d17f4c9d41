/*
 * Holds one decoded eye-tracker sample: a time, a flags word saying which eyes and data groups are
 * present, and per-eye arrays of pupil, head-referenced and gaze positions, pupil size and
 * velocities. It also carries status, error bits and head data. getSampleData picks one eye's x, y
 * and pupil size according to the preferred sample type. updatePPD derives the resolutions rx and
 * ry from those values or from option defaults, and toString combines both into one text line. All
 * output choices come from the OptionInterface of the owning EDF, and three one-element buffers
 * carry values between these methods.
 */
package com.renritor.edfapi;

/**
 * An Holder for a  sample collected from the eyetracker.
 * Information stored in a Sample includes status and error information
 * collected from the eyetracker. 'data' includes samples data,
 * such as gaze position.
 **/

public class Sample implements EDFElement {
    /**
     * Bits of the flags word. flags is a short, so a set SAMPLE_LEFT (bit 15) makes it negative;
     * the & with an int still finds the bit, because sign extension keeps bit 15 set.
     */
    final public static int SAMPLE_LEFT = 32768;
    final public static int SAMPLE_RIGHT = 16384;
    final public static int SAMPLE_TIMESTAMP = 8192;
    final public static int SAMPLE_PUPILXY = 4096;
    final public static int SAMPLE_HREFXY = 2048;
    final public static int SAMPLE_GAZEXY = 1024;
    final public static int SAMPLE_GAZERES = 512;
    final public static int SAMPLE_PUPILSIZE = 256;
    final public static int SAMPLE_STATUS = 128;
    final public static int SAMPLE_INPUTS = 64;
    final public static int SAMPLE_BUTTONS = 32;
    final public static int SAMPLE_HEADPOS = 16;
    final public static int SAMPLE_TAGGED = 8;
    final public static int SAMPLE_UTAGGED = 4;

    /**
     * Bits of the errors word tested in toString: INTERP_SAMPLE_WARNING for I, and the LOST and
     * RECOV bits of each eye for C and R. Each wider mask is a union of narrower ones, e.g. 1280 =
     * 256 + 1024 and 3840 = 1280 + 2560.
     */
    final public static int CR_WARNING = 3840;
    final public static int CR_LEFT_WARNING = 1280;
    final public static int CR_RIGHT_WARNING = 2560;
    final public static int CR_LOST_WARNING = 768;
    final public static int CR_LOST_LEFT_WARNING = 256;
    final public static int CR_LOST_RIGHT_WARNING = 512;
    final public static int CR_RECOV_WARNING = 3072;
    final public static int CR_RECOV_LEFT_WARNING = 1024;
    final public static int CR_RECOV_RIGHT_WARNING = 2048;
    final public static int INTERP_SAMPLE_WARNING = 4096;

    final public static int TFLAG_MISSING = 16384;
    final public static int TFLAG_ANGLE = 8192;
    final public static int TFLAG_NEAREYE = 4096;
    final public static int TFLAG_CLOSE = 2048;
    final public static int TFLAG_FAR = 1024;
    final public static int TFLAG_T_TSIDE = 128;
    final public static int TFLAG_T_BSIDE = 64;
    final public static int TFLAG_T_LSIDE = 32;
    final public static int TFLAG_T_RSIDE = 16;
    final public static int TFLAG_E_TSIDE = 8;
    final public static int TFLAG_E_BSIDE = 4;
    final public static int TFLAG_E_LSIDE = 2;
    final public static int TFLAG_E_RSIDE = 1;

    private double time;
    private short flags;
    /**
     * Per-eye arrays, index 0 for the left eye and 1 for the right, as getSampleData and toString
     * use them. getSampleData reads px/py under PARSEDBY_PUPIL, hx/hy under PARSEDBY_HREF and
     * gx/gy under PARSEDBY_GAZE, and pa for size.
     */
    private float[] px, py, hx, hy, pa, gx, gy;
    /**
     * Resolution of the selected position; updatePPD may overwrite the decoded values, so they
     * reflect the options in force at the last computation.
     */
    private float rx, ry;
    private short status, input, buttons, htype;
    private short[] hdata;
    private short errors;
    /**
     * Velocity arrays; toString reads gxvel/gyvel, hxvel/hyvel or rxvel/ryvel at index 0 and 1,
     * and none of the f-prefixed set.
     */
    private float[] gxvel, gyvel, hxvel, hyvel, rxvel, ryvel;
    private float[] fgxvel, fgyvel, fhxvel, fhyvel, frxvel, fryvel;

    private EDF edf = null;

    Sample(EDF edf) {
        this.edf = edf;
    }

    /**
     * Copies decoded values in. Float arrays and rx, ry pass through EDF.makeNaNMissingValue, so
     * reads of missing data see whatever it returns; hdata and the short fields are stored as
     * given.
     */
    private static void getFilledObject(Sample s, double time, short flags,
                                        float[] px, float[] py, float[] hx, float[] hy, float[] pa,
                                        float[] gx, float[] gy, float rx, float ry, short status,
                                        short input, short buttons, short htype, short[] hdata, short errors,
                                        float[] gxvel, float[] gyvel, float[] hxvel, float[] hyvel,
                                        float[] rxvel, float[] ryvel, float[] fgxvel, float[] fgyvel,
                                        float[] fhxvel, float[] fhyvel, float[] frxvel, float[] fryvel) {
        s.time = time;
        s.flags = flags;
        s.px = EDF.makeNaNMissingValue(px);
        s.py = EDF.makeNaNMissingValue(py);
        s.hx = EDF.makeNaNMissingValue(hx);
        s.hy = EDF.makeNaNMissingValue(hy);
        s.pa = EDF.makeNaNMissingValue(pa);
        s.gx = EDF.makeNaNMissingValue(gx);
        s.gy = EDF.makeNaNMissingValue(gy);
        s.rx = EDF.makeNaNMissingValue(rx);
        s.ry = EDF.makeNaNMissingValue(ry);
        s.status = status;
        s.input = input;
        s.buttons = buttons;
        s.htype = htype;
        s.hdata = hdata;
        s.errors = errors;
        s.gxvel = EDF.makeNaNMissingValue(gxvel);
        s.gyvel = EDF.makeNaNMissingValue(gyvel);
        s.hxvel = EDF.makeNaNMissingValue(hxvel);
        s.hyvel = EDF.makeNaNMissingValue(hyvel);
        s.rxvel = EDF.makeNaNMissingValue(rxvel);
        s.ryvel = EDF.makeNaNMissingValue(ryvel);
        s.fgxvel = EDF.makeNaNMissingValue(fgxvel);
        s.fgyvel = EDF.makeNaNMissingValue(fgyvel);
        s.fhxvel = EDF.makeNaNMissingValue(fhxvel);
        s.fhyvel = EDF.makeNaNMissingValue(fhyvel);
        s.frxvel = EDF.makeNaNMissingValue(frxvel);
        s.fryvel = EDF.makeNaNMissingValue(fryvel);

    }

    public final short getButtons() {
        return buttons;
    }

    public final short getErrors() {
        return errors;
    }

    public final short getFlags() {
        return flags;
    }

    public final float[] getGx() {
        return gx;
    }

    public final float[] getGy() {
        return gy;
    }     

    public final short[] getHdata() {
        return hdata;
    }

    public final short getHtype() {
        return htype;
    }

    public final float[] getHx() {
        return hx;
    }

    public final float[] getHy() {
        return hy;
    }

    public final short getInput() {
        return input;
    }

    public final float[] getPa() {
        return pa;
    }

    public final float[] getPx() {
        return px;
    }

    public final float[] getPy() {
        return py;
    }

    /**
     * Checked by getRx and getRy; while it is false, each of those calls first reruns updatePPD
     * with the current options.
     */
    private boolean rxryupdated=false;
    /**
     * xres of gaze position returned by getSampleData() 
     * @return the xres of the gaze position
     */
    public final float getRx() {
        if ( ! rxryupdated ) updatePPD(edf.getOptions()); 
        return rx;
    }

    /**
     * yres of gaze position returned by getSampleData() 
     * @return the yres of the gaze position
     */
    public final float getRy() {
        if ( ! rxryupdated ) updatePPD(edf.getOptions()); 
        return ry;
    }     

    public final short getStatus() {
        return status;
    }

    public final int getTime() {
        return (int)time;
    }

    public final double getRealTime() {
        return time;
    }


    /**
     * Writes one eye's x, y and pupil size into x[0], y[0] and d[0]. When the flags lack that eye,
     * the result is NaN, NaN, 0. Otherwise d is pa[eye] when SAMPLE_PUPILSIZE is set, and x, y
     * come from the array pair chosen by getPerferredSampleType, or NaN when its flag bit is
     * clear. Example: HREF preferred, SAMPLE_HREFXY set and eye 1 give hx[1], hy[1]; a type
     * matching none of the three leaves NaN.
     */
    public final void getSampleData(double x[], double y[], double d[], 
                                    int eye) {

        final OptionInterface oi = edf.getOptions();
        double outx = Double.NaN;
        double outy = Double.NaN;
        double outd = 0;
        // An eye of 0 selects the left eye and any other value the right. eye is also the array
        // index, so the field arrays need at least eye+1 entries. The outputs must each have at
        // least one element.
        if ( (getFlags() & ((eye!=0)?SAMPLE_RIGHT:SAMPLE_LEFT) ) != 0 ) {
            if ( (getFlags() & SAMPLE_PUPILSIZE) != 0 ) {
                outd = getPa()[eye];
                x[0] = outx;
                y[0] = outy;
                d[0] = outd;
            }
            if ( oi.getPerferredSampleType() == EDF.PARSEDBY_PUPIL ) {
                if ((getFlags() & SAMPLE_PUPILXY)!=0 ) {
                    outx = getPx()[eye]; 
                    outy = getPy()[eye]; 
                } else {
                    outx = Double.NaN; 
                    outy = Double.NaN;  
                }  
            } else if ( oi.getPerferredSampleType() == EDF.PARSEDBY_HREF ) {
                if ( (getFlags() & SAMPLE_HREFXY)!=0 ) {
                    outx = getHx()[eye];
                    outy = getHy()[eye];
                } else {
                    outx = Double.NaN;
                    outy = Double.NaN;
                }
            } else if ( oi.getPerferredSampleType() == EDF.PARSEDBY_GAZE ) {
                if ( (getFlags() & SAMPLE_GAZEXY)!=0 ) {
                    outx = getGx()[eye]; 
                    outy = getGy()[eye]; 
                } else {
                    outx = Double.NaN; 
                    outy =  Double.NaN;  
                }  
            }
        }      
        x[0] = outx;
        y[0] = outy;
        d[0] = outd;

    }

    /**
     * Formats one sample line, or returns an empty string when samples are disabled. updatePPD
     * runs first so rx and ry match the current options. Then come the time, x, y and size of each
     * shown eye, then optional velocities, resolution and status letters, and a closing newline.
     */
    public String toString() {

        final OptionInterface oi = edf.getOptions();
        StringBuffer sb = EDF.getBuffer();
        sb.setLength(0);

        boolean left = (getFlags() & SAMPLE_LEFT) != 0;
        boolean right = (getFlags() & SAMPLE_RIGHT) != 0;

        float resX = 0;
        float resY = 0;

        if (oi.samplesEnabled() == false) return "";

        updatePPD(oi);

        sb.append(getRealTime());

        sb.append(" ");

        // An eye's columns are written only when the options ask for it and the sample carries
        // that eye; getSampleData fills the shared buffers, which are read before the next call.
        if (oi.outputLeftSample() && left) {

            getSampleData( xBuf, yBuf, angleBuf, 0); 
            sb.append(oi.getFloatValue(xBuf[0],1));
            sb.append(oi.getFloatValue(yBuf[0],1));
            sb.append(oi.getFloatValue(angleBuf[0],1));
        }
        if (oi.outputRightSample() && right) {
            getSampleData( xBuf, yBuf, angleBuf, 1); 
            sb.append(oi.getFloatValue(xBuf[0],1));
            sb.append(oi.getFloatValue(yBuf[0],1));
            sb.append(oi.getFloatValue(angleBuf[0],1));
        }
        // Velocity arrays are chosen by preferred type, index 0 for left and 1 for right. Unlike
        // the position columns, these depend only on the output options, not on which eyes the
        // flags hold; a type matching no case leaves the arrays null and writes nothing.
        if( oi.outputSampleVelocity() ) {
            float txd[] = null, tyd[] = null; 
            switch (oi.getPerferredSampleType()) {
            case EDF.PARSEDBY_GAZE: txd = gxvel; tyd = gyvel; break;
            case EDF.PARSEDBY_HREF: txd = hxvel; tyd = hyvel; break;
            case EDF.PARSEDBY_PUPIL: txd = rxvel; tyd = ryvel; break;
            }
            if (oi.outputLeftSample()) {
                if ( txd != null && tyd != null ) {
                    sb.append(oi.getFloatValue(txd[0],1));
                    sb.append(oi.getFloatValue(tyd[0],1));
                }
            }
            if (oi.outputRightSample()) {
                if ( txd != null && tyd != null ) {
                    sb.append(oi.getFloatValue(txd[1],1));
                    sb.append(oi.getFloatValue(tyd[1],1));
                }
            }
        }

        // Accepted rx, ry use the same open range, 0.01 to 10000, as RecordingInfo.updatePPD;
        // outside it, or when neither resolution nor velocity is output, the option defaults are
        // taken. Only outputResolution prints them.
        if (oi.outputResolution() || oi.outputSampleVelocity() ) { // need Rx,Ry
            if (rx > 0.01 && rx < 10000 && ry > 0.01 && ry < 10000) {
                resX = rx;
                resY = ry;
            } else {
                resX = (float)oi.getDefaultResolutionX();
                resY = (float)oi.getDefaultResolutionY();
            }
        } else {
            resX = (float)oi.getDefaultResolutionX();
            resY = (float)oi.getDefaultResolutionY();
        }
        if (oi.outputResolution()) {
            sb.append(oi.getFloatValue(resX,2));
            sb.append(oi.getFloatValue(resY,2));
        }

       
        if (oi.outputSampleFlags() && getEDF().getRevision() > 0) {
            if ((getFlags() & SAMPLE_STATUS) != 0) {
                if ( oi.usetabs() ) {
                    sb.append("\t");
                } else {
                    sb.append(" ");
                }
                if ((getErrors() & INTERP_SAMPLE_WARNING) != 0) {
                    sb.append("I");
                } else {
                    sb.append(".");
                }
                // C/R columns for each eye are written only when there is a starting recording and
                // its mode is not 0 (RecordingInfo.GAZE).
                if ( oi.outputLeftSample() && getEDF().getStartRecordingInfo() != null && getEDF().getStartRecordingInfo().getRecordingMode() != RecordingInfo.GAZE) {
                    // C when the eye's lost bit is set and R when its recovered bit is set, a dot
                    // otherwise; the right eye below uses its own bits.
                    sb.append(((getErrors() & CR_LOST_LEFT_WARNING) != 0) ? "C" :  ".");
                    sb.append(((getErrors() & CR_RECOV_LEFT_WARNING) != 0) ? "R" :  ".");
                }
                if ( oi.outputRightSample() && getEDF().getStartRecordingInfo() != null && getEDF().getStartRecordingInfo().getRecordingMode() != RecordingInfo.GAZE) {
                    sb.append(((getErrors() & CR_LOST_RIGHT_WARNING) != 0) ? "C" :  ".");
                    sb.append(((getErrors() & CR_RECOV_RIGHT_WARNING) != 0) ? "R" :  ".");
                }
            }
        }
        sb.append("\n");

        return sb.toString();
    }



    /**
     * Sets rx and ry for the option's output sample type. For HREF it averages x and y over the
     * shown eyes whose values are not NaN and returns with rx, ry unchanged when none remain.
     * Otherwise it converts the averages with the formula below. For GAZE it loads the defaults
     * only when SAMPLE_GAZERES is clear, keeping the decoded values otherwise; for PUPIL it always
     * loads the defaults, and other types change nothing.
     */
    public void updatePPD( final OptionInterface oi ) {

        boolean left = (getFlags() & SAMPLE_LEFT) != 0;
        boolean right = (getFlags() & SAMPLE_RIGHT) != 0;

        if (oi.outputSampleType() == EDF.PARSEDBY_HREF) {

            float X = 0;
            float Y = 0;
            float numX = 0;
            float numY = 0;
            
            // X and Y come from getSampleData, so they follow getPerferredSampleType rather than
            // the output type tested above.
            if (oi.outputLeftSample() && left){
                getSampleData( xBuf, yBuf, angleBuf, 0); 
                if ( !Double.isNaN(xBuf[0]) ) { X += xBuf[0];  numX++; }
                if ( !Double.isNaN(yBuf[0]) ) { Y += yBuf[0];  numY++; }
            }
            if (oi.outputRightSample() && right) {
                getSampleData( xBuf, yBuf, angleBuf, 1); 
                if ( !Double.isNaN(xBuf[0]) ) { X += xBuf[0];  numX++; }
                if ( !Double.isNaN(yBuf[0]) ) { Y += yBuf[0];  numY++; }
            }

            if ( numX == 0 || numY == 0 ) return;

            X /= numX;
            Y /= numY;
            // 2.25e8 is 15000 squared and 57.2958 is degrees per radian. At X = Y = 0, rx = 2.25e8
            // / 15000 / 57.2958, about 261.8. With X = 5000 and Y = 0, rx = 2.5e8 / 15000 /
            // 57.2958, about 290.9, and ry = 2.5e8 / sqrt(2.5e8) / 57.2958, about 276.0.
            rx = (float)(
                         (2.25e8 + X*X + Y*Y) /
                         Math.sqrt( 2.25e8 + Y*Y )/57.2958);
            ry = (float)(
                         (2.25e8 + X*X + Y*Y) /
                         Math.sqrt( 2.25e8 + X*X ) /57.2958);
        } else if (oi.outputSampleType() == EDF.PARSEDBY_GAZE) {
            if ((getFlags() & SAMPLE_GAZERES) == 0) {
                rx = (float)oi.getDefaultResolutionX();
                ry = (float)oi.getDefaultResolutionY();
            }
        } else if (oi.outputSampleType() == EDF.PARSEDBY_PUPIL) {
            rx = (float)oi.getDefaultResolutionX();
            ry = (float)oi.getDefaultResolutionY();
        }       
        
    }

    public final EDF getEDF() { return edf; }

    /**
     * Returns hdata[0] only when SAMPLE_HEADPOS is set and htype equals 0x00B6, else the fixed
     * value. The other target getters read hdata[1] to hdata[3] under the same test, so hdata then
     * needs four entries.
     */
    public short getTargetX() {
        if ((flags & SAMPLE_HEADPOS) != 0 && htype == 0x00B6) {
            return hdata[0];
        } else {
            return -7936; // 0xe100 as a short
        }
    }

    public short getTargetY() {
        if ((flags & SAMPLE_HEADPOS) != 0 && htype == 0x00B6) {
            return hdata[1];
        } else {
            return -7936; // 0xe100 as a short
        }
    }

    public short getTargetDistance() {
        if ((flags & SAMPLE_HEADPOS) != 0 && htype == 0x00B6) {
            return hdata[2];
        } else {
            return -7936; // 0xe100 as a short
        }
    }

    public short getTargetFlags() {
        if ((flags & SAMPLE_HEADPOS) != 0 && htype == 0x00B6) {
            return hdata[3];
        } else {
            return -7936; // 0xe100 as a short
        }
    }





    /**
     * One-element scratch arrays reused by toString and updatePPD as getSampleData outputs instead
     * of allocating per call; each call overwrites element 0, so a value must be read before the
     * next call.
     */
    private double xBuf[] = new double[1];
    private double yBuf[] = new double[1];
    private double angleBuf[] = new double[1];

}
