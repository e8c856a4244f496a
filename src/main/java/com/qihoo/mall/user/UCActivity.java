/*
 * Login and registration screen built on AddAccountActivity: getExtraBundle turns the launching
 * Intent's extras into options for the base class, and whether an account logs in or registers,
 * finishLogin saves it, reloads RequestParams, syncs WebView cookies, notifies listeners and
 * EventBus, sets result 99 and closes.
 */
package com.qihoo.mall.user;

import de.greenrobot.event.EventBus;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.mall.config.RequestParams;
import com.qihoo.mall.holder.LimitHolder;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.ui.a.AddAccountActivity;

public class UCActivity extends AddAccountActivity {

    private void finishLogin(AccountInfo account) {
		// 保存登录信息
        LoginSession.saveAccount(this, account.toQihooAccount());
        // 重新加载请求参数
        RequestParams.getInstance().loadAccount(this);
        // 同步Cookie
        AccountCookies.syncCookies(this, account.toQihooAccount());
        // 通知更新
        LoginSession.notifyListeners();
		setResult(99);
        EventBus.getDefault().post(new LimitHolder());
        finish();
    }

    @Override
    protected final void close() {
        super.close();
    }

    @Override
    public final void onAccountAdded(final AccountInfo account) {
        finishLogin(account);
    }

    @Override
    protected final Bundle getExtraBundle() {
        Intent bundle = getIntent();
        // Missing extras fall back to ADD_TYPE_DEFAULT, EMAIL_TYPE_B and MOBILE_TYPE_B, while a
        // missing init user comes back as null and is passed on unchanged.
        int addCb = bundle.getIntExtra(UcParams.EXTRA_USER_OP,UcParams.ADD_TYPE_DEFAULT);
        String initUC = bundle.getStringExtra(UcParams.EXTRA_INIT_USER);
        int emailTyperegister = bundle.getIntExtra(UcParams.EXTRA_EMAIL_REG_TYPE,UcParams.EMAIL_TYPE_B);
        int mobileTyperegister = bundle.getIntExtra(UcParams.EXTRA_MOBILE_REG_TYPE,UcParams.MOBILE_TYPE_B);
        return UcParams.buildLoginArgs(addCb,emailTyperegister,mobileTyperegister,initUC);
    }

    @Override
    public final void onAccountRegistered(final AccountInfo account) {
        finishLogin(account);
    }
}
