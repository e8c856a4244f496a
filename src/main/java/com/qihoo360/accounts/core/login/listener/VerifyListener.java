package com.qihoo360.accounts.core.login.listener;

import com.qihoo360.accounts.core.login.model.AccountInfo;

/**
 * The outcome of checking a saved account's cookies.
 */
public interface VerifyListener {
    void onSuccess(AccountInfo info);

    void onFailure(int statusCode, int errorCode, String errorMessage);

    /** The account's e-mail must be activated first. */
    void onNeedVerify(String email);
}
