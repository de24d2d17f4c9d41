package com.renritor.edfapi;

/**
 * One event read from an EDF recording. toString renders it as one ASC text line, or as several
 * lines for button events.
 */
public class Event implements EDFElement {

    /**
     * Bit masks tested against the read field. Each is a distinct power of two, so several can be
     * set at once.
     */
    public static final int	READ_ENDTIME	= 64;
    public static final int	READ_GRES		= 512;
    public static final int	READ_SIZE		= 128;
    public static final int	READ_VEL		= 256;
    public static final int	READ_STATUS		= 8192;
    public static final int	READ_BEG		= 1;
    public static final int	READ_END		= 2;
    public static final int	READ_AVG		= 4;
    public static final int	READ_PUPILXY	= 1024;
    public static final int	READ_HREFXY		= 2048;
    public static final int	READ_GAZEXY		= 4096;
    public static final int	READ_BEGPOS		= 8;
    public static final int	READ_ENDPOS		= 16;
    public static final int	READ_AVGPOS		= 32;

    private int				time;
    private short			type;
    private short			read;
    private short			eye;
    private int				startTime;
    private int				endTime;
    private float			hStartX;
    private float			hStartY;
    private float			gStartX;
    private float			gStartY;
    private float			startPupilSize;
    private float			hEndX;
    private float			hEndY;
    private float			gEndX;
    private float			gEndY;
    private float			endPupilSize;
    private float			hAveX;
    private float			hAveY;
    private float			gAveX;
    private float			gAveY;
    private float			avePupilSize;
    private float			aveVelocity;
    private float			peakVelocity;
    private float			startVelocity;
    private float			endVelocity;
    private float			startUPDX;
    private float			endUPDX;
    private float			startUPDY;
    private float			endUPDY;
    private short			status;
    private short			flags;
    private short			input;
    private short			buttons;
    private short			parsedby;
    private String			message;
    private EDF				edf			= null;
    
    /**
     * Constructor for Event.
     */
    Event (EDF e) {
	edf = e;
    }

    /* Fills in the fields of the given event. */
    private static void getFilledObject(Event e,
	    int		time, 
	    short 	type, 
	    short 	read, 
	    short 	eye,
	    int			startTime, 
	    int			endTime, 
	    float 	hStartX,
	    float 	hStartY, 
	    float 	gStartX, 
	    float 	gStartY, 
	    float 	startPupilSize,
	    float 	hEndX, 
	    float 	hEndY, 
	    float 	gEndX, 
	    float 	gEndY, 
	    float 	endPupilSize, 
	    float 	hAveX,
	    float 	hAveY, 
	    float 	gAveX, 
	    float 	gAveY, 
	    float 	avePupilSize, 
	    float 	aveVelocity, 
	    float 	peakVelocity,
	    float 	startVelocity, 
	    float 	endVelocity,
	    float 	startUPDX, 
	    float 	endUPDX, 
	    float 	startUPDY,
	    float 	endUPDY, 
	    short 	status, 
	    short 	flags, 
	    short 	input,
	    short 	buttons, 
	    short 	parsedby, 
	    String 	message) {

	e.time = time;
	e.type = type;
	e.read = read;
	e.eye = eye;
	e.startTime = startTime;
	e.endTime = endTime;
	// Every float field goes through EDF.makeNaNMissingValue. The int, short and String fields are
	// stored as given.
	e.hStartX = EDF.makeNaNMissingValue(hStartX);
	e.hStartY = EDF.makeNaNMissingValue(hStartY);
	e.gStartX = EDF.makeNaNMissingValue(gStartX);
	e.gStartY = EDF.makeNaNMissingValue(gStartY);
	e.startPupilSize = EDF.makeNaNMissingValue(startPupilSize);
	e.hEndX = EDF.makeNaNMissingValue(hEndX);
	e.hEndY = EDF.makeNaNMissingValue(hEndY);
	e.gEndX = EDF.makeNaNMissingValue(gEndX);
	e.gEndY = EDF.makeNaNMissingValue(gEndY);
	e.endPupilSize = EDF.makeNaNMissingValue(endPupilSize);
	e.hAveX = EDF.makeNaNMissingValue(hAveX);
	e.hAveY = EDF.makeNaNMissingValue(hAveY);
	e.gAveX = EDF.makeNaNMissingValue(gAveX);
	e.gAveY = EDF.makeNaNMissingValue(gAveY);
	e.avePupilSize = EDF.makeNaNMissingValue(avePupilSize);
	e.aveVelocity = EDF.makeNaNMissingValue(aveVelocity);
	e.peakVelocity = EDF.makeNaNMissingValue(peakVelocity);
	e.startVelocity = EDF.makeNaNMissingValue(startVelocity);
	e.endVelocity = EDF.makeNaNMissingValue(endVelocity);
	e.startUPDX = EDF.makeNaNMissingValue(startUPDX);
	e.endUPDX = EDF.makeNaNMissingValue(endUPDX);
	e.startUPDY = EDF.makeNaNMissingValue(startUPDY);
	e.endUPDY = EDF.makeNaNMissingValue(endUPDY);
	e.status = status;
	e.flags = flags;
	e.input = input;
	e.buttons = buttons;
	e.parsedby = parsedby;
	e.message = message;
    }
    
