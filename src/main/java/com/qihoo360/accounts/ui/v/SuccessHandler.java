/*
 * Callback through which a finished flow hands its resulting AccountInfo to the host.
 */
package com.qihoo360.accounts.ui.v;

import com.qihoo360.accounts.core.login.model.AccountInfo;

public interface SuccessHandler {
	void onResult(AccountInfo result);
}
