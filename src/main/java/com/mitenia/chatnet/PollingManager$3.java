/*
 * Holds only the PollingManager passed to its constructor.
 */
package com.mitenia.chatnet;

final class PollingManager$3 {
	final PollingManager outer;

	PollingManager$3(PollingManager pollingManager) {
		outer = pollingManager;
	}
}
