package com.mitenia.model;

/**
 * The background service's connection, null while disconnected.
 */
public class ConnectionHolder {
    private Object connection;

    public Object getConnection() {
        return connection;
    }
}
