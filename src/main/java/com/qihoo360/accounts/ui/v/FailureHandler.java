package com.qihoo360.accounts.ui.v;

import com.qihoo360.accounts.core.login.model.AccountInfo;

/**
 * Callback taking an AccountInfo on failure. ViewHost.getLoginCallback returns it.
 */
public interface FailureHandler {
	void onFailure(AccountInfo result);
}
