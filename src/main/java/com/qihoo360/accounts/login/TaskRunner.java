/*
 * Fetches a captcha image and reports it to a TaskCallback on the given looper. start sends a
 * CaptchaRequest through a CookieRequest that asks for the "sc" cookie. On success the image bytes
 * and the "sc" response header go into an AuthResult posted as MSG_RESULT, which calls onResult. A
 * failure posts MSG_START, which calls onStart; the category 10000 and the error code in the
 * message are dropped there.
 */
package com.qihoo360.accounts.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo360.accounts.request.CookieRequest;
import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.core.login.request.CaptchaRequest;
import com.qihoo360.accounts.core.login.listener.TaskCallback;
import com.qihoo360.accounts.core.login.model.AuthResult;

import java.util.ArrayList;

public final class TaskRunner {
	
	private final Context context;
	
	private final AccountApi session;

	private final MessageHandler handler;
	
	private final TaskCallback resultCallback;
	
	public TaskRunner(Context context, AccountApi session, Looper looper,
			TaskCallback resultCallback) {
		this.context = context;
		this.session = session;
		this.handler = new MessageHandler(looper);
		this.resultCallback = resultCallback;
	}
	
	/**
	 * Message codes for MessageHandler: MSG_RESULT carries an AuthResult and MSG_START is posted
	 * only when the request fails.
	 */
	private static final class Msg {
		
		private static final int MSG_RESULT = 0;
		
		private static final int MSG_START = 1;

	}
	
	public final void start() {
		CaptchaRequest pr = new CaptchaRequest(context, session);

		ArrayList<String> cks = new ArrayList<String>();
		cks.add("sc");
		new CookieRequest(pr, cks) {

			@Override
			protected void onSuccess(byte[] r) {
				AuthResult authResult = new AuthResult();
				authResult.imageData = r;
				// The id comes from the "sc" header named in the cookie list above; a reply
				// without it gives a null captchaId.
				authResult.captchaId = (String) getResponseHeaders().get("sc");

				handler.obtainMessage(Msg.MSG_RESULT, authResult).sendToTarget();
			}

			@Override
			public void onError(int errorCode) {
				// arg1 and arg2 hold 10000 and the error code, but handleMessage reads neither, so
				// the callback can't tell which error happened.
				handler.obtainMessage(Msg.MSG_START,
						10000, errorCode).sendToTarget();
			}
			
		}.execute();
	}
	
	private final class MessageHandler extends Handler {
		
		MessageHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg.MSG_RESULT:
				resultCallback.onResult((AuthResult) msg.obj);
				break;
			case Msg.MSG_START:
				resultCallback.onStart();
				break;
			}
			
			super.handleMessage(msg);
		}
		
	}
	
}
