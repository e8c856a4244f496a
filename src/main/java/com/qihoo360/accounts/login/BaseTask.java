/*
 * Base for login tasks, holding the context, the session, and the account and password that
 * subclasses fill in. Its Handler is created when the task is constructed, so it is bound to the
 * looper of the thread that builds the task.
 */
package com.qihoo360.accounts.login;

import android.content.Context;
import android.os.Handler;

import com.qihoo360.accounts.core.login.request.AccountApi;

abstract class BaseTask {

	protected String password;

	/** Context */
	protected Context context;
	
	/** Session */
	protected AccountApi session;
	
	/** Handler */
	protected Handler handler = new Handler();
	
	/** 用户名 */
	protected String account;
	
	/**
	 * 构造Task对象
	 * 
	 * @param context Context
	 * @param session Session
	 */
	public BaseTask(Context context, AccountApi session) {
		this.context = context;
		this.session = session;
	}
	
	public static final class ParamNotSetException extends RuntimeException {

		public ParamNotSetException() {
			super();
		}
		
		public ParamNotSetException(String message) {
			super(message);
		}

		/**
		 * Always returns the same fixed text, ignoring any message given to the constructor.
		 */
		@Override
		public final String getMessage() {
			return "Parameter 'PhoneNumber' or 'Password' not set before call register";
		}
		
	}
	
}
