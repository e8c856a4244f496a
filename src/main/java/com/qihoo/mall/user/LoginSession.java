/*
 * Keeps the logged-in account across app restarts by storing its JSON form, encrypted with
 * CipherUtils, in private SharedPreferences under one key, and reads it back to decide whether a
 * user is logged in. Logout deletes that entry, wipes every WebView cookie, resets RequestParams
 * and then tells registered listeners and EventBus subscribers. Listeners sit in one static list
 * for the whole process, and saveAccount does not notify them, so UCActivity calls notifyListeners
 * itself after saving.
 */
package com.qihoo.mall.user;

import de.greenrobot.event.EventBus;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.qihoo.mall.config.RequestParams;
import com.qihoo.mall.holder.LimitHolder;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.common2.CipherUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class LoginSession{

    /**
     * Preferences file holding the single encrypted entry under login_account_id; saveAccount,
     * logout and loadAccount must agree on both names.
     */
    private static String accountPrefsName = "qihoo360_login_account";

    public static interface SessionListener {
        void onSessionChanged();
    }

    /**
     * Static, so registrations outlive any one Activity; a listener never removed stays
     * referenced, and one added twice is called twice.
     */
    private static List<SessionListener> listeners = new ArrayList<SessionListener>();

    /**
     * 启动登录页面
     */
    public static void startLogin(Activity context) {
        Intent intent = new Intent(context, UCActivity.class);
        //指定requestcode
        context.startActivityForResult(intent, 100);
    }

    /**
     * 保存登录Token数据
     */
    public static void saveAccount(Context context, QihooAccount account) {
        if (account != null) {
            JSONObject data = account.toJson();
            if (data != null) {
                String strData = data.toString();
                if (!TextUtils.isEmpty(strData)) {

                    // loadAccount decrypts with the same key string, so changing one side alone
                    // makes every saved account unreadable and loadAccount return null.
                    String encryptData = CipherUtils.encryptDes(strData, "YOUR_KEY");

                    if (!TextUtils.isEmpty(encryptData)) {
                        SharedPreferences prefs = context.getSharedPreferences(accountPrefsName, Context.MODE_PRIVATE);
                        // commit() writes synchronously, so a loadAccount right after sees the new
                        // value; an existing entry is overwritten, keeping at most one saved
                        // account.
                        prefs.edit().putString("login_account_id", encryptData).commit();
                    }

                    TextUtils.isEmpty(encryptData);
                }
            }
        }
    }

    /**
     * 退出登录
     */
    public static void logout(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(accountPrefsName, Context.MODE_PRIVATE);
        // Once this entry is gone, isLoggedIn returns false.
        prefs.edit().remove("login_account_id").commit();
        //同步cookie
        CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().startSync();
		CookieManager manager = CookieManager.getInstance();
		manager.setAcceptCookie(true);
		//清除会话cookie
		manager.removeSessionCookie();
		//所有的cookie
		manager.removeAllCookie();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		CookieSyncManager.getInstance().sync();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
        // Listeners and EventBus subscribers are told only after the stored account and cookies
        // are cleared, so anything they query sees the logged-out state.
        RequestParams.getInstance().reset();
        // 通知更新
        notifyListeners();
        EventBus.getDefault().post(new LimitHolder());
    }

    /**
     * 读取已保存的登录账号，没有则返回null
     */
    public static QihooAccount loadAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(accountPrefsName, Context.MODE_PRIVATE);
        Map<String, ?> maps = prefs.getAll();
        // A missing entry yields null; checking contains first means the get below finds a value
        // before toString is called on it.
        if (maps == null || !prefs.contains("login_account_id")) {
            return null;
        }
        String encryptData = maps.get("login_account_id").toString();

        QihooAccount account = loadAccount(encryptData);
        return account;
    }

    /**
     * 解密并解析保存的账号数据
     */
    private static QihooAccount loadAccount(String encryptData) {
        QihooAccount account = null;
        // Empty input, empty decrypted text or JSON that QihooAccount cannot build from all end in
        // null, so callers need only a null check.
        if (!TextUtils.isEmpty(encryptData)) {
            String strData = CipherUtils.decryptDes(encryptData, "YOUR_KEY");
            if (!TextUtils.isEmpty(strData)) {
                try {
                    JSONObject data = new JSONObject(strData);
                    account = new QihooAccount(data);
                } catch (Throwable e) {
                    account = null;
                }
            }
            TextUtils.isEmpty(strData);
        }
        return account;
    }

    public static void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Decrypts and parses the stored entry on every call with no caching, so the answer follows
     * saveAccount and logout at once.
     */
    public static boolean isLoggedIn(Context context) {
        return loadAccount(context) != null;
    }

    /**
     * Runs each listener in registration order on the calling thread; UCActivity calls this after
     * saving an account, logout after clearing one.
     */
    public static void notifyListeners() {
        for (SessionListener l : listeners) {
            l.onSessionChanged();
        }
    }

    /**
     * 进入个人中心
     */
    public static void startUserCenter(Context context) {
        // Same screen as startLogin but started without a request code, so the caller receives no
        // result.
        Intent intent = new Intent(context, UCActivity.class);
        context.startActivity(intent);
    }
}
