/*
 * Sends a chat request as an HTTP POST: the lazily created single instance builds a handler on the
 * main thread, derives the target URL from the session's service handle, and queues the post with
 * a progress ticker tied to that handler.
 */
package com.mitenia.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mitenia.chatnet.HttpTaskRunner;
import com.mitenia.chatnet.ProgressTicker;
import com.mitenia.voice.BusyFlag;
import com.mitenia.voice.SessionInfo;

import java.util.List;

import org.apache.http.NameValuePair;

public final class ChatHttpSender {
	private static ChatHttpSender instance = null;
	public int  version = 2;

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static ChatHttpSender getInstance() {
		if (instance == null) {
			instance = new ChatHttpSender();
		}
		return instance;
	}


	public final void postChatRequest(Context context,List<NameValuePair> params)
	{
		 // The handler uses the context's main looper, so messages from the queued task are
		 // handled on the UI thread; only what code 10 is acted on.
		 Handler chathandler = new Handler(context.getMainLooper()) {
		        @Override
		        public final void  handleMessage(Message msg){
		        	super.handleMessage(msg);
		        	switch (msg.what) {
					case 10:
						String obj = "msg.obj.toString():" + msg.obj.toString();
						BusyFlag.waitWhileBusy();
						break;
					default:
						break;
					}
		        }
		 };

		 String urls = "XNUtils.mTchatgourl:"+SessionInfo.serviceHandle;
		 BusyFlag.waitWhileBusy();
		 // Nothing is sent while no service handle is set; otherwise each "flashgo" in the handle
		 // becomes "httpgo" to form the post URL.
		 if(SessionInfo.serviceHandle!=null)
		 {
			 String url = SessionInfo.serviceHandle.replace("flashgo", "httpgo");
			 String urls1 = "url："+ url;
			 BusyFlag.waitWhileBusy();
			 HttpTaskRunner.getInstance().enqueuePost( new ProgressTicker(chathandler), url, chathandler,params);
		 }
	}	
}