    /**
     * Returns the start time of the event.
     *
     @return The start of the event.
     */
    public final int getStartTime() {
    	return startTime;
    }

    /**
     * Returns the end time of the event.
     *
     @return The end of the event.
     */
    public final int getEndTime() {
    	return endTime;
    }

    /**
     * Returns the average pupil size of this event.
     @return The average size of the pupil.
     */
    public final float getAvePupilSize() {
      	return avePupilSize;
    }

    /**
     * Returns the average velocity of this event.
     @return average velocity
     */
    public final float getAveVelocity() {
      	return aveVelocity;
    }

    /**
     * Scratch space reused by every getButtons call. Results are copied into a new array, so
     * callers never hold this one. Eight rows cover the eight bits of the change mask.
     */
    private int buttonValues[][] = new int[8][2];
    
    /**
     * Returns the buttons that changed in this event.
     @return An array of {button number, state} pairs, with buttons numbered
     from 1 to 8, or null if no button changed.
     */
    public final int[][] getButtons() {
    	
    	int numResults 	= 0;
    	// The high byte of buttons marks which buttons changed and the low byte gives their
    	// states. For example, 0x0504 gives code 5 and states 4, so the result is {{1,0},{3,1}}.
    	// Only the low 8 bits of code are tested, so sign extension of a negative short adds no
    	// buttons.
    	int code 		= buttons >> 8;
    	int i			= 0xFF & buttons;
    	
    	// Returns null, not an empty array. The button case in toString checks for null and then
    	// writes nothing.
    	if (code == 0) return null;

    	for (int n = 1; n < 9; n++) {
    		if ((code&1) != 0) {
	    		buttonValues[numResults][0] = n;
	    		buttonValues[numResults][1] = i&1;
	    		numResults++;
    		}
    		code = code >> 1;
    		i	 = i >> 1;
    	}
    	
    	// Trim the result to the buttons that actually changed.
    	int ret[][] = new int[numResults][2];
    	for (int n = 0; n < numResults; n++) {
    		ret[n][0] = buttonValues[n][0];
    		ret[n][1] = buttonValues[n][1];
    	}
    	
      	return ret;
    }

    /**
     * Returns the end velocity of this event.
     @return end velocity
     */
    public final float getEndVelocity() {
      	return endVelocity;
    }
    
    /**
     * Returns the end pupil size of this event.
     @return The size of the pupil at the end of the event.
     */
    public final float getEndPupilSize() {
    	return endPupilSize;
    }

    /**
     * Returns the eye of this Event, 0 for the left eye and any other value
     * for the right eye.
     @return The eye involved in this Event.
     */
    public final short getEye() {
    	return eye;
    }

    /**
     * Returns the flags of this event.
     *
     @return The bitwise flags associated with this event.
     */
    public final short getFlags() {
    	return flags;
    }

    /**
     @return The mean gaze position in the X direction.
     */
    public final float getGAveX() {
	return gAveX;
    }

    /**
     @return The mean gaze position in the Y direction.
     */
    public final float getGAveY() {
	return gAveY;
    }

    /**
     @return The end gaze position in the X direction.
     */
    public final float getGEndX() {
	return gEndX;
    }

    /**
     @return The end gaze position in the Y direction.
     */
    public final float getGEndY() {
	return gEndY;
    }

    /**
     @return The start gaze position in the X direction.
     */
    public final float getGStartX() {
	return gStartX;
    }

