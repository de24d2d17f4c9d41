package com.renritor.edfapi;

/**
 * EDF elements represent the data objects that are read from an EDF file,
 * such as RecordingInfo objects, Sample objects and Event objects.
 *
 */
public interface EDFElement {

	/**
	 * Converts the object into a string value that can be written to a file.
	 * @return A string representation of the object
	 */
	String toString();

}
