/*
 * Backs a registration form that takes a phone number and a password and asks the account client,
 * through SmsCodeAuth, to send an SMS code for them. onFinishInflate looks up and wires the child
 * views, and it must run before setHost, which writes into the phone field. A register click or
 * Enter on the password field goes through doRegister. doRegister checks the license flag, the
 * requesting guard and phone then password validation before it shows a loading dialog and starts
 * the request. Each actionListener callback clears requesting and acts on the outcome: it logs in,
 * shows a toast or error dialog, or fills the host's captcha screen and navigates to it.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.SmsCodeAuth;
import com.qihoo360.accounts.core.login.listener.ActionListener;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.common2.PasswordChecker;
import com.qihoo360.accounts.ui.dialog.AccountUiHelper;

/**
 * One onClick serves the form's own buttons and the buttons of the error dialog, since this view
 * is passed to showErrorDialog as the listener; each branch is chosen by view id.
 */
public class RegisterDownSmsView extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    Context context;
    EditText telText;
    EditText passwordText;
    Button deleteTelButton;
    Button deletePasswordButton;
    private ViewHost host;
    private SmsCodeAuth regTask;
    private Button showPasswordButton;
    private CheckBox licenseCheckBox;
    /**
     * Starts true, so registering is allowed until the license checkbox reports that it is
     * unchecked.
     */
    private boolean licenseAccepted = true;
    /**
     * Null until the first request; doRegister replaces it with a new loading dialog on each
     * request it starts.
     */
    private TimeoutDialog progressDialog;
    /**
     * Only assigned when the request fails with error code 1106.
     */
    private Dialog errorDialog;
    /**
     * Clearing requesting here lets the user try again after the loading dialog is dismissed
     * without any callback having arrived.
     */
    private final TimeoutDialog.DismissListener dismissListener = new TimeoutDialog.DismissListener() {
        @Override
        public final void onDismiss(final Dialog dialog) {
            dialog.dismiss();
            requesting = false;
        }
    };
    /**
     * Enter on the password field hides the keyboard, moves the cursor to the end and submits.
     * onKey fires for both key down and key up, and only key up submits. Returning false for other
     * keys lets normal typing through.
     */
    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            boolean ret;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                ret = true;
                AccountUiHelper.hideSoftInput(context, passwordText);
                passwordText.setSelection(passwordText.getText().toString().length());
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    doRegister();
                }
            } else {
                ret = false;
            }
            return ret;
        }
    };
    /**
     * Static, so every instance of this view shares the show/hide choice, and a newly inflated
     * view starts with the last choice made.
     */
    private static Boolean passwordVisible = false;
    /**
     * Set by doRegister just before a request starts; cleared by every callback and by
     * dismissListener, so only one request is in flight at a time.
     */
    private boolean requesting;
    private final ActionListener actionListener = new ActionListener() {

        @Override
        public void onSuccess(AccountInfo ai) {
            requesting = false;
            // Logs in with the returned account first, then hands the same AccountInfo to the
            // host's result handler.
            AccountUiHelper.loginWithCredentials(host, context, ai);
            host.getResultHandler().onResult(ai);
        }

        @Override
        public void onError(int stage, int error, String reason) {
            requesting = false;
            dismissProgressDialog();
            // Error code 1106 opens a dialog that carries the entered phone number and whose
            // buttons come back to onClick, where OK logs in with the entered values. Any other
            // error only shows a toast with the server's reason.
            if (error == 1106) {
                String text = ((EditText) telText).getText().toString();
                errorDialog = AccountUiHelper.showErrorDialog(context, RegisterDownSmsView.this,
                        2, stage, 201013
                        , text);
            } else {
                AccountUiHelper.showErrorToast(context, 2,
                        stage, error, reason);
            }
            host.getResultHandler();
        }

        @Override
        public void onWarning(int stage, int error, String reason) {
            requesting = false;
            dismissProgressDialog();
        }

        @Override
        public void onClose() {
            requesting = false;
            dismissProgressDialog();
            // Prepares the captcha screen from the host's back view by showing the phone number,
            // watching incoming SMS for the captcha field and starting the resend countdown, then
            // navigates to it; onOpen does the same steps.
            final View view = host.getBackView();
            ((TextView) view.findViewById(R.id.register_down_sms_captcha_phone))
                    .setText(telText.getText());
            EditText captcha = (EditText) view.findViewById(
                    R.id.register_down_sms_captcha_text);
            Button code = (Button) view.findViewById(
                    R.id.register_down_sms_captcha_send_click);
            AccountUiHelper.registerSmsObserver(context, captcha);
            AccountUiHelper.startSmsCountdown(context, code);
            host.navigate(4);
        }

        @Override
        public void onOpen() {
            requesting = false;
            dismissProgressDialog();
            final View view = host.getBackView();
            ((TextView) view.findViewById(R.id.register_down_sms_captcha_phone))
                    .setText(telText.getText());
            final EditText captcha = (EditText) view.findViewById(
                    R.id.register_down_sms_captcha_text);
            final Button code = (Button) view.findViewById(
                    R.id.register_down_sms_captcha_send_click);
            AccountUiHelper.registerSmsObserver(context, captcha);
            AccountUiHelper.startSmsCountdown(context, code);
            host.navigate(4);
        }

        @Override
        public void onFinish() {
            requesting = false;
            dismissProgressDialog();
        }
    };

    public RegisterDownSmsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public final SmsCodeAuth getRegTask() {
        return regTask;
    }

    /**
     * Prefills the phone field only when checkPhoneNumber returns 0 for the host's number. The
     * field comes from onFinishInflate, so that must have run first.
     */
    public final void setHost(final ViewHost viewHost) {
        this.host = viewHost;
        if (PasswordChecker.checkPhoneNumber(this.host.getPhoneNumber()) == 0) {
            telText.setText(this.host.getPhoneNumber());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the license checkbox changes the flag; other buttons reaching this listener are
        // ignored.
        if (buttonView.getId() == R.id.register_down_sms_auto_read_lisence) {
            licenseAccepted = isChecked;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.register_email_button) {
            host.navigate(1);
        } else if (id == R.id.register_down_sms_reg) {
            doRegister();
        } else if (id == R.id.register_down_sms_delete_tel) {
            telText.setText(null);
            AccountUiHelper.focusView(telText);
            AccountUiHelper.showSoftInput2(context, telText);
        } else if (id == R.id.register_down_sms_delete_password){
            passwordText.setText(null);
            AccountUiHelper.focusView(passwordText);
            AccountUiHelper.showSoftInput2(context, passwordText);
        } else if (id == R.id.register_down_sms_show_password) {
            // Flips the shared static flag and reapplies it, then puts the cursor back at the end
            // of the password.
            passwordVisible = !passwordVisible;
            updatePasswordVisibility();
            passwordText.setSelection(passwordText.getText().toString().length());
        } else if (id == R.id.register_down_sms_license) {
            AccountUiHelper.openLicenseWebView(context);
        } else if (id == R.id.add_accounts_dialog_error_title_icon) {
            dismissErrorDialog();
        } else if (id == R.id.add_accounts_dialog_error_cancel_btn) {
            dismissErrorDialog();
        } else if (id == R.id.add_accounts_dialog_error_ok_btn) {
            // The dialog is dismissed and the login screen shown before the login view is filled
            // with the trimmed phone and the untrimmed password, and only then is login started.
            this.dismissErrorDialog();
            this.host.navigate(0);
            ((LoginView) this.host.getLoginView()).setAccount(((EditText) this.telText).getText().toString().trim());
            ((LoginView) this.host.getLoginView()).setPassword(((EditText) this.passwordText).getText().toString());
            ((LoginView) this.host.getLoginView()).login();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = this.getContext();
        telText = (EditText) findViewById(R.id.register_down_sms_tel_text);
        passwordText = (EditText) findViewById(R.id.register_down_sms_password_text);
        passwordText.setOnKeyListener(enterKeyListener);
        findViewById(R.id.register_down_sms_reg).setOnClickListener(this);
        findViewById(R.id.register_email_button).setOnClickListener(this);
        findViewById(R.id.register_down_sms_license).setOnClickListener(this);
        deleteTelButton = ((Button) this.findViewById(R.id.register_down_sms_delete_tel));
        deleteTelButton.setOnClickListener(this);
        showPasswordButton = (Button)findViewById(R.id.register_down_sms_show_password);
        showPasswordButton.setOnClickListener(this);
        deletePasswordButton = ((Button) this.findViewById(R.id.register_down_sms_delete_password));
        deletePasswordButton.setOnClickListener(this);
        licenseCheckBox = (CheckBox) findViewById(R.id.register_down_sms_auto_read_lisence);
        licenseCheckBox.setOnCheckedChangeListener(this);
        RelativeLayout phone_layout = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_down_sms_phone_layout);
        RelativeLayout psw_layout = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_down_sms_psw_layout);

        // Applies the static flag so the field and button label match the last choice, which may
        // come from another instance.
        updatePasswordVisibility();

        // Touching anywhere in the row focuses the field and opens the keyboard; returning false
        // lets the touch reach the child views as well.
        phone_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.focusView(telText);
                AccountUiHelper.showSoftInput2(context, telText);
                return false;
            }
        });
        psw_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.focusView(passwordText);
                AccountUiHelper.showSoftInput2(context, passwordText);
                return false;
            }
        });

        telText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1,
                                      int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button is shown only while the phone field has text, so clearing it
                // hides the button again.
                if (telText.getText().toString().length() > 0) {
                    deleteTelButton.setVisibility(View.VISIBLE);
                } else {
                    deleteTelButton.setVisibility(View.GONE);
                }
            }
        });

        passwordText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1,
                                      int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule for the password field's clear button.
                if (passwordText.getText().toString().length() > 0) {
                    deletePasswordButton.setVisibility(View.VISIBLE);
                } else {
                    deletePasswordButton.setVisibility(View.GONE);
                }
            }
        });
    }

    public final String getPhone() {
        return ((EditText) telText).getText().toString();
    }

    public final String getPassword() {
        return ((EditText) passwordText).getText().toString();
    }

    /**
     * Closes both dialogs through dismissDialog, unlike dismissProgressDialog and
     * dismissErrorDialog, which go through dismissDialogSafely with the context.
     */
    public final void dismissDialogs() {
        AccountUiHelper.dismissDialog(progressDialog);
        AccountUiHelper.dismissDialog(errorDialog);
    }

    public final void dismissProgressDialog() {
        AccountUiHelper.dismissDialogSafely(context, progressDialog);
    }

    private void updatePasswordVisibility() {
        if (passwordVisible) {
            passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_hide_password);
        } else {
            passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_show_password);
        }
    }

    /**
     * The license check comes first and returns with a toast, before the keyboards are hidden.
     * Phone validation runs before password validation, and the request starts only when both
     * pass.
     */
    private final void doRegister() {
        if (!licenseAccepted) {
            AccountUiHelper.showErrorToast(context, 2, 10002, 201010, "");
            return;
        }
        AccountUiHelper.hideSoftInput(context, telText);
        AccountUiHelper.hideSoftInput(context, passwordText);
        // Make sure only called once
        if (!requesting) {
            final String tel = ((EditText) telText).getText().toString();
            final String password = ((EditText) passwordText).getText().toString();
            if (AccountUiHelper.validatePhone(context, tel)) {
                if(AccountUiHelper.validatePassword(context, password)) {
                    // Set before the dialog and task are created, so a second Enter or click
                    // during this request is dropped by the guard above.
                    requesting = true;
                    progressDialog = AccountUiHelper.showLoadingDialog(context, 2);
                    progressDialog.setDismissListener(dismissListener);
                    // A new task is built for each attempt with the application context, and
                    // getRegTask returns the most recent one.
                    regTask = new SmsCodeAuth(context.getApplicationContext(),
                            host.getAccountClient(), actionListener);
                    regTask.setCallback(actionListener);
                    regTask.requestCode(tel, password);
                }
            }
        }
    }

    private final void dismissErrorDialog() {
        AccountUiHelper.dismissDialogSafely(context, errorDialog);
    }
}