    /**
     @return The start gaze position in the Y direction.
     */
    public final float getGStartY() {
	return gStartY;
    }

    /**
     @return The mean HREF position in the X direction.
     */
    public final float getHAveX() {
	return hAveX;
    }

    /**
     @return The mean HREF position in the Y direction.
     */
    public final float getHAveY() {
	return hAveY;
    }

    /**
     @return The end HREF position in the X direction.
     */
    public final float getHEndX() {
	return hEndX;
    }

    /**
     @return The end HREF position in the Y direction.
     */
    public final float getHEndY() {
	return hEndY;
    }

    /**
     @return The start HREF position in the X direction.
     */
    public final float getHStartX() {
	return hStartX;
    }

    /**
     @return The start HREF position in the Y direction.
     */
    public final float getHStartY() {
	return hStartY;
    }

    /**
     * Returns the status flags of this event.
     @return The status for this event.
     */
    public final short getStatus() {
     	return status;
    }

    /**
     * Returns this event formatted as a line of ASC output, or an empty
     * string when the options exclude it.
     *
     * @return	The event string.
     */
    public String toString() {
    	
    	// The buffer is shared through EDF, so it is cleared before use. The method returns a new
    	// String built from it, not the buffer itself.
    	OptionInterface	options	= edf.getOptions();
	    StringBuffer	sb		= EDF.getBuffer();
	    
		sb.setLength(0);
	
		short type 	= getType();
		// Any nonzero eye value prints as R; only 0 prints as L.
		char	eye	= getEye() != 0 ? 'R' : 'L';
		
		// Each filter returns an empty string before anything is appended.
		if (isStartEvent() && !options.startEventsEnabled()) 	return "";
		if (!options.eventsEnabled())							return "";
		if (getEye() != 0) {
			if (!options.outputRightEvents())					return "";
		} else {
			if (!options.outputLeftEvents())					return "";
		}
		
		// blink, saccade and fixation start and end events
		switch(type) {
			case EDF.ENDSACC:
			case EDF.ENDFIX:
			case EDF.ENDBLINK:
			case EDF.STARTSACC:
			case EDF.STARTFIX:
			case EDF.STARTBLINK:
				if (!options.eyeEventsEnabled()) 				return "";
		}
		
		switch(type) {
		case EDF.STARTBLINK: // blink start
	     	if (options.usetabs()){
	     		sb.append("SBLINK\t").append(eye).append("\t");
	     		sb.append(startTime);
	     		sb.append("\n");
	     	}else{
		     	sb.append("SBLINK ").append(eye).append("  ");
	     		sb.append(startTime);
	     		sb.append("\n");
	     	}
	     	break;
	     	
		case EDF.ENDBLINK: // blink end
	     	if (options.usetabs()){
	     		sb.append("EBLINK\t").append(eye).append("\t");
		     	sb.append(startTime).append("\t");
		     	sb.append(endTime).append("\t");
		     	// Duration includes both end samples. For example, start 1000, end 1100 and sample
		     	// interval 2 give 102.
		     	sb.append(endTime-startTime+getEDF().getStartRecordingInfo().getSampleInterval()).append("\n");
	     	}else{
	     		sb.append("EBLINK ").append(eye).append("  ");
	     		sb.append(startTime).append(" ");
	     		sb.append(endTime).append(" ");
		     	sb.append(endTime-startTime+getEDF().getStartRecordingInfo().getSampleInterval()).append("\n");
	     	}
	     	break;
	     	
		case EDF.STARTFIX: // fixation start
	     	if (options.usetabs()){
	     		sb.append("SFIX\t").append(eye).append("\t");
	     		sb.append(startTime);
	     		sb.append("\n");
	     	}else{
		     	sb.append("SFIX ").append(eye).append("   ");
	     		sb.append(startTime);
	     		sb.append("\n");
	     	}
	     	break;
	     	
		case EDF.ENDFIX: // fixation end
	     	if (options.usetabs()){
	     		sb.append("EFIX\t").append(eye).append("\t");
		     	sb.append(startTime).append("\t");
		     	sb.append(endTime).append("\t");
		     	sb.append(endTime-startTime+getEDF().getStartRecordingInfo().getSampleInterval()).append("\t");
	     	}else{
		     	sb.append("EFIX ").append(eye).append("   ");
		     	sb.append(startTime).append("\t");
		     	sb.append(endTime).append("\t");
		     	sb.append(endTime-startTime+getEDF().getStartRecordingInfo().getSampleInterval()).append("\t");
	     	}
	     	
			// For event type 128, the mean HREF values and pupil size come first and end with the
			// marker "a". Gaze values follow them.
			switch (options.outputEventType()) {
				case EDF.PARSEDBY_HREF:
					sb.append(options.getFloatValue(getHAveX(), 1));
					sb.append(options.getFloatValue(getHAveY(), 1));
					sb.append(options.getFloatValue(getAvePupilSize(),0));
					sb.append("a");
					break;
				default:
			}
			
			// drop the first character of the formatted value
			sb.append(options.getFloatValue(getGAveX(), 1).substring(1));
			sb.append(options.getFloatValue(getGAveY(), 1));
			sb.append(options.getFloatValue(getAvePupilSize(),0));
			
			if (options.outputResolution()) {
				switch(options.outputEventType()) {
					case EDF.PARSEDBY_HREF:
						if ((read&READ_GRES)!=0) {
							sb.append(options.getFloatValue((getStartUPDX()+getEndUPDX())/2.0,2));
							sb.append(options.getFloatValue((getStartUPDY()+getEndUPDY())/2.0,2));
						}else {
							double deg0 = 0.0;
							double deg1 = 0.0;
							float x = getGAveX();
							float y = getGAveY();
							// Resolution is derived from the mean gaze position. At x = y = 0,
							// both values are 15000, which divided by 57.2958 gives about 261.8.
							deg0 = (float)(((15000.0*15000.0)+(x*x)+(y*y))/(Math.sqrt((15000.0*15000.0)+(y*y))));
							deg1 = (float)(((15000.0*15000.0)+(x*x)+(y*y))/(Math.sqrt((15000.0*15000.0)+(x*x))));
							deg0 /= 57.2958;
							deg1 /= 57.2958;
							sb.append(options.getFloatValue(deg0,2));
							sb.append(options.getFloatValue(deg1,2));
						}
						break;
					default:
						// If no recorded resolution is present, two missing-value strings fill the
						// columns so later columns stay aligned.
						if ((read&READ_GRES)!=0) {
							sb.append(options.getFloatValue((getStartUPDX()+getEndUPDX())/2.0,2));
							sb.append(options.getFloatValue((getStartUPDY()+getEndUPDY())/2.0,2));
						}else 
							if (options.usetabs()){
									sb.append("\t").append(options.getMissingString());
									sb.append("\t").append(options.getMissingString());
							}else{
									sb.append(" ").append(options.getMissingString());
									sb.append(" ").append(options.getMissingString());
								}
						break;
				}
			}
	     	sb.append("\n");
	     	
	     	break;
	     	
		case EDF.BREAKPARSE: // break in the data stream
			sb.append("** BREAK IN DATA STREAM **\n");
			break;
			
	     	
		case EDF.BUTTONEVENT: // button input
			int btn[][] = getButtons();
			if (btn==null) break;
			for (int i=0;i<btn.length;i++) {
		     	sb.append("BUTTON\t").append(startTime);
				if (options.usetabs()){
					sb.append("\t").append(btn[i][0]).append("\t").append(btn[i][1]).append("\n");
			     }else{
					sb.append("  ").append(btn[i][0]).append("\t").append(btn[i][1]).append("\n");
			     }
			}
			
	     	break;
	     	    	
		case EDF.ENDSACC: // saccade end
	     	if (options.usetabs()){
	     		sb.append("ESACC\t").append(eye).append("\t");
	     		
	     		sb.append(startTime).append("\t");
		     	sb.append(endTime).append("\t");
		     	sb.append(endTime-startTime+getEDF().getStartRecordingInfo().getSampleInterval()).append("\t");

	     	}else{
	     		sb.append("ESACC ").append(eye).append("  ");
	     		sb.append(startTime).append("\t");
		     	sb.append(endTime).append("\t");
		     	sb.append(endTime-startTime+getEDF().getStartRecordingInfo().getSampleInterval()).append("\t");
	     	}
	     	
	     	
			// Gaze columns for type 64, HREF columns for type 128, and gaze columns with the first
			// character dropped otherwise.
			switch (options.outputEventType()) {
			case EDF.PARSEDBY_PUPIL:
				sb.append(options.getFloatValue(getGStartX(), 1));
				sb.append(options.getFloatValue(getGStartY(), 1));
				sb.append(options.getFloatValue(getGEndX(),   1));
				sb.append(options.getFloatValue(getGEndY(),   1));
				if ((read&READ_GRES)!=0) {
					// amplitude in degrees, using the average resolution
					sb.append(options.getFloatValue(EDF.hypot((getGStartX()-getGEndX())/((getStartUPDX()+getEndUPDX())/ 2.0 ), (getGStartY()-getGEndY())/((getStartUPDY()+getEndUPDY()) / 2.0)),2));
					if ((read&READ_VEL)!=0) {
						sb.append(options.getFloatValue(getPeakVelocity(),0));
					}else {
						// Keeps the peak-velocity column present when no velocity was read.
						sb.append(options.getFloatValue(Double.NaN,0));
					}
				}else {
					if ((read&READ_VEL)!=0) {
						sb.append(options.getFloatValue(getPeakAcceleration()/1000.0,2));
						sb.append(options.getFloatValue(getPeakVelocity(),1));
					}else 
						if (options.usetabs())
							sb.append("\t").append(options.getMissingString()).append("\t").append(options.getMissingString());
						else
							sb.append(" ").append(options.getMissingString()).append(" ").append(options.getMissingString());
				}
				break;
			case EDF.PARSEDBY_HREF:
				sb.append(options.getFloatValue(getHStartX(), 0));
				sb.append(options.getFloatValue(getHStartY(), 0));
				sb.append(options.getFloatValue(getHEndX(),   0));
				sb.append(options.getFloatValue(getHEndY(),   0));
				// Angle between the two HREF points, each taken as the vector (X, Y, 15000). It is
				// the arc cosine of their normalised dot product, converted to degrees. Identical
				// points give 0.
				final double R=225000000.0; // 15000 squared
				float X2=getHStartX(),Y2=getHStartY(),X3=getHEndX(),Y3=getHEndY();
				double degrees = 57.296*Math.acos((float)((R+(X2*X3)+(Y2*Y3))/ Math.sqrt((R+(X2*X2)+(Y2*Y2)) * (R+(X3*X3)+(Y3*Y3)))));
				sb.append(options.getFloatValue(degrees,2));
				if ((read&READ_VEL)!=0) {
					sb.append(options.getFloatValue(getPeakVelocity(),0));
				}else {
					sb.append(options.getFloatValue(Double.NaN,0));
				}
				
				break;
			default:
				sb.append(options.getFloatValue(getGStartX(), 1).substring(1));
				sb.append(options.getFloatValue(getGStartY(), 1));
				sb.append(options.getFloatValue(getGEndX(),   1));
				sb.append(options.getFloatValue(getGEndY(),   1));
				if ((read&READ_GRES)!=0) {
					// amplitude in degrees, using the average resolution
					sb.append(options.getFloatValue(EDF.hypot((getGStartX()-getGEndX())/((getStartUPDX()+getEndUPDX())/ 2.0 ), (getGStartY()-getGEndY())/((getStartUPDY()+getEndUPDY()) / 2.0)),2));
					if ((read&READ_VEL)!=0) {
						sb.append(options.getFloatValue(getPeakVelocity(),0));
					}else {
						sb.append(options.getFloatValue(Double.NaN,0));
					}
				}else {
					if ((read&READ_VEL)!=0) {
						// Estimated amplitude is mean velocity times duration divided by 1000. For
						// example, 100 over a 50 ms duration gives 5.00.
						sb.append(options.getFloatValue(getAveVelocity() * ((float)(getEndTime() - getStartTime() + getEDF().getStartRecordingInfo().getSampleInterval())/1000.0),2));
						sb.append(options.getFloatValue(getPeakVelocity(),1));
					}else 
						if (options.usetabs())
							sb.append("\t").append(options.getMissingString()).append("\t").append(options.getMissingString());
						else
							sb.append(" ").append(options.getMissingString()).append(" ").append(options.getMissingString());
				}
				break;
			}
			
			if (options.outputResolution()) {
				switch (options.outputEventType()) {
					case EDF.PARSEDBY_HREF:
						// resolution at the midpoint of the start and end positions
						float x = (float)((getHStartX()+getHEndX())/2.0);
						float y = (float)((getHStartY()+getHEndY())/2.0);
						double deg0 = (float)(((15000.0*15000.0)+(x*x)+(y*y))/(Math.sqrt((15000.0*15000.0)+(y*y))));
						double deg1 = (float)(((15000.0*15000.0)+(x*x)+(y*y))/(Math.sqrt((15000.0*15000.0)+(x*x))));
						deg0 /= 57.2958;
						deg1 /= 57.2958;

						sb.append(options.getFloatValue(deg0,2));
						sb.append(options.getFloatValue(deg1,2));
						
						break;
					default:
						// forceResolution replaces recorded resolution with the configured
						// defaults even when it is present.
						if (((read&READ_GRES)!=0) && !options.forceResolution()) {
							sb.append(options.getFloatValue((getStartUPDX()+getEndUPDX())/2.0,2));
							sb.append(options.getFloatValue((getStartUPDY()+getEndUPDY())/2.0,2));
						}else {
							sb.append(options.getFloatValue(options.getDefaultResolutionX(),2));
							sb.append(options.getFloatValue(options.getDefaultResolutionY(),2));
						}
						break;
				}				
			}
	     	sb.append("\n");
	     	
	     	break;
			
		case EDF.MESSAGEEVENT: // message
			if (!options.msgEventsEnabled()) break;
			
			// A null message prints as empty text. Longer text is cut to 140 characters.
			StringBuffer b = new StringBuffer(getMessage()==null?"":getMessage());
			if (b.length() > 140) b.setLength(140);
	     	
	      	sb.append("MSG\t").append(startTime);
			if (options.usetabs()){
				sb.append("\t").append(b).append("\n");
		     }else{
		     	sb.append(" ").append(b).append("\n");
		     }
	     	break;
	     	
		case EDF.STARTSACC: // saccade start
	     	if (options.usetabs()){
	     		sb.append("SSACC\t").append(eye).append("\t");
	    		sb.append(startTime);
	     		sb.append("\n");
	     	}else{
		     	sb.append("SSACC ").append(eye).append("  ");
	     		sb.append(startTime);
	     		sb.append("\n");
	     	}
	     	break;
		}

	     	// Types with no case above return an empty string, as does the button case when no
	     	// button changed.
	     	return sb.toString();
    }

