package com.mitenia.model;

/**
 * One entry of the plus panel: its picture (a drawable id), its label and its action's index.
 */
public class Range {
    public int start;
    public String label;
    public int end;
}
