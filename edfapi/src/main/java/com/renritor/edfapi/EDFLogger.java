package com.renritor.edfapi;

public class EDFLogger
{

    public EDFLogger()
    {
    }

    /**
     * Default logger behind EDF.printLog. It writes each message to standard error.
     */
    public void printLog(String t)
    {
        System.err.println((new StringBuffer()).append("EDFLogger: ").append(t).toString());
    }
}
