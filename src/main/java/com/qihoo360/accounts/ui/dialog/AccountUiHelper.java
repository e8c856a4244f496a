/*
 * Static helpers shared by the login and registration screens: they build and show error and
 * loading dialogs, show validation toasts, move the soft keyboard and focus, run the SMS resend
 * countdown, watch the SMS content provider and launch web pages. Error text flows through
 * buildErrorMessage, which writes the static errorTitle and errorMessage fields that
 * showErrorDialog and showErrorToast then read, so it must run before those fields are used.
 * Several helpers cast the Context to Activity and so need an Activity context. Validators show a
 * toast on failure and return false, and the table-driven ones share validateWithRules.
 */
package com.qihoo360.accounts.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.common2.DualSimUtils;
import com.qihoo360.accounts.common2.IntentResolver;
import com.qihoo360.accounts.common2.PasswordChecker;
import com.qihoo360.accounts.ui.a.WebViewActivity;
import com.qihoo360.accounts.ui.v.TimeoutDialog;
import com.qihoo360.accounts.ui.v.ViewHost;

/**
 * 登录/注册的通用方法：错误/加载对话框、输入校验、软键盘、短信倒计时等。
 */
public final class AccountUiHelper {

    /**
     * Only one countdown is shared by all callers, because startSmsCountdown cancels this timer
     * before replacing it.
     */
    private static CountDownTimer sSmsCountDownTimer;

    /**
     * Holds the one observer registered by registerSmsObserver, so that unregisterSmsObserver can
     * find and remove it later.
     */
    private static SmsContentObserver sSmsObserver;

    /**
     * Rows of {error code, string resource id} searched by buildErrorMessage for error sources
     * 10001 and 10002; a code with no row gets the bracketed default message.
     */
    private static final int[][] mServerErrorMessages = new int[][] {};

    /**
     * Rows read by validateWithRules for validatePassword and validatePasswordLength.
     */
    private static final int[][] mPasswordErrorMessages = new int[][] {};

    private static final int[][] mPhoneErrorMessages = new int[][] {};

    private static final int[][] mEmailErrorMessages = new int[][] {};

    /**
     * Set only on some paths of buildErrorMessage and never reset, so a title from an earlier
     * error stays when the current loginType and errorCode choose none.
     */
    private static String errorTitle = "";

    /**
     * Written on every path of buildErrorMessage, so it always holds the latest call's text.
     */
    private static String errorMessage = "";

