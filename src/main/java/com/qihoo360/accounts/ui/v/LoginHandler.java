package com.qihoo360.accounts.ui.v;

import com.qihoo360.accounts.core.login.model.AccountInfo;

/**
 * Callback taking the AccountInfo of a finished login. ViewHost.getLoginCallback returns it.
 */
public interface LoginHandler {
	void onLogin(AccountInfo result);
}
