/*
 * Supplies the output settings that Event.toString reads through EDF.getOptions, to decide whether
 * an event line is written and how its fields are formatted.
 */
package com.renritor.edfapi;

public interface OptionInterface {
	
	public boolean		eventsEnabled();
	public boolean		msgEventsEnabled();
	public boolean		eyeEventsEnabled();
	public boolean		samplesEnabled();
	
	public boolean		usetabs();
	
	/**
	 * Event.toString compares this with EDF.PARSEDBY_HREF and EDF.PARSEDBY_PUPIL to choose which
	 * positions a fixation or saccade line reports.
	 */
	public int			outputEventType();
		
	public boolean		outputResolution();
	public double		getDefaultResolutionX();
	public double		getDefaultResolutionY();
	public boolean		forceResolution();
	public boolean		outputLeftEvents();
	public boolean		outputRightEvents();

	public int			outputSampleType();
	public boolean		outputLeftSample();
	public boolean		outputSampleVelocity();
	public boolean		outputRightSample();
	public int			getPerferredSampleType();
	public boolean		outputSampleFlags();

	/**
	 * Event.toString appends the result as is, but drops its first character for some gaze fields.
	 */
	public String		getFloatValue(double value, int digits);
	public boolean 		startEventsEnabled();
	public String 		getMissingString();
	
	
	

}