    /**
     * The title icon and both buttons share one listener, which must tell them apart by view id.
     * Returns null without showing when the activity is finishing, so callers must check for null
     * before dismissing.
     */
    public static Dialog showErrorDialog(Context context, View.OnClickListener listener, int loginType, int errorSource,
                    int errorCode, String errorMsg) {
        View errorDlgView = ((Activity) context).getLayoutInflater().inflate(
                R.layout.qihoo_accounts_dialog_do_error, null, false);
        errorDlgView.findViewById(R.id.add_accounts_dialog_error_title_icon).setOnClickListener(listener);
        Button cancel = (Button)errorDlgView.findViewById(R.id.add_accounts_dialog_error_cancel_btn);
        cancel.setOnClickListener(listener);
        Button ok = (Button)errorDlgView.findViewById(R.id.add_accounts_dialog_error_ok_btn);
        ok.setOnClickListener(listener);
        TextView titleTv = (TextView)errorDlgView.findViewById(R.id.add_accounts_dialog_error_title_text);
        TextView messageTv = (TextView)errorDlgView.findViewById(R.id.add_accounts_dialog_error_message_text);

        // The errorCode checks below run after this one and replace these labels when they match,
        // so the code-specific labels take priority over loginType 6.
        if (loginType == 6) {
            ok.setText(R.string.qihoo_accounts_dialog_error_btn_confirm_active);
            cancel.setText(R.string.qihoo_accounts_dialog_error_btn_cancel_active);
        }
        if (errorCode == 201013
                || errorCode == 201012) {
            ok.setText(R.string.qihoo_accounts_dialog_error_btn_confirm_reg);
            cancel.setText(R.string.qihoo_accounts_dialog_error_btn_cancel_reg);
        } else if (errorCode == 201014) {
            ok.setText(R.string.qihoo_accounts_dialog_error_btn_confirm_reg);
            cancel.setText(R.string.qihoo_accounts_dialog_error_btn_cancel_reg);
        } else if (errorCode == 20109) {
            ok.setText(R.string.qihoo_accounts_dialog_error_btn_confirm_login_active);
            cancel.setText(R.string.qihoo_accounts_dialog_error_btn_cancel_login_active);
        }

        // Must come before the two setText calls, since it fills the static fields they read.
        buildErrorMessage(context, loginType, errorSource, errorCode, errorMsg);
        titleTv.setText(errorTitle);
        messageTv.setText(errorMessage);

        // For these codes the message becomes head + errorMessage + tail, with only the
        // errorMessage part colored green; for example, a 5-char head and an 11-char message color
        // characters 5 to 16.
        if (errorCode == 201012
                || errorCode == 201013) {
            String text_tail = context.getResources().getString(
                    R.string.qihoo_accounts_dialog_error_reg_message_default_last);
            String text_head = context.getResources().getString(
                    R.string.qihoo_accounts_dialog_error_reg_mobile_message_default_first);
            String showText = text_head + errorMessage + text_tail;
            SpannableStringBuilder style = new SpannableStringBuilder(showText);
            style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.qihoo_accounts_green)),
                            text_head.length(), text_head.length() + errorMessage.length(),
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            messageTv.setText(style);
        } else if (errorCode == 201014) {
            String text_tail = context.getResources().getString(
                    R.string.qihoo_accounts_dialog_error_reg_message_default_last);
            String text_head = context.getResources().getString(
                    R.string.qihoo_accounts_dialog_error_reg_email_message_default_first);
            String showText = text_head + errorMessage + text_tail;
            SpannableStringBuilder style = new SpannableStringBuilder(showText);
            style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.qihoo_accounts_green)),
                            text_head.length(), text_head.length() + errorMessage.length(),
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            messageTv.setText(style);
        }

        Dialog errorDlg = null;
        errorDlg = new Dialog(context,
                R.style.qihoo_accounts_dialog_style);
        errorDlg.setCanceledOnTouchOutside(false);
        errorDlg.setContentView(errorDlgView);
        // Width is the screen width minus a 20dp margin on each side, from getDialogWidth, and
        // height wraps the content.
        errorDlg.getWindow().setLayout(getDialogWidth(context), LayoutParams.WRAP_CONTENT);
        // Showing a dialog on a finishing activity can throw a window token error, so the dialog
        // is dropped and null is returned.
        if (!((Activity) context).isFinishing()) {
            errorDlg.show();
        } else {
            errorDlg = null;
        }
        return errorDlg;
    }

    /**
     * mode chooses the label: 1 login, 2 register, 3 commit, 5 send, 4 send again, 7 loading; any
     * other mode keeps the layout's own text. Mode 4 also gets the shorter timeout.
     */
    public static TimeoutDialog showLoadingDialog(Context context, int mode) {
        View loadingDlgView = ((Activity) context).getLayoutInflater().inflate(
                R.layout.qihoo_accounts_dialog_doing, null, false);
        View rotateView = loadingDlgView.findViewById(R.id.dialog_rotate_layout);
        rotateView.setVisibility(View.GONE);
        rotateView.setVisibility(View.VISIBLE);

        TextView rotateTv = (TextView)rotateView.findViewById(R.id.dialog_rotate_text);

        if (mode == 1) {
            rotateTv.setText(R.string.qihoo_accounts_dialog_doing_login);
        } else if (mode == 2) {
            rotateTv.setText(R.string.qihoo_accounts_dialog_doing_register);
        } else if (mode == 3) {
            rotateTv.setText(R.string.qihoo_accounts_dialog_doing_commit);
        } else if (mode == 5) {
            rotateTv.setText(R.string.qihoo_accounts_dialog_doing_send);
        } else if (mode == 4) {
            rotateTv.setText(R.string.qihoo_accounts_dialog_doing_send_again);
        } else if (mode == 7) {
            rotateTv.setText(R.string.qihoo_accounts_dialog_doing_loading);
        }

        // A linear interpolator keeps the spinner turning at a constant speed instead of easing in
        // and out on each turn.
        Animation rotateAni = AnimationUtils.loadAnimation(context, R.anim.qihoo_accounts_logining_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAni.setInterpolator(lin);
        ImageView rotateImg = (ImageView) rotateView.findViewById(R.id.dialog_rotate_image);
        if (rotateAni != null) {
            rotateImg.startAnimation(rotateAni);
        }

        TimeoutDialog loadingDlg = null;
        loadingDlg = new TimeoutDialog(context,
                R.style.qihoo_accounts_dialog_style);
        if (mode == 4) {
            loadingDlg.setShortTimeout();
        }
        loadingDlg.setContentView(loadingDlgView);
        // Not cancelable, so the back key cannot close it; close it with dismissDialog or
        // dismissDialogSafely, which also stop its timeout.
        loadingDlg.setCancelable(false);
        loadingDlg.getWindow().setLayout(getDialogWidth(context), LayoutParams.WRAP_CONTENT);
        if (!((Activity) context).isFinishing()) {
            loadingDlg.show();
        } else {
            loadingDlg = null;
        }
        return loadingDlg;
    }

    /**
     * Uses only errorMessage from buildErrorMessage; the title it builds is not shown in the
     * toast.
     */
    public static void showErrorToast(Context context, int loginType, int errorSource, int errorCode, String errorMsg) {
        buildErrorMessage(context, loginType, errorSource, errorCode, errorMsg);
        Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Hides the keyboard for the window that holds view; a null context or view makes it do
     * nothing.
     */
    public static void hideSoftInput(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Disables the button and counts down 120 s in 1 s ticks. Each tick shows head text + whole
     * seconds left + tail text, so 95400 ms left shows 95. onFinish re-enables the button and
     * restores its send label.
     */
    public static void startSmsCountdown(final Context mContext, final Button mBtn) {
        mBtn.setClickable(false);
        mBtn.setEnabled(false);
        // Cancelling first stops an older timer from writing into a button while the new one runs.
        if (sSmsCountDownTimer != null) {
            sSmsCountDownTimer.cancel();
        }
        sSmsCountDownTimer = new CountDownTimer(120 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mBtn.setText(mContext.getResources().getString(
                                R.string.qihoo_accounts_register_down_sms_captcha_send_time_first)
                                + millisUntilFinished
                                / 1000
                                + mContext.getResources().getString(
                                                R.string.qihoo_accounts_register_down_sms_captcha_send_time_last));
            }

            @Override
            public void onFinish() {
                mBtn.setClickable(true);
                mBtn.setEnabled(true);
                mBtn.setText(mContext.getResources().getString(
                                R.string.qihoo_accounts_register_down_sms_captcha_send_click));
            }
        };
        sSmsCountDownTimer.start();
    }

    /**
     * Registers for changes under the SMS provider URI with descendants included, so changes below
     * that path also notify. Any earlier observer is removed first, and the caller must call
     * unregisterSmsObserver when the screen goes away.
     */
    public static void registerSmsObserver(final Context mContext, final EditText editText) {
        unregisterSmsObserver(mContext);
        sSmsObserver = new SmsContentObserver(mContext, editText);
        ContentResolver resolver = mContext.getContentResolver();
        resolver.registerContentObserver(Uri.parse("content://sms/"), true, sSmsObserver);
    }

    public static void unregisterSmsObserver(Context context) {
        if (sSmsObserver != null) {
            // Clearing the field makes a second call a no-op instead of unregistering twice.
            context.getContentResolver().unregisterContentObserver(sSmsObserver);
            sSmsObserver = null;
        }
    }

    /**
     * Runs the same constant-speed spin as the loading dialog on any image view.
     */
    public static void startRotateAnimation(Context context, ImageView rotateImg) {
        Animation rotateAni = AnimationUtils.loadAnimation(context, R.anim.qihoo_accounts_logining_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAni.setInterpolator(lin);
        if (rotateAni != null) {
            rotateImg.startAnimation(rotateAni);
        }
    }

    /**
     * Both focusable flags are set first because requestFocus fails on a view that cannot take
     * focus; requestFocusFromTouch also leaves touch mode before asking for focus.
     */
    public static void focusView(final View view) {
        if (view != null) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.requestFocusFromTouch();
        }
    }

    public static void loginWithCredentials(ViewHost viewHost, Context context, AccountInfo accountInfo) {
        // Only accountInfo.uid comes from the login result; the other constructor arguments are
        // fixed placeholder strings and null.
        final QihooAccount user = new QihooAccount("noused", accountInfo.uid, "noused", "noused", null);
        viewHost.getAccountSettings().saveAccount(context, user);
    }

    /**
     * True only when exactly one SIM is ready, so zero or two ready SIMs give false; DualSimUtils
     * is initialised on each call before counting.
     */
    public static boolean isAccountSupported(Context context) {
        DualSimUtils.init(context);
        int simNum = DualSimUtils.countReadySims(context);
        if (simNum == 1) {
            return true;
        }
        return false;
    }

    /**
     * rules 每一行为 {校验码, 提示文案id}，文案id为0表示校验通过；未匹配时提示 defaultMessage。
     */
    private static boolean validateWithRules(Context context,
                                             int query, int[][] rules, int defaultMessage) {
        // success turns true only when the first matching row has message id 0; the break stops
        // the search at the first row whose code matches.
        boolean success = false;
        boolean matched = false;
        for (int i = 0; i < rules.length; i++) {
            if (query == rules[i][0]) {
                matched = true;
                if (rules[i][1] == 0) {
                    success = true;
                } else {
                    Toast toast = Toast.makeText(context, context.getResources().getString
                                (rules[i][1]), Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            }
        }
        // A code with no row shows defaultMessage and the method returns false.
        if (!matched) {
            Toast toast = Toast.makeText(context, context.getResources().getString
                    (defaultMessage), Toast.LENGTH_LONG);
            toast.show();
        }
        return success;
    }

    /**
     * The checker's result code is mapped through the password table, and a code with no row shows
     * the empty-password message.
     */
    public static boolean validatePassword(Context context, String password) {
        int errorCode = PasswordChecker.checkPassword(password);
        return validateWithRules(context, errorCode, mPasswordErrorMessages,
                R.string.qihoo_accounts_valid_password_error_null);
    }

    /**
     * Shows no toast; a checker result of 0 means valid.
     */
    public static boolean isValidPhone(String phone) {
        return PasswordChecker.checkPhoneNumber(phone) == 0;
    }

    /**
     * Opens the in-app web view, passing the title and URL as the "title" and "url" extras.
     */
    public static void openLicenseWebView(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title",
                context.getResources().getString(R.string.qihoo_accounts_webview_lisence));
        intent.putExtra("url", "https://accounts.example/reg/protocol");
        context.startActivity(intent);
    }

    /**
     * Title: loginType 2 with one of the three registration codes, or loginType 6, picks a title,
     * and code 20109 overrides either. loginType 6 also switches the default message. Message:
     * source 10000 uses errorMsg when it is not empty, sources 10001 and 10002 use the table, and
     * any other source gets "[source, code]" plus the default; for example, source 10003 and code
     * 5 give "[10003, 5]" followed by the default text.
     */
    private static void buildErrorMessage(Context context, int loginType, int errorSource, int errorCode,
                    String errorMsg) {
        int defaultCode = R.string.qihoo_accounts_dialog_error_message_default;

        if (loginType == 2) {
            if (errorCode == 201013
                || errorCode == 201012
                || errorCode == 201014) {
                errorTitle = context.getResources().getString(R.string.qihoo_accounts_dialog_error_reg_title)
                        .toString();
            }
        } else if (loginType == 6) {
            errorTitle = context.getResources().getString(R.string.qihoo_accounts_dialog_error_active_title)
                    .toString();
            defaultCode = R.string.qihoo_accounts_dialog_error_message_active;
        }

        if (errorCode == 20109) {
            errorTitle = context.getResources().getString(R.string.qihoo_accounts_dialog_error_login_title)
                    .toString();
        }

        if (errorSource == 10000) {
            if (!TextUtils.isEmpty(errorMsg)) {
                errorMessage = errorMsg;
            } else {
                errorMessage = "[" + errorSource + ", " + errorCode + "]";
                errorMessage += context.getResources().getString(defaultCode);
            }
        } else if (errorSource == 10001
                || errorSource == 10002) {
            int i = 0;
            for (i = 0; i < mServerErrorMessages.length; i++) {
                if (errorCode == mServerErrorMessages[i][0]) {
                    errorMessage = context.getResources().getString(mServerErrorMessages[i][1]);
                    break;
                }
            }

            // i equals the table length only when the loop ends without a break, which means no
            // row matched.
            if (i == mServerErrorMessages.length) {
                errorMessage = "[" + errorSource + ", " + errorCode + "]";
                errorMessage += context.getResources().getString(defaultCode).toString();
            }
        } else {
            errorMessage = "[" + errorSource + ", " + errorCode + "]";
            errorMessage += context.getResources().getString(defaultCode).toString();
        }
    }

    /**
     * Passes flag 0 to showSoftInput; the keyboard opens only for a view that can take text input
     * and has focus.
     */
    public static void showSoftInput2(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager inputManager = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(view, 0);
        }
    }

    /**
     * Values set and read by other screens, kept in static fields for as long as the process
     * lives; nothing here clears them.
     */
    private static String pendingMailUrl;
    private static String pendingEmail;
    private static String pendingPassword;

    public static void setPendingMailUrl(String url) {
        pendingMailUrl = url;
    }

    public static String getPendingMailUrl() {
        return pendingMailUrl;
    }

    public static void setPendingEmail(String email) {
        pendingEmail = email;
    }

    public static String getPendingEmail() {
        return pendingEmail;
    }

    public static void setPendingPassword(String password) {
        pendingPassword = password;
    }

    public static String getPendingPassword() {
        return pendingPassword;
    }

    /**
     * Does nothing when the activity is finishing or the dialog is not showing. The TimeoutDialog
     * timer is cancelled before dismissing, so its timeout cannot fire after the dialog closes.
     */
    public static void dismissDialogSafely(Context context, Dialog dlg) {
        if (dlg != null) {
            final boolean isFinishing = ((Activity) context).isFinishing();
            if (!isFinishing && dlg.isShowing()) {
                if (dlg instanceof TimeoutDialog) {
                    TimeoutDialog timeoutDlg = (TimeoutDialog) dlg;
                    timeoutDlg.cancelTimeout();
                }
                dlg.dismiss();
            }
        }
    }

    /**
     * Same as dismissDialogSafely but without the finishing-activity check, so it needs no
     * Activity context.
     */
    public static void dismissDialog(Dialog dlg) {
        if (dlg != null && dlg.isShowing()) {
            if (dlg instanceof TimeoutDialog) {
                TimeoutDialog timeoutDlg = (TimeoutDialog) dlg;
                timeoutDlg.cancelTimeout();
            }
            dlg.dismiss();
        }
    }

    /**
     * trim runs before the empty check, so whitespace-only input counts as empty; imageCaptcha
     * must not be null, since trim is called on it directly.
     */
    public static boolean validateImageCaptcha(Context context, String imageCaptcha) {
        boolean result = true;
        if (TextUtils.isEmpty(imageCaptcha.trim())) {
            Toast toast = Toast.makeText(context,
                    context.getResources().getString(R.string.qihoo_accounts_image_captcha_null),
                    Toast.LENGTH_LONG);
            toast.show();
            result = false;
        }
        return result;
    }

    /**
     * Same rule as validateImageCaptcha: whitespace-only counts as empty and null input is not
     * allowed.
     */
    public static boolean validateSmsCode(Context context, String smsCode) {
        boolean result = true;
        if (TextUtils.isEmpty(smsCode.trim())) {
            Toast toast = Toast.makeText(context,
                    context.getResources().getString(R.string.qihoo_accounts_sms_cdoe_null),
                    Toast.LENGTH_LONG);
            toast.show();
            result = false;
        }
        return result;
    }

    /**
     * Same rule again for the login username, with its own empty-username message.
     */
    public static boolean validateLoginUsername(Context context, String username) {
        boolean result = true;
        if (TextUtils.isEmpty(username.trim())) {
            Toast toast = Toast.makeText(context,
                    context.getResources().getString(R.string.qihoo_accounts_valid_login_error_empty_username),
                    Toast.LENGTH_LONG);
            toast.show();
            result = false;
        }
        return result;
    }

    /**
     * null or empty gives code 2 and fewer than 6 characters gives code 3; for example, "abc"
     * gives 3. Six or more characters return true with no toast, and the codes are looked up in
     * the password table.
     */
    public static boolean validatePasswordLength(Context context, String password) {
        int errorCode;
        if (!TextUtils.isEmpty(password)) {
            if (password.length() < 6) {
                errorCode = 3;
            } else {
                return true;
            }
        } else {
            errorCode = 2;
        }
        return validateWithRules(context, errorCode,
                mPasswordErrorMessages,
                R.string.qihoo_accounts_valid_password_error_blankspace);
    }

    /**
     * The checker's code is looked up in the email table, and a code with no row shows the
     * empty-email message.
     */
    public static boolean validateEmail(Context context, String email) {
        int errorCode = PasswordChecker.checkEmail(email);

        return validateWithRules(context, errorCode,
                mEmailErrorMessages,
                R.string.qihoo_accounts_valid_email_error_null);
    }

    /**
     * Same pattern as validateEmail, using the phone checker and the phone table.
     */
    public static boolean validatePhone(Context context, String phone) {
        int errorCode = PasswordChecker.checkPhoneNumber(phone);
        return validateWithRules(context, errorCode,
                mPhoneErrorMessages,
                R.string.qihoo_accounts_valid_phone_error_null);
    }

    /**
     * Computed on the first call and then reused, so a later change in screen width, such as after
     * rotation, does not change the dialog width.
     */
    private static int cachedDialogWidth;
    private static int getDialogWidth(Context ctx) {
        final int result;
        if (cachedDialogWidth > 0) {
            result = cachedDialogWidth;
        } else {
            final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            final float scale = dm.density;
            // Each 20dp margin is cast to int before doubling; for example, 1080 px wide at
            // density 3 gives 1080 - 2*60 = 960, and density 1.5 gives a margin of 30.
            result = dm.widthPixels - 2 * (int) (20 * scale);
            cachedDialogWidth = result;
        }
        return result;
    }

    /**
     * Only forwards to openUrl.
     */
    public static void openLink(final Context context, final String link) {
        openUrl(context, link);
    }

    public static void openUrl(Context context, String s) {
        Uri uri = Uri.parse(s);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The activity starts only if IntentResolver reports success in setting a component;
        // otherwise the no-browser toast is shown instead.
        boolean success = IntentResolver.setComponentForPackage(context, intent, "");
        if (!success) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.qihoo_accounts_valid_email_error_no_browser),
                    Toast.LENGTH_LONG).show();
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * The account is passed through Uri.encode so characters such as @ or & cannot break the query
     * string; the skin value comes from string resources.
     */
    public static void openFindPasswordWebView(Context context, String account) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title",
                context.getResources().getString(R.string.qihoo_accounts_webview_findpwd));
        intent.putExtra("url",
                "https://accounts.example/findpwdwap?client=app&skin="
                        + context.getResources().getString(R.string.qihoo_accounts_webview_findpwd_skin)
                        + "&account=" + Uri.encode(account));
        context.startActivity(intent);
    }

}
