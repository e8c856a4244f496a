/*
 * Drives the step after email registration by opening the pending mail URL and offering a dialog
 * whose buttons return to onClick. The submit button, and a successful user-info fetch, call
 * requestCaptcha to open the link and show the dialog again. Cancel fetches user info for the
 * pending email once at a time, guarded by requested. OK moves to the login view with the pending
 * email and password, clears both, and logs in.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.UserInfoFetcher;
import com.qihoo360.accounts.core.login.listener.EmailActiveListener;
import com.qihoo360.accounts.ui.dialog.AccountUiHelper;

/**
 * Screen shown after email registration. Its dialog's cancel button fetches user info for the
 * pending email. The OK button logs in with the pending values.
 */
public class RegisterEmailActiveView extends LinearLayout implements View.OnClickListener {
    private Context context;
    private ViewHost host;

    private Button submitButton;
    private TimeoutDialog progressDialog;
    private Dialog dialog;

    private String mailUrl;
    /**
     * Static, so every instance shares it; within this view it is only read and written through
     * the two accessors below.
     */
    private static boolean sendingFlag = false;

    /**
     * True while a user-info fetch is in flight; cleared by both callbacks and by dismissListener.
     */
    private boolean requested;
    /**
     * Both outcomes clear the guard and close the loading dialog, and success goes on to reopen
     * the mail link and dialog.
     */
    private final EmailActiveListener callback = new EmailActiveListener() {

        @Override
        public void onFailure(int error, int msg, String errstr) {
            requested = false;
            AccountUiHelper.dismissDialogSafely(context, progressDialog);
            AccountUiHelper.showErrorToast(context, 5,
                    error, msg, errstr);
        }

        @Override
        public void onSuccess() {
            requested = false;
            AccountUiHelper.dismissDialogSafely(context, progressDialog);
            requestCaptcha();
        }
    };
    private final TimeoutDialog.DismissListener dismissListener = new TimeoutDialog.DismissListener() {
        @Override
        public void onDismiss(final Dialog dialog) {
            dialog.dismiss();
            requested = false;
        }
    };

    public static void setSendingFlag(boolean flag) {
        sendingFlag = flag;
    }

    public static boolean getSendingFlag() {
        return sendingFlag;
    }

    public RegisterEmailActiveView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setHost(final ViewHost host) {
        this.host = host;
    }

    /**
     * Reads the pending mail URL kept by AccountUiHelper, opens it, and shows the dialog with this
     * view as its click listener.
     */
    private void requestCaptcha() {
        mailUrl = AccountUiHelper.getPendingMailUrl();
        AccountUiHelper.openLink(context, mailUrl);
        dialog = AccountUiHelper.showErrorDialog(context, this,
                6, 10002,
                20108, "");
    }

    private final void dismissErrorDialog() {
        AccountUiHelper.dismissDialogSafely(context, dialog);
    }

    public final void dismissDialogs() {
        AccountUiHelper.dismissDialog(dialog);
        AccountUiHelper.dismissDialog(progressDialog);
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.register_email_submit) {
            requestCaptcha();
        } else if (id == R.id.add_accounts_dialog_error_title_icon) {
            dismissErrorDialog();
        } else if (id == R.id.add_accounts_dialog_error_cancel_btn) {
            dismissErrorDialog();
            // A repeated cancel click while a fetch is running only closes the dialog.
            if (!requested) {
                requested = true;
                progressDialog = AccountUiHelper.showLoadingDialog(context, 5);
                progressDialog.setDismissListener(dismissListener);
                // The fetch runs on the host's looper and reports to callback.
                final UserInfoFetcher auth = new UserInfoFetcher(context.getApplicationContext(), host.getAccountClient(), host.getLooper(), callback);
                auth.fetchUserInfo(AccountUiHelper.getPendingEmail(), "");
            }
        } else if (id == R.id.add_accounts_dialog_error_ok_btn) {
            dismissErrorDialog();
            host.navigate(0);
            ((LoginView) host.getLoginView()).setAccount(AccountUiHelper.getPendingEmail());
            ((LoginView) host.getLoginView()).setPassword(AccountUiHelper.getPendingPassword());
            // The pending values are cleared after the login view has copied them and before login
            // starts.
            AccountUiHelper.setPendingEmail("");
            AccountUiHelper.setPendingPassword("");
            ((LoginView) host.getLoginView()).login();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = this.getContext();

        // Only the submit button is wired here; the dialog's button ids reach onClick because this
        // view is passed to showErrorDialog.
        submitButton = (Button) this.findViewById(R.id.register_email_submit);
        submitButton.setOnClickListener(this);
    }
}
