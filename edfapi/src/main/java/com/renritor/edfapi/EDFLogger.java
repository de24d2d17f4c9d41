/*
 * Default logger that prints each message to standard error with an "EDFLogger: " prefix.
 */
package com.renritor.edfapi;

public class EDFLogger
{

    public void printLog(String message)
    {
        System.err.println("EDFLogger: " + message);
    }
}
