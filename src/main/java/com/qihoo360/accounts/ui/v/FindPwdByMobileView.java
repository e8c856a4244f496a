/*
 * Drives a form that recovers a password by phone: the user enters a number, and the Next button
 * or the Enter key asks the server to send an SMS code to it. A submitting flag and a loading
 * dialog allow only one request at a time. The flag is cleared by either request callback or by
 * the dialog's dismiss listener. On success the view fills in the host's SMS view and asks the
 * host to navigate onward; on failure it shows an error toast. phoneInput is bound only in
 * onFinishInflate, so setController, getPhone and setPhone must run after inflation.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.HttpRequester;
import com.qihoo360.accounts.core.login.listener.RequestListener;
import com.qihoo360.accounts.core.login.api.response.BaseResponse;
import com.qihoo360.accounts.common2.DeviceUtils;
import com.qihoo360.accounts.common2.PasswordChecker;
import com.qihoo360.accounts.ui.dialog.AccountUiHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FindPwdByMobileView extends LinearLayout implements View.OnClickListener {

    public FindPwdByMobileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    Context context;
    EditText phoneInput;
    private ViewHost controller;

    public String getPhone() {
        return phoneInput.getText().toString();
    }

    /**
     * The host's stored number is copied into the field only when PasswordChecker.checkPhoneNumber
     * returns 0 for it; any other result leaves the field as it is.
     */
    public void setController(ViewHost controller) {
        this.controller = controller;
        if (PasswordChecker.checkPhoneNumber(controller.getPhoneNumber()) == 0) {
            phoneInput.setText(controller.getPhoneNumber());
        }
    }

    public void setPhone(String phone) {
        phoneInput.setText(phone);
    }

    private TimeoutDialog loadingDialog;

    public void dismissDialog() {
        AccountUiHelper.dismissDialog(loadingDialog);
    }

    /**
     * Both request callbacks close the loading dialog through this method, which passes the
     * context along to the helper.
     */
    public void cancelDialog() {
        AccountUiHelper.dismissDialogSafely(context, loadingDialog);
    }

    /**
     * Set just before a request is sent and cleared by a callback or a dialog dismissal; while it
     * is true, requestSmsCode returns early, so repeated taps or Enter presses send only one
     * request.
     */
    private boolean submitting;

    /**
     * Clears submitting when the loading dialog is dismissed, so the user can try again even if no
     * request callback has arrived yet.
     */
    private final TimeoutDialog.DismissListener dismissListener = new TimeoutDialog.DismissListener() {
        @Override
        public void onDismiss(Dialog dialog) {
            dialog.dismiss();
            submitting = false;
        }
    };

    /**
     * Action name passed to HttpRequester.request to ask the server for an SMS code.
     */
    private static String sendSmsCodeAction = "CommonAccount.sendSmsCode";

    Button deleteButton;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = getContext();

        phoneInput = (EditText) findViewById(R.id.findpwd_by_mobile_text);
        phoneInput.setOnKeyListener(enterKeyListener);

        deleteButton = (Button) findViewById(R.id.findpwd_by_mobile_delete_tel);
        deleteButton.setOnClickListener(this);

        findViewById(R.id.findpwd_by_mobile_next).setOnClickListener(this);

        findViewById(R.id.findpwd_by_other_button).setOnClickListener(this);

        RelativeLayout mobileLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_findpwd_by_mobile_layout);
        // A touch anywhere in the layout focuses the phone field and shows the keyboard; returning
        // false leaves the touch unconsumed, so child views still receive it.
        mobileLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.focusView(phoneInput);
                AccountUiHelper.showSoftInput2(context, phoneInput);
                return false;
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The delete button is shown only while the field has text, for example one typed
                // digit shows it and clearing the field hides it.
                String uAcct = phoneInput.getText().toString();
                if (uAcct.length() > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

    }

    private void requestSmsCode() {
        // The keyboard is hidden before the guards, so even a press that is rejected closes it.
        AccountUiHelper.hideSoftInput(context, phoneInput);
        if (submitting) {
            return;
        }
        String phone = phoneInput.getText().toString();
        // The number is checked before submitting is set, so an invalid number never blocks later
        // attempts.
        if (!AccountUiHelper.validatePhone(context, phone)) {
            return;
        }
        submitting = true;
        loadingDialog = AccountUiHelper.showLoadingDialog(context, 5);
        loadingDialog.setDismissListener(dismissListener);
        // requestListener receives the result of the request; the host supplies the client and the
        // looper the requester runs on.
        HttpRequester requester = new HttpRequester(context.getApplicationContext(), controller.getAccountClient(),
                controller.getLooper(), requestListener);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", phone));
        params.add(new BasicNameValuePair("condition", "1"));
        params.add(new BasicNameValuePair("mid", DeviceUtils.getDeviceId(context)));
        requester.request(sendSmsCodeAction, params);
    }

    private final OnKeyListener enterKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Enter key-down events are consumed but ignored, so one press sends the request
                // once, on key-up, and not twice.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                AccountUiHelper.hideSoftInput(context, phoneInput);
                // Places the cursor at the end of the text before the request is sent.
                phoneInput.setSelection(phoneInput.getText().toString().length());
                requestSmsCode();
                return true;
            }
            // Returning false for any other key lets the EditText handle it normally.
            return false;
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.findpwd_by_mobile_next) {
            requestSmsCode();
        } else if (id == R.id.findpwd_by_mobile_delete_tel) {
            phoneInput.setText(null);
            AccountUiHelper.focusView(phoneInput);
            AccountUiHelper.showSoftInput2(context, phoneInput);
        } else if (id == R.id.findpwd_by_other_button) {
            LoginView loginView = (LoginView) controller.getLoginView();
            // The login view's trimmed account is preferred; when it is empty, for example "  "
            // trimmed to "", the trimmed phone number is used instead.
            String account = loginView.getAccount().trim();
            if (TextUtils.isEmpty(account)) {
                account = phoneInput.getText().toString().trim();
            }
            AccountUiHelper.openFindPasswordWebView(context, account);
        }
    }

    private final RequestListener requestListener = new RequestListener() {
        @Override
        public void onSuccess(BaseResponse response) {
            // submitting is cleared and the dialog closed before navigating, so the form can be
            // used again if the user comes back to it.
            submitting = false;
            cancelDialog();
            // Copies the entered number into the SMS view and passes its code field and send
            // button to the SMS observer and countdown helpers.
            View view = controller.getSmsView();
            ((TextView) view.findViewById(R.id.findpwd_by_mobile_captcha_phone)).setText(phoneInput
                    .getText());

            EditText optView = (EditText) view.findViewById(R.id.findpwd_by_mobile_captcha_text);
            Button sendButton = (Button) view.findViewById(R.id.findpwd_by_mobile_captcha_send_click);

            AccountUiHelper.registerSmsObserver(context, optView);
            AccountUiHelper.startSmsCountdown(context, sendButton);

            controller.navigate(7);
        }

        @Override
        public void onFailure(int type, int errno, String errmsg) {
            submitting = false;
            cancelDialog();
            // For these two error numbers the server's message is replaced by a local string; any
            // other error shows the server's errmsg unchanged.
            if (errno == 1660 || errno == 1105) {
                errmsg = getResources().getString(R.string.qihoo_accounts_findpwd_valid_phone);
            }
            AccountUiHelper.showErrorToast(context, 3, type, errno, errmsg);
        }
    };

}
