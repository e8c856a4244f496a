/*
 * Drives the SMS-code step of a phone registration: one button asks for a code to be sent, and the
 * entered code is submitted by a commit button or the Enter key. Both requests go through the
 * SmsCodeAuth task taken from the host's title view, which is cast to RegisterDownSmsView and also
 * supplies the phone and password. The two requests share that task and swap its callback between
 * two listeners. The committing and sending flags block duplicate requests while a loading dialog
 * is up. Result callbacks and dialog dismissal clear those flags again.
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

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.SmsCodeAuth;
import com.qihoo360.accounts.core.login.listener.ActionListener;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.ui.dialog.AccountUiHelper;

public class RegisterDownSmsCaptchaView extends LinearLayout implements View.OnClickListener {

    /**
     * Assigned in onFinishInflate and passed to every AccountUiHelper call, so it is null until
     * inflation finishes.
     */
    Context context;
    /**
     * Must be set through setHost before any click or Enter key reaches this view, because the
     * click and submit paths dereference it without a null check.
     */
    private ViewHost host;

    EditText captchaText;
    
    Button deleteButton;
    private Button sendButton;
    
    /**
     * True from the start of a verify request until a result callback or the verify dialog's
     * dismiss listener clears it, so submitCaptcha ignores repeat submits in between.
     */
    private boolean committing;
    /**
     * Same guard for the send-code request, cleared by sendResultListener or by dismissal of the
     * send dialog.
     */
    private boolean sending;
    private TimeoutDialog captchaDialog;
    private TimeoutDialog sendDialog;
    
    /**
     * Dismissing the verify dialog by any route re-enables submission, even when no result has
     * arrived.
     */
    private final TimeoutDialog.DismissListener captchaDialogCallback = new TimeoutDialog.DismissListener() {
        
        @Override
        public void onDismiss(Dialog dialog) { 
            committing = false;
        }
    };
    
    private final TimeoutDialog.DismissListener sendDialogCallback = new TimeoutDialog.DismissListener() {
        
        @Override
        public void onDismiss(Dialog dialog) {
            dialog.dismiss();
            sending = false;
        }
    };

    public RegisterDownSmsCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Enter is consumed on both key down and key up, but only the up event submits, so one press
     * sends one request; other keys return false and reach the EditText.
     */
    private final OnKeyListener captchaKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                AccountUiHelper.hideSoftInput(context, captchaText);
                // Puts the cursor at the end of the entered code before submitting.
                captchaText.setSelection(captchaText.getText().toString()
                        .length());
                submitCaptcha();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.register_down_sms_captcha_delete) {
            // Clearing the text makes afterTextChanged hide the delete button, since the length
            // drops to 0.
            captchaText.setText(null);
            AccountUiHelper.focusView(captchaText);
            AccountUiHelper.showSoftInput2(context, captchaText);
        } else if (id == R.id.register_down_sms_captcha_commit) {
            submitCaptcha();
        } else if (id == R.id.register_down_sms_captcha_send_click) {
            AccountUiHelper.hideSoftInput(context, captchaText);
            // While a send is pending, further taps only hide the keyboard.
            if (!sending) {
                sending = true;
                // dialog type 4: requesting the SMS code
                sendDialog = AccountUiHelper.showLoadingDialog(context, 4);
                sendDialog.setDismissListener(sendDialogCallback);

                // 请求校验码
                SmsCodeAuth task = ((RegisterDownSmsView) host.getTitleView())
                        .getRegTask();
                String phone = ((RegisterDownSmsView) host.getTitleView())
                        .getPhone();
                String password = ((RegisterDownSmsView) host.getTitleView())
                        .getPassword();
                // If the task is missing or the phone or password is empty, no request goes out,
                // and sending stays true until the send dialog is dismissed.
                if (task != null && !TextUtils.isEmpty(phone)
                        && !TextUtils.isEmpty(password)) {
                    // The callback is set just before the request because submitCaptcha points the
                    // same task at captchaResultListener.
                    task.setCallback(sendResultListener);
                    task.requestCode(phone, password);
                }
            }
        }
    }

    /**
     * Every callback except onOpen clears committing. onSuccess does not dismiss the verify
     * dialog; it logs in with the returned account and passes it to the host's result handler.
     */
    private final ActionListener captchaResultListener = new ActionListener() {

        @Override
        public void onOpen() {
        }

        @Override
        public void onError(int error, int misc, String message) {
            committing = false;
            dismissCaptchaDialog();
            AccountUiHelper.showErrorToast(context, 3, error, misc,
                    message);
        }

        @Override
        public void onSuccess(AccountInfo account) {
            committing = false;
            AccountUiHelper.loginWithCredentials(host, context, account);
            host.getResultHandler().onResult(account);
        }

        @Override
        public void onClose() {
            committing = false;
            dismissCaptchaDialog();
        }

        @Override
        public void onWarning(int error, int misc, String message) {
            committing = false;
            dismissCaptchaDialog();
        }

        @Override
        public void onFinish() {
            committing = false;
            dismissCaptchaDialog();
        }
    };
    
    /**
     * onOpen counts as the code having been sent: it closes the loading dialog, attaches an SMS
     * observer to the code field and starts the resend countdown on the send button.
     */
    private final ActionListener sendResultListener = new ActionListener() {

        @Override
        public void onOpen() {
            // 请求成功
            sending = false;
            AccountUiHelper.dismissDialogSafely(context, sendDialog);
            AccountUiHelper.registerSmsObserver(context, captchaText);
            AccountUiHelper.startSmsCountdown(context, sendButton);
        }

        @Override
        public void onError(int error, int misc, String message) {
            sending = false;
            AccountUiHelper.dismissDialogSafely(context, sendDialog);
            AccountUiHelper.showErrorToast(context, 4, error, misc,
                    message);
        }

        // A successful result on the send path finishes registration here as well, using the same
        // login and result-handler steps as the verify path.
        @Override
        public void onSuccess(AccountInfo account) {
        	sending = false;
            AccountUiHelper.loginWithCredentials(host, context, account);
            host.getResultHandler().onResult(account);
        }

        @Override
        public void onClose() {
            sending = false;
            AccountUiHelper.dismissDialogSafely(context, sendDialog);
        }

        @Override
        public void onWarning(int error, int misc, String message) {
            sending = false;
            AccountUiHelper.dismissDialogSafely(context, sendDialog);
        }

        @Override
        public void onFinish() {
        	sending = false;
            AccountUiHelper.dismissDialogSafely(context, sendDialog);
        }
    };

    /**
     * An invalid code returns before committing is set, so a corrected code can be submitted at
     * once.
     */
    private void submitCaptcha() {
        AccountUiHelper.hideSoftInput(context, captchaText);
        if (!committing) {
            String code = captchaText.getText().toString();
            if (!AccountUiHelper.validateSmsCode(context, code)) {
                return;
            }
            committing = true;

            // dialog type 3: verifying the SMS code
            captchaDialog = AccountUiHelper.showLoadingDialog(context, 3);
            captchaDialog.setDismissListener(captchaDialogCallback);

            SmsCodeAuth task = ((RegisterDownSmsView) host.getTitleView())
                    .getRegTask();
            // With no task, committing stays true and the dialog stays up until it is dismissed,
            // which runs captchaDialogCallback.
            if (task != null) {
                task.setCallback(captchaResultListener);
                task.verifyCode(code);
            }
        }
    }

    /**
     * Either dialog field is null if that request was never started.
     */
    public final void dismissDialogs() {
        AccountUiHelper.dismissDialog(captchaDialog);
        AccountUiHelper.dismissDialog(sendDialog);
    }

    public final void setHost(ViewHost host) {
        this.host = host;
    }

    public final void dismissCaptchaDialog() {
        AccountUiHelper.dismissDialogSafely(context, captchaDialog);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every listener below relies on these lookups, so the layout must contain all the listed
        // ids.
        context = getContext();
        captchaText = (EditText) findViewById(R.id.register_down_sms_captcha_text);
        captchaText.setOnKeyListener(captchaKeyListener);
        deleteButton = (Button) findViewById(R.id.register_down_sms_captcha_delete);
        sendButton = (Button) findViewById(R.id.register_down_sms_captcha_send_click);
        deleteButton.setOnClickListener(this);
        findViewById(R.id.register_down_sms_captcha_commit).setOnClickListener(
                this);
        findViewById(R.id.register_down_sms_captcha_send_click).setOnClickListener(
                this);
        RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_down_sms_captcha_layout);
        // Returning false leaves the touch unconsumed, so it still reaches the layout's other
        // handlers after the field is focused.
        phoneLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.focusView(captchaText);
                AccountUiHelper.showSoftInput2(context, captchaText);
                return false;
            }
        });
        
        captchaText.addTextChangedListener(new TextWatcher() {
      
              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count) {
              }
              
              @Override
              public void beforeTextChanged(CharSequence s, int start, int count,
                                            int after) {
              }
              
              @Override
              public void afterTextChanged(Editable s) {
                  // Shows the delete button only while the field has text, so an empty field never
                  // offers it.
                  if(captchaText.getText().toString().length() > 0) {
                      deleteButton.setVisibility(View.VISIBLE);
                  } else {
                      deleteButton.setVisibility(View.GONE);
                  }
              }
          });
    }

}
