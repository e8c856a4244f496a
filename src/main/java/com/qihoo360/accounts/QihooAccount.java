package com.qihoo360.accounts;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A logged-in account: the account name, the qid, the Q and T cookies and the user data that
 * AccountInfo.toQihooAccount fills (key_username, key_avatorurl, key_avatorflag, ...). It is
 * stored as the JSON of toJson() and passed between screens as a Parcelable.
 */
public final class QihooAccount implements Parcelable {

    public String accountName;
    public String qid;
    /** The Q cookie. */
    public String authToken;
    /** The T cookie. */
    public String authSecret;
    public JSONObject extraJson;
    private final Bundle userData;

    public QihooAccount(String accountName, String qid, String authToken, String authSecret, Bundle userData) {
        this.accountName = accountName;
        this.qid = qid;
        this.authToken = authToken;
        this.authSecret = authSecret;
        this.userData = userData == null ? new Bundle() : userData;
    }

    public QihooAccount(JSONObject json) {
        this(json.optString("account"), json.optString("qid"), json.optString("q"), json.optString("t"), new Bundle());
        JSONObject data = json.optJSONObject("user_data");
        if (data != null) {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                userData.putString(key, data.optString(key));
            }
        }
        extraJson = json.optJSONObject("extra");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("account", accountName);
            json.put("qid", qid);
            json.put("q", authToken);
            json.put("t", authSecret);
            JSONObject data = new JSONObject();
            for (String key : userData.keySet()) {
                data.put(key, userData.getString(key));
            }
            json.put("user_data", data);
            if (extraJson != null) {
                json.put("extra", extraJson);
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    public Bundle getUserData() {
        return userData;
    }

    /** The user name, else the nickname, else the account name. */
    public String getUserName() {
        String name = userData.getString("key_username");
        if (TextUtils.isEmpty(name)) {
            name = userData.getString("key_nickname");
        }
        return TextUtils.isEmpty(name) ? accountName : name;
    }

    public String getAvatarUrl() {
        return userData.getString("key_avatorurl");
    }

    /** "1" when the user has the default avatar. */
    public String getAvatarFlag() {
        String flag = userData.getString("key_avatorflag");
        return flag == null ? "1" : flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }

    public static final Creator<QihooAccount> CREATOR = new Creator<QihooAccount>() {
        @Override
        public QihooAccount createFromParcel(Parcel source) {
            try {
                return new QihooAccount(new JSONObject(source.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public QihooAccount[] newArray(int size) {
            return new QihooAccount[size];
        }
    };
}
