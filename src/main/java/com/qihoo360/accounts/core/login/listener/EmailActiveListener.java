package com.qihoo360.accounts.core.login.listener;

/**
 * The outcome of asking for an account's activation e-mail.
 */
public interface EmailActiveListener {
    void onSuccess();

    void onFailure(int statusCode, int errorCode, String errorMessage);
}
