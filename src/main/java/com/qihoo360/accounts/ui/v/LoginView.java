/*
 * Drives an Android login form. It binds the account, password and captcha inputs after inflation,
 * validates them, and hands a login request to a LoginManager. The LoginManager's LoginListener
 * callbacks dismiss the loading dialog, show errors, fetch a captcha, start email activation, or
 * pass the signed-in account to the host. Captcha images come from a TaskRunner whose callback
 * reveals the captcha row and draws the decoded bitmap. The loggingIn and captchaRequesting flags
 * keep at most one login and one captcha fetch in flight, and onFinishInflate must run before
 * setNavigator or login because it binds the views and context they use.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.LoginManager;
import com.qihoo360.accounts.login.TaskRunner;
import com.qihoo360.accounts.core.login.listener.LoginListener;
import com.qihoo360.accounts.core.login.listener.TaskCallback;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.core.login.model.AuthResult;
import com.qihoo360.accounts.ui.dialog.AccountUiHelper;

import org.json.JSONObject;

public class LoginView extends LinearLayout implements View.OnClickListener{
    private ViewHost navigator;

    QAccountEditText accountEdit;
    EditText passwordEdit;
    private TextView titleView;
    Button deletePasswordButton;
    private Button showPasswordButton;
    /**
     * Static, so the show or hide choice is shared by every LoginView and carries over to a newly
     * inflated view for the life of the process.
     */
    private static boolean showPassword = false;
    private View captchaLayout;
    EditText captchaEdit;
    Button deleteCaptchaButton;
    private ImageView captchaImage;
    private Dialog errorDialog;
    /**
     * True from the moment a request is sent until a LoginListener callback or the loading
     * dialog's dismissal clears it; login() returns early while it is set.
     */
    private boolean loggingIn;
    /**
     * Stops requestCaptcha from starting a second TaskRunner while one is pending; the captcha
     * callback clears it.
     */
    private boolean captchaRequesting;
    /**
     * Set by the first captcha result and never cleared in this class, so once a captcha has been
     * shown every later login must carry captcha text, and a failed login fetches a fresh image.
     */
    private AuthResult captchaInfo;
    /**
     * Assigned in onFinishInflate, so it is null until inflation finishes.
     */
    Context context;

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 更改密码显示状态
     */
    private void updatePasswordView() {
        // Plain-text mode uses a transformation that only hides line breaks; the button label
        // always names the opposite action.
        if (showPassword) {
            this.passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            this.showPasswordButton.setText(R.string.qihoo_accounts_hide_password);
        } else {
            this.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.showPasswordButton.setText(R.string.qihoo_accounts_show_password);
        }
    }

    private final QAccountEditText.AccountTextListener accountEditListener=new QAccountEditText.AccountTextListener() {
        @Override
        public void onEdit() {
            // Moves focus on to the password field when the account control reports an edit.
            AccountUiHelper.focusView(passwordEdit);
        }
    };

    private final TimeoutDialog.DismissListener dialogListener = new TimeoutDialog.DismissListener() {
        @Override
        public final void onDismiss(Dialog dialog) {
            // Clearing the flag on dismissal lets the user try again once the loading dialog
            // closes, however it is closed, even if no login callback has arrived.
            loggingIn = false;
        }
    };


    private final OnKeyListener layoutKeyListener = new OnKeyListener() {
        final public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter on the account row jumps to the password field with the caret at the end;
            // key-down and key-up are both consumed, so Enter never reaches the row's default
            // handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                AccountUiHelper.focusView(passwordEdit);
                AccountUiHelper.showSoftInput2(context, passwordEdit);
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                return true;
            }

            return false;
        }
    };

    private final OnKeyListener editKeyListener = new OnKeyListener() {
        final public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // The Enter key-down is swallowed and only the key-up triggers login, so one key
                // press sends one request. The password and captcha fields share this listener.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                AccountUiHelper.hideSoftInput(context, passwordEdit);
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                login();
                result = true;
            }
            return result;
        }
    };



    private final LoginListener loginCallback = new LoginListener() {

        @Override
        public final void onNeedVerify() {
            // Every callback clears loggingIn first, so the form accepts a new attempt whatever
            // the outcome.
            loggingIn = false;
            dismissLoading();
            requestCaptcha();
        }

        @Override
        public final void onFailure(final int type, final int errNo, final String errMsg, JSONObject infoJSON) {
            loggingIn = false;
            dismissLoading();
            // Once a captcha is in use, a failed attempt fetches a new image.
            if (LoginView.this.captchaInfo != null) {
                requestCaptcha();
            }

            LoginView.this.navigator.getLoginCallback();
            // For error 5009 the server's restTimes count picks the message. For example, "3"
            // gives the first string, then 3, then the last string. A missing or non-numeric
            // value, or one outside 0 to 5, falls through to the server's own message.
            if (errNo == 5009 && infoJSON != null ) {
                // 显示剩余次数
                int restTimes = -1;
                try {
                    restTimes = Integer.parseInt(infoJSON.optString("restTimes", "-1"));
                } catch (Exception e) {

                }

                if (restTimes <= 5 && restTimes >= 0) {
                    String errMsg1 = context.getResources().getString(
                            R.string.qihoo_accounts_login_pwd_error_first)
                            + restTimes
                            + context.getResources().getString(
                            R.string.qihoo_accounts_login_pwd_error_last);
                    AccountUiHelper.showErrorToast(context, 1, type, errNo, errMsg1);
                    return;
                }
            }
            AccountUiHelper.showErrorToast(context, 1, type, errNo, errMsg);

        }

        @Override
        public final void onSuccess(AccountInfo loginedAccount) {
            loggingIn = false;
            // Unlike the other callbacks this one does not dismiss the loading dialog. Credentials
            // are stored through the helper before the host's login callback receives the account.
            AccountUiHelper.loginWithCredentials(navigator, context, loginedAccount);
            navigator.getLoginCallback().onLogin(loginedAccount);
        }

        @Override
        public final void onNeedEmailActive(final String account, String loginUrl) {
            loggingIn = false;
            dismissLoading();
            // Without a server-supplied address, one is built from the text after '@' in the typed
            // account. With no '@', indexOf gives -1, so the whole typed text becomes the host
            // part.
            if (TextUtils.isEmpty(loginUrl)) {
                final String email = accountEdit.getText().toString();
                int index = email.indexOf("@");
                loginUrl = "http://mail." + email.substring(index + 1, email.length());
            }
            AccountUiHelper.setPendingMailUrl(loginUrl);
            AccountUiHelper.setPendingEmail(account);
            // The pending address and account are kept in the helper so that the dialog's OK
            // button can later fill the email activation screen.
            errorDialog = AccountUiHelper.showErrorDialog(context, LoginView.this, 1, 10002, 20109, "");
        }

        @Override
        public final void onNeedCaptcha() {
            loggingIn = false;
            dismissLoading();
            requestCaptcha();
            // Unlike onNeedVerify, this path also shows a short toast saying a captcha is
            // required.
            final CharSequence hint = getResources().getText(R.string.qihoo_accounts_login_error_captcha);
            Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
        }

    };

    private final TaskCallback captchaCallback = new TaskCallback() {

        @Override
        public final void onStart() {
            captchaRequesting = false;
            AccountUiHelper.showErrorToast(context, 1, 10002, 201011, "");
        }

        @Override
        public final void onResult(AuthResult authInfo) {
            final LoginView self = LoginView.this;
            captchaRequesting = false;
            captchaInfo = authInfo;
            // The captcha row is revealed before decoding, so it appears even if the image cannot
            // be drawn.
            captchaLayout.setVisibility(View.VISIBLE);

            // The decoded image gets density 240 and is capped to the show-password button's
            // current size, with FIT_XY stretching it to fill. Any decode or layout failure is
            // swallowed, which leaves the row visible without a new image.
            final byte[] imageData = authInfo.imageData;
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 1;
                final Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                bm.setDensity(240);
                self.captchaImage.setImageBitmap(bm);
                self.captchaImage.setAdjustViewBounds(true);
                self.captchaImage.setMaxHeight(self.showPasswordButton.getHeight());
                self.captchaImage.setMaxWidth(self.showPasswordButton.getWidth());
                self.captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
            } catch (Throwable t) {

            }
        }

    };
    /**
     * Replaced on each login; dismissDialogs and dismissLoading close only the most recently shown
     * dialog.
     */
    public TimeoutDialog loadingDialog;






    /**
     * Starts a captcha fetch on the application context through the host's client and looper,
     * unless one is already pending.
     */
    private final void requestCaptcha() {
        if (captchaRequesting == false) {
            captchaRequesting = true;
            new TaskRunner(this.context.getApplicationContext(), navigator.getAccountClient(), navigator.getLooper(), captchaCallback).start();
        }
    }

    private void dismissErrorDialog(){
        AccountUiHelper.dismissDialogSafely(context, errorDialog);
    }

    public final String getAccount() {
        return accountEdit.getText().toString();
    }

    /**
     * Requires onFinishInflate to have run, because it writes into accountEdit. It fills in the
     * host's phone number before setting up the account control.
     */
    public final void setNavigator(ViewHost navigator) {
        this.navigator = navigator;

        accountEdit.setText(navigator.getPhoneNumber());
        accountEdit.setup();
        accountEdit.setNavigator(navigator);
    }

    public final void setAccount(String account) {
        accountEdit.setText(account);
    }



    public final void login() {
        // The keyboards are hidden before the in-progress check, so a repeated tap still closes
        // them.
        AccountUiHelper.hideSoftInput(context, accountEdit);
        AccountUiHelper.hideSoftInput(context, passwordEdit);
        if (loggingIn == true) {
            return;
        }

        final String username = accountEdit.getText().toString();
        final String password = passwordEdit.getText().toString();
        // If either check fails, the attempt ends with no request sent.
        if (AccountUiHelper.validateLoginUsername(context, username) == false
                || AccountUiHelper.validatePasswordLength(context, password) == false) {
            return;
        }
        String captchaText = "";
        if (captchaInfo != null) {
            captchaText = captchaEdit.getText().toString();
        }

        String captchaId = "";
        // The captcha id is sent only with non-empty captcha text; otherwise both stay empty
        // strings.
        if (captchaInfo != null && TextUtils.isEmpty(captchaText) == false) {
            captchaId = captchaInfo.captchaId;
        }

        // While a captcha is shown, its text must also pass validation before anything is sent.
        if (captchaInfo != null && AccountUiHelper.validateImageCaptcha(context, captchaText) == false) {
            return;
        }
        // The flag is set before the dialog and the request, so a second tap during the call is
        // ignored; the dialog's dismiss listener clears it again.
        loggingIn = true;
        loadingDialog = AccountUiHelper.showLoadingDialog(context, 1);
        loadingDialog.setDismissListener(dialogListener);
        new LoginManager(this.context.getApplicationContext(), navigator.getAccountClient(),
                navigator.getLooper(), loginCallback).login(username, password, captchaId, captchaText, "q");

    }



    public final void setPassword(String password) {
        passwordEdit.setText(password);
    }

    public final void dismissDialogs() {
        // Closes both dialogs through the plain helper, whereas dismissLoading and
        // dismissErrorDialog use the context-aware variant.
        AccountUiHelper.dismissDialog(loadingDialog);
        AccountUiHelper.dismissDialog(errorDialog);
    }
    public final void dismissLoading() {
        AccountUiHelper.dismissDialogSafely(context, loadingDialog);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_click){
            login();
        } else if (v.getId() == R.id.login_quick_register) {
            // Register mode selects which of two navigation targets the quick-register link opens.
            if (navigator.isRegisterMode()) {
                navigator.navigate(2);
            } else {
                navigator.navigate(3);
            }
        } else if (v.getId() == R.id.login_delete_password) {
            passwordEdit.setText(null);
            AccountUiHelper.focusView(passwordEdit);
            AccountUiHelper.showSoftInput2(context, passwordEdit);
        } else if (v.getId() == R.id.login_show_password) {
            // Flips the shared static flag, reapplies the transformation, and puts the caret at
            // the end of the password.
            LoginView.showPassword = !LoginView.showPassword;
            updatePasswordView();
            passwordEdit.setSelection(passwordEdit.getText().toString().length());
        } else if(v.getId() == R.id.login_delete_captcha_btn){
            captchaEdit.setText(null);
        } else if (v.getId() == R.id.login_captcha_imageView) {
            requestCaptcha();
        } else if (v.getId() == R.id.login_forget_password) {
            // An empty account or a valid phone number opens the in-app recovery screen, filled in
            // with the trimmed text. Any other account opens the web recovery page for that
            // account.
            if (TextUtils.isEmpty(getAccount().trim())
                    || AccountUiHelper.isValidPhone(getAccount().trim())) {
                ((FindPwdByMobileView) navigator.getFooterView()).setPhone(getAccount()
                        .trim());
                navigator.navigate(6);
            } else {
                final String account = getAccount().trim();
                AccountUiHelper.openFindPasswordWebView(context, account);
            }
        } else if (v.getId() == R.id.add_accounts_dialog_error_title_icon) {
            dismissErrorDialog();
        } else if (v.getId() == R.id.add_accounts_dialog_error_cancel_btn) {
            dismissErrorDialog();
        } else if (v.getId() == R.id.add_accounts_dialog_error_ok_btn) {
            // Closes the dialog, fills the register email screen with the pending email, and
            // navigates there.
            dismissErrorDialog();
            final RegisterEmailActiveView emailActiveView = (RegisterEmailActiveView) navigator
                    .getRegisterView();
            // Sets the register screen's sending flag and saves the typed password alongside the
            // pending email before navigating there.
            RegisterEmailActiveView.setSendingFlag(true);
            final TextView phoneView = (TextView) emailActiveView
                    .findViewById(R.id.register_email_addr);

            phoneView.setText(AccountUiHelper.getPendingEmail());
            AccountUiHelper.setPendingPassword(passwordEdit.getText().toString());
            navigator.navigate(5);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The context and every view must be bound here before setNavigator or login can run,
        // since both read these fields.
        context = getContext();
        // 输入密码窗口
        passwordEdit = (EditText) findViewById(R.id.login_password);
        passwordEdit.setOnKeyListener(editKeyListener);

        findViewById(R.id.login_click).setOnClickListener(this);
        findViewById(R.id.login_quick_register).setOnClickListener(this);
        // 登录
        titleView = (TextView) findViewById(R.id.qihoo_accounts_top_title);
        titleView.setText(R.string.qihoo_accounts_login_top_title);

        // 删除密码
        deletePasswordButton = (Button) findViewById(R.id.login_delete_password);
        deletePasswordButton.setOnClickListener(this);
        // 显示密码
        showPasswordButton = (Button) findViewById(R.id.login_show_password);
        showPasswordButton.setOnClickListener(this);

        // 显示验证码布局
        captchaLayout = findViewById(R.id.login_captcha_layout);
        // 输入验证码窗口
        captchaEdit = (EditText) findViewById(R.id.login_captcha_text);
        captchaEdit.setOnKeyListener(editKeyListener);
        // 删除验证码
        deleteCaptchaButton = (Button) findViewById(R.id.login_delete_captcha_btn);
        deleteCaptchaButton.setOnClickListener(this);
        // 显示验证码
        captchaImage = (ImageView) findViewById(R.id.login_captcha_imageView);
        captchaImage.setOnClickListener(this);
        // 忘记密码
        findViewById(R.id.login_forget_password).setOnClickListener(this);


        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.qihoo_accounts_login_account_layout);
        // 输入账号窗口
        accountEdit = (QAccountEditText) findViewById(R.id.login_qaet_account);
        layout.setOnKeyListener(layoutKeyListener);
        // A touch anywhere on the account row focuses its inner edit text and opens the keyboard;
        // returning false lets the touch carry on to the children.
        layout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                AccountUiHelper.focusView(accountEdit.getEditText());
                AccountUiHelper.showSoftInput2(context, accountEdit.getEditText());
                return false;
            }
        });

        // The dropdown is sized to the row only once the row has a non-zero measured width. The
        // listener then removes itself, and returning true never holds back drawing.
        layout.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    public boolean onPreDraw() {
                        if (layout.getMeasuredWidth() != 0) {
                            accountEdit.setDropDownWidth(layout.getMeasuredWidth());
                            accountEdit.setDropDownHeight((int) getResources().getDimension(
                                    R.dimen.qihoo_accounts_autocompletetext_dropdown_height));
                            layout.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        return true;
                    }
                });

        accountEdit.setHint(R.string.qihoo_accounts_login_account_hint);
        accountEdit.setTextColor(getResources().getColor(R.color.qihoo_accounts_black));
        accountEdit.setTextListener(accountEditListener);
        // Applies the static show-password state to this view, so it matches the last toggle made
        // in any LoginView.
        updatePasswordView();
        RelativeLayout pswRelativeLayout = (RelativeLayout) LoginView.this.findViewById(R.id.qihoo_accounts_login_psw_layout);
        // A touch on the password row focuses the password field and opens the keyboard; returning
        // false keeps normal touch handling.
        pswRelativeLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                AccountUiHelper.focusView(passwordEdit);
                AccountUiHelper.showSoftInput2(context, passwordEdit);
                return false;
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The delete button is visible only while the password has text, so clearing the
                // password by any route hides it.
                if (passwordEdit.getText().toString().length() > 0) {
                    deletePasswordButton.setVisibility(View.VISIBLE);

                } else {
                    deletePasswordButton.setVisibility(View.GONE);
                }
            }
        });

        captchaEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The captcha delete button follows the same rule, visible only while captcha text
                // is present.
                if (captchaEdit.getText().toString().length() > 0) {
                    deleteCaptchaButton.setVisibility(View.VISIBLE);

                } else {
                    deleteCaptchaButton.setVisibility(View.GONE);
                }
            }
        });
    }




}
