/*
 * Holds a logged-in account's identity, Q and T tokens and profile fields as public mutable
 * fields, and converts them into a QihooAccount. toQihooAccount puts the profile strings into a
 * Bundle under fixed keys and passes uid, qid and both tokens to the QihooAccount constructor.
 */
package com.qihoo360.accounts.core.login.model;

import android.os.Bundle;

import com.qihoo360.accounts.QihooAccount;

import org.json.JSONObject;

/**
 * 通行证账户
 */
public final class AccountInfo {
    public String uid;
    public String username;
    public String loginEmail;
    public String secMobile;
    public String secEmail;
    public String qid;
    public String qToken;
    public String tToken;
    public String nickname;
    public String avatarUrl;
    public boolean avatarFlag;

    public JSONObject extraJson;

    public String jsonKey;

    public QihooAccount toQihooAccount() {
        final Bundle userData = new Bundle();
        userData.putString("key_username", username);
        userData.putString("key_loginemail", loginEmail);
        userData.putString("key_secmobile", secMobile);
        userData.putString("key_nickname", nickname);
        userData.putString("key_avatorurl", avatarUrl);
        // avatarFlag becomes the string "1" when true and "0" when false.
        userData.putString("key_avatorflag", avatarFlag ? "1" : "0");
        final QihooAccount retVal = new QihooAccount(uid, qid, qToken, tToken, userData);
        // extraJson is handed over as the same JSONObject instance, so later changes to it show in
        // both objects.
        retVal.extraJson = extraJson;
        return retVal;
    }

    @Override
    public String toString() {
        return "token info={qid=" + qid + ", q=" + qToken + ", t=" + tToken + "}";
    }

}
