// Stand-in for the chat SDK's push connection (an MQTT client of the chat vendor's push servers,
// which are not to be had here). It connects to nothing, so the
// background service sees no connection and the chat screen's long-poll stays the only channel.
package com.mitenia.chatnet;

import android.content.Context;

public final class PollingManager {
    private static final PollingManager instance = new PollingManager();

    public static PollingManager getInstance() {
        return instance;
    }

    public void connect(Context context) {
    }

    public void initialize() {
    }

    public void refresh() {
    }

    public void reconnect() {
    }

    public static void resetConnection() {
    }

    public void stop() {
    }
}
