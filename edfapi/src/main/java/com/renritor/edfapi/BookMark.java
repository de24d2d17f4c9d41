/*
 * Holds an integer bookmark identifier that is set once in the constructor and never changed.
 */
package com.renritor.edfapi;

public class BookMark
{

    public BookMark(int intval)
    {
        bookmarkID = intval;
    }

    private int bookmarkID;
}
