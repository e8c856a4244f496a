package com.qihoo360.accounts.core.login.listener;

import com.qihoo360.accounts.core.login.model.AccountInfo;

/**
 * The outcome of a register by an SMS sent from the phone.
 */
public interface AccountRequestListener {
    void onRequestSuccess(AccountInfo info);

    void onRequestError(int statusCode, int errorCode, String errorMessage, String mobile);
}
