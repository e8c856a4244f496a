package com.mitenia.model;

/**
 * A process-wide store of the background service (GlobalState); it holds nothing of its own.
 */
public class SerializableMarker {
}
