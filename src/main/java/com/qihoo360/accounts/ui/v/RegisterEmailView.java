/*
 * Builds an email registration form from an inflated layout and submits it through
 * AccountOperator. onFinishInflate wires the fields, buttons and listeners. On the first layout
 * pass in portrait it fetches an image captcha through TaskRunner. submitRegister validates the
 * input and starts a request, and registerCallback and captchaCallback report back on the host's
 * looper. The flags submitting and captchaLoading block overlapping requests. captcha holds the
 * latest captcha result. attachHost must run after inflation, because it uses accountInput, and
 * before the first layout, because onLayout reads the host.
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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.AccountOperator;
import com.qihoo360.accounts.login.TaskRunner;
import com.qihoo360.accounts.core.login.listener.RegisterListener;
import com.qihoo360.accounts.core.login.listener.TaskCallback;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.core.login.model.AuthResult;
import com.qihoo360.accounts.ui.dialog.AccountUiHelper;

public class RegisterEmailView extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    Context context;
    private ViewHost host;
    QAccountEditText accountInput;
    EditText passwordInput;
    private Button showPasswordButton;
    Button deletePasswordButton;
    private CheckBox autoReadCheckBox;
    private TextView phoneButton;
    private View captchaLayout;
    EditText captchaInput;
    Button deleteCaptchaButton;
    private ImageView captchaImageView;
    private TimeoutDialog loadingDialog;
    private Dialog errorDialog;
    /**
     * Set just before a register request starts and cleared by every registerCallback outcome and
     * by the loading dialog's dismiss listener; while it is true, submitRegister sends nothing.
     */
    private boolean submitting;
    /**
     * Set by requestCaptcha and cleared by both captchaCallback methods, so only one captcha task
     * runs at a time.
     */
    private boolean captchaLoading;
    /**
     * Stays null until the first captcha result arrives; once it is set, submitRegister reads the
     * captcha field and validates it before sending.
     */
    private AuthResult captcha;
    /**
     * Mirrors the license checkbox and starts true, so registration is allowed until the box is
     * unchecked.
     */
    private boolean autoReadLicense = true;

    /**
     * Static, so the show/hide choice is shared by every instance of this view and carries over to
     * instances created later in the same process.
     */
    private static Boolean passwordVisible = false;

    public RegisterEmailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies the shared flag to the field's transformation and the button label; onFinishInflate
     * calls it so each new instance starts in the shared state.
     */
    private void refreshPasswordVisibility() {
        if (passwordVisible) {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_hide_password);
        } else {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_show_password);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();

        if (id == R.id.register_email_auto_read_lisence) {
            autoReadLicense = isChecked;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.register_email_click) {
            submitRegister();
        } else if (id == R.id.register_email_show_password) {
            // Changing the transformation method can move the caret, so it is put back at the end
            // of the text afterwards.
            passwordVisible = !passwordVisible;
            refreshPasswordVisibility();
            passwordInput.setSelection(passwordInput.getText().toString().length());
        } else if (id == R.id.register_email_delete_password) {
            // Clearing the text fires the password TextWatcher, which hides this delete button
            // again.
            passwordInput.setText(null);
            AccountUiHelper.focusView(passwordInput);
            AccountUiHelper.showSoftInput2(context, passwordInput);
        } else if (id == R.id.register_email_delete_captcha_btn) {
            captchaInput.setText(null);
        } else if (id == R.id.register_email_captcha_imageView) {
            requestCaptcha();
        } else if (id == R.id.register_email_license) {
            AccountUiHelper.openLicenseWebView(context);
        } else if (id == R.id.register_phone_button) {
            host.navigate(3);
        } else if (id == R.id.add_accounts_dialog_error_title_icon) {
            dismissErrorDialog();
        } else if (id == R.id.add_accounts_dialog_error_cancel_btn) {
            dismissErrorDialog();
        } else if (id == R.id.add_accounts_dialog_error_ok_btn) {
            dismissErrorDialog();
            host.navigate(0);
            ((LoginView) host.getLoginView()).setAccount(accountInput.getText().toString().trim());
            ((LoginView) host.getLoginView()).setPassword(passwordInput.getText().toString());
            ((LoginView) host.getLoginView()).login();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Cached here because the listeners and helper calls below all use this field.
        context = this.getContext();

        passwordInput = (EditText) findViewById(R.id.register_email_password);
        // Enter in the password or captcha field goes through inputKeyListener, which submits the
        // form.
        passwordInput.setOnKeyListener(inputKeyListener);

        findViewById(R.id.register_email_click).setOnClickListener(this);

        phoneButton = (TextView) findViewById(R.id.register_phone_button);
        phoneButton.setOnClickListener(this);

        showPasswordButton = (Button) findViewById(R.id.register_email_show_password);
        showPasswordButton.setOnClickListener(this);

        deletePasswordButton = (Button) findViewById(R.id.register_email_delete_password);
        deletePasswordButton.setOnClickListener(this);

        captchaLayout = findViewById(R.id.register_email_captcha_layout);
        captchaInput = (EditText) findViewById(R.id.register_email_captcha_text);
        captchaInput.setOnKeyListener(inputKeyListener);

        captchaImageView = (ImageView) findViewById(R.id.register_email_captcha_imageView);
        captchaImageView.setOnClickListener(this);

        deleteCaptchaButton = (Button) findViewById(R.id.register_email_delete_captcha_btn);
        deleteCaptchaButton.setOnClickListener(this);

        findViewById(R.id.register_email_license).setOnClickListener(this);

        autoReadCheckBox = (CheckBox) findViewById(R.id.register_email_auto_read_lisence);
        autoReadCheckBox.setOnCheckedChangeListener(this);

        // Applies the static visibility before first display, so a choice made in an earlier
        // instance is kept.
        refreshPasswordVisibility();

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_email_account_layout);
        accountInput = (QAccountEditText) findViewById(R.id.register_qaet_account);
        layout.setOnKeyListener(layoutKeyListener);
        // Size the account drop-down once the layout has been measured
        layout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (layout.getMeasuredWidth() != 0) {
                    accountInput.setDropDownWidth(layout.getMeasuredWidth());
                    accountInput.setDropDownHeight((int) getResources().getDimension(R.dimen.qihoo_accounts_autocompletetext_dropdown_height));
                    layout.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });

        accountInput.setHint(R.string.qihoo_accounts_register_email_account_hint);
        accountInput.setTextColor(getResources().getColor(R.color.qihoo_accounts_black));
        accountInput.setTextListener(accountTextListener);

        final RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_email_psw_layout);

        // Both touch listeners return false, so the touch is still handled normally after focus
        // moves and the keyboard opens.
        layout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.focusView(accountInput.getEditText());
                AccountUiHelper.showSoftInput2(context, accountInput.getEditText());
                return false;
            }
        });

        layout1.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.focusView(passwordInput);
                AccountUiHelper.showSoftInput2(context, passwordInput);
                return false;
            }
        });

        // The delete button follows the field's content. Typing one character shows it; clearing
        // the field sets it to GONE, which also frees its layout space.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (passwordInput.getText().toString().length() > 0) {
                    deletePasswordButton.setVisibility(View.VISIBLE);
                } else {
                    deletePasswordButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (captchaInput.getText().toString().length() > 0) {
                    deleteCaptchaButton.setVisibility(View.VISIBLE);
                } else {
                    deleteCaptchaButton.setVisibility(View.GONE);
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

    /**
     * onLayout runs on every relayout; this flag limits the captcha fetch to the first pass.
     */
    private boolean laidOut = false;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (laidOut) {
            return;
        }
        // Needs host to be attached already. In landscape nothing is fetched here; a captcha is
        // only requested after a warning or finish callback.
        if (!host.isLandscape()) {
            requestCaptcha();
        }
        laidOut = true;
    }

    /**
     * After the account input reports an edit, focus moves on to the password field.
     */
    private final QAccountEditText.AccountTextListener accountTextListener = new QAccountEditText.AccountTextListener() {
        @Override
        public final void onEdit() {
            AccountUiHelper.focusView(passwordInput);
        }
    };


    /**
     * Closes both dialogs and clears the pending email and password values.
     */
    public final void reset() {
        AccountUiHelper.dismissDialog(loadingDialog);
        AccountUiHelper.dismissDialog(errorDialog);
        AccountUiHelper.setPendingEmail("");
        AccountUiHelper.setPendingPassword("");
    }

    /**
     * accountInput is assigned in onFinishInflate, so calling this before inflation fails; the
     * account field is prefilled with the host's phone number.
     */
    public final void attachHost(ViewHost host) {
        this.host = host;
        accountInput.setText(this.host.getPhoneNumber());
    }

    private final void submitRegister() {
        // Checked before the submitting guard, so an unchecked license box gives the toast even
        // while a request is in flight.
        if (!autoReadLicense) {
            AccountUiHelper.showErrorToast(context, 2, 10002, 201010, "");
            return;
        }

        // These two calls run on every submit attempt, including ones the submitting guard then
        // drops.
        AccountUiHelper.registerSmsObserver(context, accountInput);
        AccountUiHelper.hideSoftInput(context, passwordInput);

        if (!submitting) {
            String account = accountInput.getText().toString();
            String password = passwordInput.getText().toString();

            // If either value fails its check, the method returns and no request or loading dialog
            // is created.
            if (!AccountUiHelper.validateEmail(context, account) || !AccountUiHelper.validatePassword(context, password)) {
                return;
            }

            // The captcha field is read only once a captcha has loaded. The captcha id is sent
            // only with a non-empty code. For example, a loaded captcha with a blank field gives
            // code "" and token "", and validateImageCaptcha then decides whether to go on.
            String captchaCode = "";
            if (captcha != null) {
                captchaCode = captchaInput.getText().toString();
            }

            String captchaToken = "";
            if (captcha != null && !TextUtils.isEmpty(captchaCode)) {
                captchaToken = captcha.captchaId;
            }

            // Without a loaded captcha, captcha validation is skipped and the request is sent with
            // empty captcha values.
            if (captcha == null || AccountUiHelper.validateImageCaptcha(context, captchaCode)) {
                submitting = true;

                loadingDialog = AccountUiHelper.showLoadingDialog(context, 2);
                // The dismiss listener clears submitting, so closing the loading dialog in any way
                // allows another submit.
                loadingDialog.setDismissListener(loadingDismissListener);

                AccountOperator operator = new AccountOperator(context.getApplicationContext(), host.getAccountClient(), host.getLooper(), registerCallback);
                // Landscape asks for an auth token and portrait calls login, both with the same
                // four arguments; registerCallback handles the results of both.
                if (host.isLandscape()) {
                    operator.requestAuthToken(account, password, captchaToken, captchaCode);
                } else {
                    operator.login(account, password, captchaToken, captchaCode);
                }
            }
        }
    }

    private final void requestCaptcha() {
        if (!captchaLoading) {
            captchaLoading = true;
            new TaskRunner(context.getApplicationContext(), host.getAccountClient(), host.getLooper(), captchaCallback).start();
        }
    }

    private final void dismissErrorDialog() {
        AccountUiHelper.dismissDialogSafely(context, errorDialog);
    }

    public final void dismissLoading() {
        AccountUiHelper.dismissDialogSafely(context, loadingDialog);
    }

    /**
     * Keeps submitting in step with the loading dialog, so a dialog that closes without a callback
     * does not leave the form locked.
     */
    private final TimeoutDialog.DismissListener loadingDismissListener = new TimeoutDialog.DismissListener() {
        @Override
        public final void onDismiss(Dialog dialog) {
            submitting = false;
        }
    };

    /**
     * Attached to the account layout: Enter moves focus and the caret to the end of the password
     * field and consumes the key.
     */
    private final View.OnKeyListener layoutKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {

                AccountUiHelper.focusView(passwordInput);
                AccountUiHelper.showSoftInput2(context, passwordInput);
                passwordInput.setSelection(passwordInput.getText().toString().length());
                return true;
            }
            return false;
        }
    };

    /**
     * Enter is consumed on key down too, but the form is submitted only on ACTION_UP, so one press
     * gives one submit. The keyboard is hidden through the password field even when the key came
     * from the captcha field.
     */
    private final View.OnKeyListener inputKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                AccountUiHelper.hideSoftInput(context, passwordInput);
                passwordInput.setSelection(passwordInput.getText().toString().length());
                submitRegister();
                return true;
            }
            return false;
        }
    };

    private final RegisterListener registerCallback = new RegisterListener() {
        @Override
        public final void onError(int method, int error, String message) {
            // Clearing the flag and the loading dialog first means the user can retry as soon as
            // the error is shown.
            submitting = false;
            dismissLoading();

            // Error code 1037 gets a dialog built with the entered account name and this view. Any
            // other error is shown as a toast with the server's message.
            if (error == 1037) {
                String name = accountInput.getText().toString();
                errorDialog = AccountUiHelper.showErrorDialog(context, RegisterEmailView.this,
                        2, method, 201014, name);
            } else {
                AccountUiHelper.showErrorToast(context,
                        2, method, error, message);
            }

            host.getResultHandler();
        }

        @Override
        public final void onSuccess(AccountInfo accountInfo) {
            // The returned account info is used to log in through the helper and is then passed to
            // the host's result handler.
            submitting = false;
            AccountUiHelper.loginWithCredentials(host, context, accountInfo);
            host.getResultHandler().onResult(accountInfo);
        }

        @Override
        public final void onAuthToken(String mailUrl) {
            if (TextUtils.isEmpty(mailUrl)) {
                // Fall back to the mail host of the entered address
                String account = accountInput.getText().toString();
                mailUrl = "http://mail." + account.substring(account.indexOf("@") + 1, account.length());
            }

            AccountUiHelper.setPendingMailUrl(mailUrl);
            submitting = false;
            dismissLoading();

            ((TextView) host.getRegisterView().findViewById(R.id.register_email_addr)).setText(accountInput.getText());
            AccountUiHelper.setPendingEmail(accountInput.getText().toString());
            AccountUiHelper.setPendingPassword(passwordInput.getText().toString());

            host.navigate(5);
        }

        @Override
        public final void onWarning(int method, int error, String message) {
            submitting = false;
            dismissLoading();
            // A warning also fetches a new captcha, so a fresh image replaces the one just used;
            // requestCaptcha's guard prevents a second task if one is already running.
            requestCaptcha();

            if (!TextUtils.isEmpty(message)) {
                AccountUiHelper.showErrorToast(context,
                        2, method, error, message);
            }
        }

        @Override
        public final void onFinish() {
            submitting = false;
            dismissLoading();
            // Fetches a new captcha after each finished request, in both orientations.
            requestCaptcha();
        }
    };

    private final TaskCallback captchaCallback = new TaskCallback() {
        @Override
        public void onStart() {
            // Clears the loading flag and shows a toast as soon as the task reports its start.
            captchaLoading = false;

            AccountUiHelper.showErrorToast(context,
                    1, 10002, 201011, "");
        }

        @Override
        public void onResult(AuthResult result) {
            captchaLoading = false;
            // Storing the result makes the captcha field required in submitRegister from now on,
            // and the captcha row is made visible.
            captcha = result;
            captchaLayout.setVisibility(View.VISIBLE);

            final byte[] imageData = captcha.imageData;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at full colour depth with no downsampling; marking the bitmap as high
                // density makes drawing scale it relative to that density.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 1;
                Bitmap map = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                map.setDensity(DisplayMetrics.DENSITY_HIGH);

                captchaImageView.setImageBitmap(map);
                captchaImageView.setAdjustViewBounds(true);
                // The image is kept within the size of the show-password button. adjustViewBounds
                // keeps the view sized to the image, and FIT_XY stretches the bitmap to fill it.
                captchaImageView.setMaxHeight(showPasswordButton.getHeight());
                captchaImageView.setMaxWidth(showPasswordButton.getWidth());
                captchaImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } catch (Throwable e) {
            }
        }
    };
}
