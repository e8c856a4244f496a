/*
 * Process-wide holder of string request parameters: account fields (qid, Q, T) and device fields
 * (version code, version name, channel). populateParams blanks the account fields, refills them
 * from the saved login if there is one, then refreshes the device values. reset blanks only the
 * account fields. Both maps are public and mutable, and every caller of getInstance sees the same
 * ones.
 */
package com.qihoo.mall.config;

import android.content.Context;

import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.util.AppUtils;
import com.qihoo360.accounts.QihooAccount;

import java.util.HashMap;

public class RequestParams {
    /**
     * volatile lets the double-checked read in getInstance see a fully built instance from another
     * thread.
     */
    private static volatile RequestParams instance = null;
    public HashMap<String, String> accountFields = new HashMap<String, String>();
    public HashMap<String, String> deviceParams = new HashMap<String, String>();

    private RequestParams() {
    }

    public static RequestParams getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (RequestParams.class) {
                if (instance == null) {
                    instance = new RequestParams();
                }
            }
        }
        return instance;
    }

    /**
     * Keys are kept with empty values rather than removed.
     */
    private void clearAccountFields() {
        accountFields.put("qid", "");
        accountFields.put("Q", "");
        accountFields.put("T", "");
    }

    public final void populateParams(Context context) {
        // Blanking first means that with no saved account the fields end up empty rather than
        // holding the previous user's values.
        clearAccountFields();
        loadAccount(context);
        deviceParams.put("version_code", new StringBuilder(String.valueOf(AppUtils.getVersionCode(context))).toString());
        deviceParams.put("version_name", AppUtils.getVersionName(context));
        deviceParams.put("channel_name", AppUtils.getChannel(context));
    }

    public final void reset() {
        clearAccountFields();
    }

    /**
     * With no saved account nothing changes, so a caller that needs blanks after a logout goes
     * through populateParams or reset.
     */
    public final void loadAccount(Context context) {
        QihooAccount account = LoginSession.loadAccount(context);
        if (account != null) {
            accountFields.put("qid", account.qid);
            accountFields.put("Q", account.authToken);
            accountFields.put("T", account.authSecret);
        }
    }
}
