/*
 * Stores accounts in a SharedPreferences file, keyed by account name. Each value is the account's
 * JSON, DES-encrypted under a key derived from the device ID and the app uid, and loading reverses
 * those steps. The key is computed once per process into a static field shared by all instances,
 * while the preferences name belongs to each instance.
 */
package com.qihoo360.accounts.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.common2.CipherUtils;
import com.qihoo360.accounts.common2.DeviceUtils;
import com.qihoo360.accounts.common2.Md5Utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 用于本地缓存已登录过的帐号，方便下次登录时使用
 */
public final class AccountStorage {
	/**
	 * Eight hex characters, the key length the DES calls in CipherUtils need.
	 */
	private static String secretKey;

	private static final void initKey(Context context) {
		if (TextUtils.isEmpty(secretKey)) {
			// Example: with an empty device ID and uid 10050, the hashed input is just "10050".
			String tempStr = DeviceUtils.getDeviceId(context) + context.getApplicationInfo().uid;
			String tempMd5 = Md5Utils.md5Hex(tempStr);

			// md5Hex returns either 32 characters or "", so the fixed key is used only when
			// hashing failed.
			if (tempMd5.length() >= 8) {
				secretKey = tempMd5.substring(0, 8);
			} else {
				secretKey = "acmecorp";
			}
		}
	}

	/**
	 * setPrefsName redirects later calls to another file; accounts saved under the old name stay
	 * where they were.
	 */
	private String prefsName = "qihoo360_accounts_local";

	/**
	 * 保存一个帐号到本地
	 */
	public final void saveAccount(Context context, QihooAccount account) {
		// The do/while(false) lets each failed check break out, so a null account, empty name,
		// null or empty JSON, or failed encryption saves nothing and reports nothing.
		do {
			initKey(context);

			if (account == null || TextUtils.isEmpty(account.accountName)) {
				break;
			}

			JSONObject ja = account.toJson();
			if (ja == null) {
				break;
			}

			String str = ja.toString();
			if (TextUtils.isEmpty(str)) {
				break;
			}

			String enc = CipherUtils.encryptDes(str, secretKey);
			if (TextUtils.isEmpty(enc)) {
				break;
			}

			SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
			// Saving the same account name again overwrites the earlier entry; commit writes
			// synchronously.
			prefs.edit().putString(account.accountName, enc).commit();
		} while (false);
	}

	public final void setPrefsName(String name){
		prefsName = name;
	}

	/**
	 * 从本地载入之前保存过的帐号
	 */
	public final QihooAccount[] loadAccounts(Context context) {
		// Returns null, never an empty array, when nothing loads. Entries that are empty, fail to
		// decrypt under the current key, or fail JSON or account parsing are skipped one at a
		// time.
		QihooAccount[] list = null;
		initKey(context);

		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
		Map<String, ?> data = prefs.getAll();
		if (data == null) {
			return null;
		}

		Set<String> keys = data.keySet();
		if (keys == null) {
			return null;
		}

		ArrayList<QihooAccount> a = new ArrayList<QihooAccount>();

		for (String key : keys) {
			// A non-string value becomes text that fails decryption and is then skipped.
			String value = data.get(key).toString();
			if (TextUtils.isEmpty(value)) {
				continue;
			}

			String dec = CipherUtils.decryptDes(value, secretKey);
			if (TextUtils.isEmpty(dec)) {
				continue;
			}

			try {
				JSONObject ja = new JSONObject(dec);
				QihooAccount tempAc = new QihooAccount(ja);
				a.add(tempAc);
			} catch (Throwable ignore) {
			}
		}

		if (a.size() <= 0)
			return null;

		list = new QihooAccount[a.size()];
		a.toArray(list);
		return list;
	}

	/**
	 * Removes by account name only, so no key setup is needed.
	 */
	public final void removeAccount(Context context, QihooAccount account) {
		if (account == null || TextUtils.isEmpty(account.accountName)) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
		prefs.edit().remove(account.accountName).commit();
	}
}
