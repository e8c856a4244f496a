/*
 * Sends the values 0 through 100 to its handler as empty messages. It sleeps 100 ms before each of
 * 0 to 69 and 300 ms before each of 70 to 100, about 16.3 seconds in all.
 */
package com.mitenia.chatnet;

import android.os.Handler;
import android.os.SystemClock;

/**
 * 依次向handler发送0到100的进度消息
 * 
 */
public final class ProgressTicker implements Runnable {

	private Handler handler = null;
	private boolean stopped = false;
	private boolean failed = false;

	public ProgressTicker(Handler _mHandler) {
		handler = _mHandler;
	}

	public final void run() {
		if (stopped)
			return;
		try {
			int i = 0;
			while (true) {
				if ((stopped) || (failed)) {
					break;
				}

				while (i < 101) {
					// The condition means 0 <= i < 70.
					if (((0 < i) || (0 == i)) && (70 > i)) {
						SystemClock.sleep(100L);
					} else {
						SystemClock.sleep(300L);
					}
					if (!stopped){
						handler.sendEmptyMessage(i);
						i++;
					}
				}
				return;
			}
		} catch (Exception e) {
			// An exception while sleeping or sending ends the run and marks the ticker failed.
			failed = true;
		}
	}
}
