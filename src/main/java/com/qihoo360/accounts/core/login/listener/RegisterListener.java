package com.qihoo360.accounts.core.login.listener;

/**
 * The outcome of a register; onFinish means a captcha is needed, onWarning that the captcha was
 * wrong.
 */
public interface RegisterListener extends ResultCallback {
    void onAuthToken(String token);
}