    /**
     * @return The type of this event.
     */
    public final short getType() {
        return type;
    }

    /**
     * Returns the average velocity multiplied by the event duration.
     */
    public final float getPeakAcceleration() {
    	// Unlike the amplitude estimate in toString, this product is not divided by 1000.
    	return getAveVelocity() * (getEndTime() - getStartTime() + getEDF().getStartRecordingInfo().getSampleInterval());
    }
    
    /**
     * @return The peak velocity of this event.
     */
    public final float getPeakVelocity(){
		return peakVelocity;
    }

    /**
     * @return The start velocity of this event.
     */
    public final float getStartVelocity(){
		return startVelocity;
    }

    public final float getEndUPDX() {
        return endUPDX;
    }

    public final float getEndUPDY() {
        return endUPDY;
    }

    /**
     * @return The READ_* flags telling which fields hold data.
     */
    public final short getRead() {
        return read;
    }

    public final float getStartUPDX() {
        return startUPDX;
    }

    public final float getStartUPDY() {
        return startUPDY;
    }

    
    /**
     * Returns true if the type of this event is one of the start event types.
     * @return	<code>true</code> if the event is a start event
     */
	public final boolean isStartEvent() {
		
		// Start types, used by toString to apply startEventsEnabled.
		switch(getType()){
			case	EDF.STARTPARSE:
			case	EDF.STARTBLINK:
			case	EDF.STARTSACC:
			case	EDF.STARTFIX:
			case	EDF.STARTSAMPLES:
			case	EDF.STARTEVENTS:
				return true;

			default:
					return false;
		}
	}

	/**
	 * @return	The input field
	 */
	public final short getInput() {
		return input;
	}

	public final short getParsedby() {
		return parsedby;
	}

    /**
     * Returns the message text of this event.
     @return A String object containing the message, or null if there is none.
     */
    public final String getMessage() {
    	return message;
    }
    /**
     * Returns the EDF object associated with this object.
     * 
     * @return		the EDF object associated this Event.
     */
	public final EDF getEDF() {
		return edf;
	}
}
