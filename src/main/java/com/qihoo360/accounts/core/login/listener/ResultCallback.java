/*
 * Receives the outcome of an account operation: the AccountInfo on success, coded errors or
 * warnings, and a final onFinish call.
 */
package com.qihoo360.accounts.core.login.listener;

import com.qihoo360.accounts.core.login.model.AccountInfo;

public interface ResultCallback {

    public void onSuccess(AccountInfo info);

    public void onError(int statusCode, int errorCode, String errorMessage);

    public void onWarning(int statusCode, int businessErrorCode, String userInfo);

    public void onFinish();

}
