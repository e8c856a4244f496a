package com.mitenia.voice;

import java.net.InetAddress;

/**
 * Tells whether a host name resolves, that is whether the network reaches a name server.
 */
public final class HostLookup {

    /** The host's address, or null. */
    public static InetAddress lookup(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (Exception e) {
            return null;
        }
    }
}
