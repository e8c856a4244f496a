package com.qihoo360.accounts.core.login.listener;

import com.qihoo360.accounts.core.login.model.AccountInfo;

import org.json.JSONObject;

/**
 * The outcome of a login with name and password.
 */
public interface LoginListener {
    void onSuccess(AccountInfo info);

    void onFailure(int statusCode, int errorCode, String errorMessage, JSONObject extra);

    /** The server wants an image captcha. */
    void onNeedVerify();

    /** The captcha typed was wrong. */
    void onNeedCaptcha();

    /** The account's e-mail must be activated first. */
    void onNeedEmailActive(String loginEmail, String mailHostUrl);
}
