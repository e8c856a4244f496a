package com.mitenia.model;

/**
 * One emoji of the face panel: its picture and its code.
 */
public class Badge {
    private final int count;
    private final String title;

    public Badge(int count, String title) {
        this.count = count;
        this.title = title;
    }

    /** The picture's drawable id. */
    public int getCount() {
        return count;
    }

    /** The emoji code, such as "[smile]". */
    public String getTitle() {
        return title;
    }
}
