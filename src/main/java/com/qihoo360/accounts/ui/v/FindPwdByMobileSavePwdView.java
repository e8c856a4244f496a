/*
 * Validates the typed password, shows a loading dialog and posts the account, the SMS code and the
 * MD5 hex of the password as CommonAccount.findAccountPwd through HttpRequester. The phone number
 * and the code are read from the host's footer and SMS views when the button is clicked. The
 * saving flag blocks a second request while one is running. Success, failure and dismissing the
 * dialog all clear it.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.common2.Md5Utils;
import com.qihoo360.accounts.core.login.api.response.BaseResponse;
import com.qihoo360.accounts.core.login.listener.RequestListener;
import com.qihoo360.accounts.login.HttpRequester;
import com.qihoo360.accounts.ui.dialog.AccountUiHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * Step 3 of finding the password by mobile: the new password goes to the server with the mobile
 * number of step 1 and the SMS code of step 2; then the login view opens with that number.
 */
public class FindPwdByMobileSavePwdView extends LinearLayout implements View.OnClickListener {
    private static final String SAVE_PASSWORD_ACTION = "CommonAccount.findAccountPwd";

    private ViewHost host;
    private EditText passwordText;
    private TimeoutDialog savingDialog;
    private boolean saving;

    /**
     * Both outcomes clear saving and close the dialog before doing anything else, so the user can
     * try again after a failure.
     */
    private final RequestListener requestListener = new RequestListener() {
        @Override
        public void onSuccess(BaseResponse response) {
            saving = false;
            AccountUiHelper.dismissDialog(savingDialog);
            ((LoginView) host.getLoginView()).setAccount(((FindPwdByMobileView) host.getFooterView()).getPhone());
            // By the time of navigation, the login view already holds the phone number from step
            // 1.
            host.navigate(0);
        }

        @Override
        public void onFailure(int statusCode, int errorCode, String errorMessage) {
            saving = false;
            AccountUiHelper.dismissDialog(savingDialog);
            AccountUiHelper.showErrorToast(getContext(), 3, statusCode, errorCode, errorMessage);
        }
    };

    public FindPwdByMobileSavePwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        passwordText = (EditText) findViewById(R.id.findpwd_by_mobile_savepwd_text);
        findViewById(R.id.findpwd_by_mobile_savepwd_commit).setOnClickListener(this);
    }

    public final void setHost(ViewHost host) {
        this.host = host;
    }

    /**
     * Lets the host close a pending loading dialog. Before any click the dialog is null, and it is
     * passed to the helper as it is.
     */
    public final void dismissDialog() {
        AccountUiHelper.dismissDialog(savingDialog);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        String password = passwordText.getText().toString();
        // A second click while saving, or an invalid password, sends nothing.
        if (saving || !AccountUiHelper.validatePassword(context, password)) {
            return;
        }
        saving = true;
        savingDialog = AccountUiHelper.showLoadingDialog(context, 3);
        // If the dialog is dismissed before an answer comes, saving is cleared so the user can
        // submit again.
        savingDialog.setDismissListener(new TimeoutDialog.DismissListener() {
            @Override
            public void onDismiss(Dialog dialog) {
                saving = false;
            }
        });
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", ((FindPwdByMobileView) host.getFooterView()).getPhone()));
        params.add(new BasicNameValuePair("smscode", ((FindPwdByMobileCaptchaView) host.getSmsView()).getCaptcha()));
        // Only the MD5 hex of the password is sent, not the typed text.
        params.add(new BasicNameValuePair("newpwd", Md5Utils.md5Hex(password)));
        new HttpRequester(context.getApplicationContext(), host.getAccountClient(), host.getLooper(), requestListener)
                .request(SAVE_PASSWORD_ACTION, params);
    }
}
