/*
 * Holds one process-wide volatile busy flag; waitWhileBusy spins until another thread clears it,
 * and the two read methods load it into a local that is then discarded.
 */
package com.mitenia.voice;

public final class BusyFlag {
    public static volatile boolean busy = false;

    public static void waitWhileBusy() {
        while (busy) {
            // spin
        }
    }

    public static void readBusyFlag() {
        boolean current = busy;
    }

    public static void readBusyFlagAgain() {
        boolean current = busy;
    }
}
