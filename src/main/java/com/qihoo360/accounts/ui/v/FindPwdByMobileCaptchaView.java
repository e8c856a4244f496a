/*
 * Password recovery by phone step: the user asks for an SMS code for the phone number held by the
 * host's footer view, then submits that code. A send click shows a loading dialog and fires the
 * send-code request. The sending flag blocks repeat sends until the request answers or the dialog
 * is dismissed. On success the captcha field gets an SMS observer and the send button starts a
 * countdown. Submitting, by the commit button or Enter, validates the code before calling
 * host.navigate(8). Views are bound in onFinishInflate, and setHost must be called before any send
 * or submit.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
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
import com.qihoo360.accounts.login.HttpRequester;
import com.qihoo360.accounts.core.login.listener.RequestListener;
import com.qihoo360.accounts.core.login.api.response.BaseResponse;
import com.qihoo360.accounts.common2.DeviceUtils;
import com.qihoo360.accounts.ui.dialog.AccountUiHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FindPwdByMobileCaptchaView extends LinearLayout implements View.OnClickListener{

    EditText captchaText;
    Context context;
    Button deleteButton;
    private ViewHost host;

    private Button sendButton;
    private TimeoutDialog sendingDialog;

    /**
     * Set true on a send click and cleared by either request callback or by the loading dialog's
     * dismiss listener; while true, further send clicks do nothing.
     */
    private boolean sending;
    private static String SEND_SMS_CODE_ACTION = "CommonAccount.sendSmsCode";

    /**
     * Dismissing the loading dialog, for example by timeout or cancel, clears sending so the user
     * can press send again even if no response has arrived.
     */
    private final TimeoutDialog.DismissListener dismissListener = new TimeoutDialog.DismissListener() {
        @Override
        public final void onDismiss(final Dialog dialog) {
            dialog.dismiss();
            sending = false;
        }
    };

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public final boolean onKey(final View v, final int keyCode,
                final KeyEvent event) {
            boolean ret = false;

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Any Enter action other than key-up is consumed without submitting, so one press
                // submits once rather than on both down and up.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                AccountUiHelper.hideSoftInput(context, captchaText);
                // Puts the cursor at the end of the current text before submitting.
                captchaText.setSelection(captchaText.getText().toString()
                        .length());
                submitCaptcha();
                ret = true;
            }

            return ret;

        }
    };

    /**
     * Both callbacks clear sending before closing the dialog, so a failed request leaves the send
     * button usable again.
     */
    private final RequestListener requestListener = new RequestListener() {
        @Override
        public final void onFailure(final int messageId, final int exception,
                final String failReason) {
            sending = false;
            AccountUiHelper.dismissDialogSafely(context, sendingDialog);
            AccountUiHelper.showErrorToast(context, 4,
                    messageId, exception, failReason);
        }

        @Override
        public final void onSuccess(final BaseResponse response) {
        	sending = false;
            AccountUiHelper.dismissDialogSafely(context, sendingDialog);
			// Only after the server accepts the request does the view listen for the incoming SMS
			// and start the resend countdown on sendButton.
			AccountUiHelper.registerSmsObserver(context, captchaText);
			AccountUiHelper.startSmsCountdown(context, sendButton);
        }
    };

    public FindPwdByMobileCaptchaView(final Context context,
            final AttributeSet attr) {
        super(context, attr);
    }

    /**
     * 提交验证码
     */
    private void submitCaptcha() {
        AccountUiHelper.hideSoftInput(context, captchaText);
        final String captcha = captchaText.getText().toString();
        // Navigation happens only when the code passes validateSmsCode; otherwise the view stays
        // on this step.
        if (AccountUiHelper.validateSmsCode(context, captcha)) {
            host.navigate(8);
        }
    }

    /**
     * Returns the raw field text with no validation, unlike submitCaptcha.
     */
    public final String getCaptcha() {
        return captchaText.getText().toString();
    }

    public final void setHost(final ViewHost host) {
        this.host = host;
    }
    
    public final void dismissSendingDialog() {
    	AccountUiHelper.dismissDialog(sendingDialog);
    }

    @Override
    public void onClick(final View v) {
        final int vId = v.getId();
        if (vId == R.id.findpwd_by_mobile_captcha_delete) {
            // Clearing the text also fires afterTextChanged, which hides the delete button.
            captchaText.setText(null);
            AccountUiHelper.focusView(captchaText);
            AccountUiHelper.showSoftInput2(context, captchaText);
        } else if (vId == R.id.findpwd_by_mobile_captcha_commit
        		) {
            submitCaptcha();
        } else if (vId == R.id.findpwd_by_mobile_captcha_send_click) {
			AccountUiHelper.hideSoftInput(context, captchaText);
			
			if (!sending) {
                sending = true;
                sendingDialog = AccountUiHelper.showLoadingDialog(context, 4);
                sendingDialog.setDismissListener(dismissListener);
                // The host's footer view must be a FindPwdByMobileView, or this cast throws.
                final String phone = ((FindPwdByMobileView) host.getFooterView()).getPhone();
                final HttpRequester req = new HttpRequester(context.getApplicationContext(),
                		host.getAccountClient(), host.getLooper(), requestListener);
                // The request carries account set to the phone, condition set to "1" and mid set
                // to the device id.
                final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("account", phone));
                params.add(new BasicNameValuePair(
						"condition", "1"));
                params.add(new BasicNameValuePair("mid", DeviceUtils.getDeviceId(context)));
                req.request(SEND_SMS_CODE_ACTION, params);
            }
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
    	// context is cached only here, so the listeners and helpers that use it depend on
    	// inflation having finished.
    	context = getContext();
        captchaText = (EditText) findViewById(R.id.findpwd_by_mobile_captcha_text);
        captchaText.setOnKeyListener(keyListener);
        deleteButton = (Button) findViewById(R.id.findpwd_by_mobile_captcha_delete);
        sendButton = (Button) findViewById(R.id.findpwd_by_mobile_captcha_send_click);

        deleteButton.setOnClickListener(this);
        findViewById(R.id.findpwd_by_mobile_captcha_commit).setOnClickListener(this);
        findViewById(R.id.findpwd_by_mobile_captcha_send_click).setOnClickListener(this);
        RelativeLayout captcha_layout = (RelativeLayout)findViewById(R.id.qihoo_accounts_reg_down_sms_captcha_layout);
        // Touching the captcha area focuses the field and opens the keyboard; returning false lets
        // the touch continue to normal handling.
        captcha_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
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
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				// The delete button is visible only while the field holds at least one character.
				String strPwd = captchaText.getText().toString();
				if(strPwd.length() > 0)
					deleteButton.setVisibility(View.VISIBLE);
				else {
					deleteButton.setVisibility(View.GONE);
				}
			}
		});
    }
}
