/*
 * Contract a screen container offers its account views: the account API client, storage,
 * callbacks, page navigation by integer id, and lookups of sibling views such as the login view.
 */
package com.qihoo360.accounts.ui.v;

import android.os.Looper;
import android.view.View;

import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.storage.AccountStorage;

public interface ViewHost {
	AccountStorage getAccountSettings();

	AccountApi getAccountClient();

	LoginHandler getLoginCallback();

	SuccessHandler getResultHandler();

	void navigate(int pageId);

	Looper getLooper();

	View getBackView();
	View getTitleView();

	boolean isFullScreen();

	boolean isLandscape();

	boolean isRegisterMode();

	String getPhoneNumber();
	View getLoginView();

	View getRegisterView();

	View getSmsView();

	View getFooterView();
}
