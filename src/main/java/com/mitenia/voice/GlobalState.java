/*
 * Holds shared static state: an enabled switch and three store objects that are created when the
 * class is first initialized. Any class can read or replace them through the public fields.
 */
package com.mitenia.voice;

import com.mitenia.model.ConnectionHolder;
import com.mitenia.model.SerializableMarker;
import com.mitenia.model.SerializableStub;

public final class GlobalState {
    public static Boolean enabled = true;
    public static ConnectionHolder messageStore = new ConnectionHolder();
    public static SerializableStub historyStore = new SerializableStub();
    public static SerializableMarker fileStore = new SerializableMarker();
}
