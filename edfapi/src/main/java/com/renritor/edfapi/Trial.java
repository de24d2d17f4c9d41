package com.renritor.edfapi;

/**
 * An Holder for information collected about a trial.
 * Includes a RecordingInfo object.
 **/

public class Trial {


    private RecordingInfo rec;
    private int starttime, endtime,
        startIndex, endIndex, currentIndex;


    private EDF edf = null;

    public  Trial (EDF edf) {
        this.edf = edf;
    }

    private static void getFilledObject(Trial trial, int starttime, int endtime,
                                        RecordingInfo rec, int startIndex, int endIndex) {
        trial.rec = rec;
        trial.endtime = endtime;
        trial.starttime = starttime;
        trial.startIndex = startIndex;
        trial.endIndex = endIndex;
        // A value of -1 marks a trial that has not been read yet.
        trial.currentIndex= -1;
    }

    /**
     * Get the duration of this trial in milliseconds.
     * @return the number of milliseconds in this trial.
     **/
    public int getDuration() {
        // For example, a trial from 1000 to 4500 lasts 3500.
        return endtime - starttime;
    }
    /**
     * Get the end time of this trial in milliseconds.
     * @return the end time of this trial in milliseconds.
     **/
    public int getEndtime() {
        return endtime;
    }
    /**
     * Get the RecordingInfo for this Trial.  
     * @see RecordingInfo
     * @return the RecordingInfo  for this trial.
     **/
    public RecordingInfo getRecordingInfo() {
        return rec;
    }
    /**
     * Get the start time of this trial in milliseconds. 
     * @return the start time of this trial in milliseconds.
     **/
    public int getStarttime() {
        return starttime;
    }
    /**
     * Get the number of sample and event data items in trial. 
     * @return the number of samples and events in this trial.
     **/
    public int getTrialDataCount() {
        // The range is half-open: indices 100 to 150 give 50 items.
        return endIndex - startIndex;
    }
    /**
     * Get the next data (a.k.a. samples and/or events) for this trial.  
     * (Same functionality as EDF.getNextData()).
     * @return the next data (a.k.a. samples and/or events)in this trial.
     **/
    public int getNextData() {
        // A currentIndex of -1 means not started, and the first call seeks the shared EDF to
        // startIndex. Later calls continue from the EDF cursor, so reading the same EDF elsewhere
        // moves this trial's position.
        if (currentIndex == -1) {
            currentIndex = startIndex;
            edf.gotoIndex(currentIndex);
        }
        currentIndex = edf.peakItemIndex();
        // endIndex is exclusive: NO_PENDING_ITEMS once the next item index reaches it.
        if (currentIndex >= endIndex) return EDF.NO_PENDING_ITEMS;
        return edf.getNextData();
    }
    /**
     * Get the current data (a.k.a. samples and/or events) for this trial.  
     * (Same functionality as EDF.getFloatData() ).
     * @return the current data (a.k.a. samples and/or events)in this trial.
     **/
    public EDFElement getFloatData() {
        // Before any read, one item is fetched first so that there is a current element to return.
        if ( currentIndex == -1 ) {
            getNextData();
        } else if ( currentIndex > endIndex ) return null; 
        return edf.getFloatData();
    }

}
