/*
 * Hosts the login, registration (SMS and email) and mobile password-recovery screens in one
 * activity and switches among them by hiding and showing nested layouts. onCreate reads option
 * flags from a bundle, builds the API client and storage, wires every child view to the shared
 * viewHost, and opens a first step. Child views then move the flow through viewHost.navigate,
 * which calls showStep. handleBack maps the visible layout to the previous step or closes the
 * activity, and subclasses receive results through onAccountAdded and onAccountRegistered.
 */
package com.qihoo360.accounts.ui.a;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.common2.DualSimUtils;
import com.qihoo360.accounts.simsupport.SimSupportException;
import com.qihoo360.accounts.storage.AccountStorage;
import com.qihoo360.accounts.ui.dialog.AccountUiHelper;
import com.qihoo360.accounts.ui.v.FindPwdByMobileCaptchaView;
import com.qihoo360.accounts.ui.v.FindPwdByMobileSavePwdView;
import com.qihoo360.accounts.ui.v.FindPwdByMobileView;
import com.qihoo360.accounts.ui.v.LoginHandler;
import com.qihoo360.accounts.ui.v.LoginView;
import com.qihoo360.accounts.ui.v.RegisterDownSmsCaptchaView;
import com.qihoo360.accounts.ui.v.RegisterDownSmsView;
import com.qihoo360.accounts.ui.v.RegisterEmailActiveView;
import com.qihoo360.accounts.ui.v.RegisterEmailView;
import com.qihoo360.accounts.ui.v.RegisterUpSmsView;
import com.qihoo360.accounts.ui.v.SuccessHandler;
import com.qihoo360.accounts.ui.v.TimeoutDialog;
import com.qihoo360.accounts.ui.v.ViewHost;

public abstract class AddAccountActivity extends Activity
        implements View.OnClickListener, LoginHandler, SuccessHandler {
    private View loginLayout, registerLayout, findPwdLayout;
    private View registerEmailLayout, emailActiveLayout;
    private View upSmsLayout, downSmsLayout, downSmsCaptchaLayout;
    private View findPwdStep1Layout, findPwdStep2Layout, findPwdStep3Layout;
    private LoginView loginView;
    private RegisterDownSmsView downSmsView;
    private RegisterUpSmsView upSmsView;
    private RegisterEmailView registerEmailView;
    private RegisterDownSmsCaptchaView downSmsCaptchaView;
    private RegisterEmailActiveView emailActiveView;

    /**
     * Cleared when the low byte of add_email is non-zero. It is exposed as viewHost.isFullScreen,
     * and showStep step 3 uses it to hide the email-register button.
     */
    private boolean mobileAllowed = true;
    /**
     * Cleared when the low byte of add_email_type is non-zero; exposed as viewHost.isLandscape.
     */
    private boolean emailAllowed = true;
    /**
     * Set only when the low byte of add_mobile_type is non-zero and DualSimUtils reports support;
     * exposed as viewHost.isRegisterMode.
     */
    private boolean mobileEnabled = false;
    /**
     * Result of AccountUiHelper.isAccountSupported, computed only on that same path. Together with
     * mobileEnabled it decides whether step 2 (up-SMS) can be shown.
     */
    private boolean hasEmailRegister = false;
    /**
     * A non-zero low byte means start at login and a non-zero high byte means start at
     * registration. handleBack also reads both bytes to choose between closing and returning to
     * login.
     */
    private int addType;
    private int mobileType, emailAddType, emailType;
    private String initUser;
    private FindPwdByMobileView findPwdMobileView;
    private FindPwdByMobileCaptchaView findPwdCaptchaView;
    private FindPwdByMobileSavePwdView findPwdSavePwdView;
    private TextView titleView;

    private AccountApi authParams;
    AccountStorage accountHelper;

    private TimeoutDialog callback;

    /**
     * One host shared by every child view. Each accessor returns an activity field read at call
     * time, so views see values assigned later in onCreate. The pairings are fixed here:
     * getTitleView gives downSmsView, getBackView gives downSmsCaptchaView, getRegisterView gives
     * emailActiveView, getSmsView gives findPwdCaptchaView and getFooterView gives
     * findPwdMobileView.
     */
    ViewHost viewHost = new ViewHost() {

        @Override
        public final Looper getLooper() {
            return AddAccountActivity.this.getMainLooper();
        }

        @Override
        public final AccountApi getAccountClient() {
            return authParams;
        }

        @Override
        public final String getPhoneNumber() {
            return initUser;
        }

        @Override
        public final View getTitleView() {
            return downSmsView;
        }

        @Override
        public final View getBackView() {
            return downSmsCaptchaView;
        }

        @Override
        public final View getRegisterView() {
            return emailActiveView;
        }

        @Override
        public final AccountStorage getAccountSettings() {
            return accountHelper;
        }

        @Override
        public final boolean isFullScreen() {
            return mobileAllowed;
        }

        @Override
        public final boolean isLandscape() {
            return emailAllowed;
        }

        @Override
        public final boolean isRegisterMode() {
            return mobileEnabled;
        }

        @Override
        public final LoginHandler getLoginCallback() {
            return AddAccountActivity.this;
        }

        @Override
        public final SuccessHandler getResultHandler() {
            return AddAccountActivity.this;
        }

        @Override
        public final void navigate(int step) {
            showStep(step);
        }

        @Override
        public final View getSmsView() {
            return findPwdCaptchaView;
        }

        @Override
        public final View getFooterView() {
            return findPwdMobileView;
        }

        @Override
        public final View getLoginView() {
            return loginView;
        }
    };

    @Override
    public void onClick(View v) {
        // Only the three top back buttons wired in onCreate register this listener; any other id
        // is ignored.
        if (v.getId() == R.id.qihoo_accounts_top_back) {
            handleBack();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qihoo_accounts_add_account_activity);
        // A non-empty bundle from the subclass takes priority; otherwise the intent extras are
        // used. Nothing checks for null after this, so one of the two sources must supply data.
        Bundle data = getExtraBundle();
        if (data == null || data.isEmpty()) {
            if (getIntent() != null) {
                data = getIntent().getExtras();
            }
        }
        // 低字节表示登录，高字节表示注册
        addType = data.getInt("add_type", 0xff);
        initUser = data.getString("init_user");
        emailAddType = data.getInt("add_email", 0xff00);
        emailType = data.getInt("add_email_type", 0xff00);
        mobileType = data.getInt("add_mobile_type", 0xff00);
        // The 0xff00 defaults leave each low byte zero, so the three flags keep their initial
        // values unless the caller sets a low byte.
        if ((emailAddType & 0xff) != 0) {
            mobileAllowed = false;
        }
        if ((emailType & 0xff) != 0) {
            emailAllowed = false;
        }
        if ((mobileType & 0xff) != 0) {
            // Asking for mobile mode on a device that DualSimUtils rejects throws
            // SimSupportException out of onCreate; there is no fallback.
            if (DualSimUtils.isSupported(this)) {
                hasEmailRegister = AccountUiHelper.isAccountSupported(this);
            } else {
                throw new SimSupportException();
            }
            mobileEnabled = true;
        }
        String clientAuthFrom = data.getString("client_auth_from");
        String clientAuthSignKey = data.getString("client_auth_sign_key");
        data.getString("client_auth_crypt_key");
        authParams = new AccountApi(clientAuthFrom, clientAuthSignKey);
        accountHelper = new AccountStorage();
        accountHelper.setPrefsName("qihoo360_accounts_ui");

        // Every layout and view must be looked up before the first navigate below. showStep
        // touches every layout, and step 3 reads viewHost.getTitleView, which is downSmsView.
        loginLayout = findViewById(R.id.qihoo_accounts_login);
        registerLayout = findViewById(R.id.qihoo_accounts_register);
        findPwdLayout = findViewById(R.id.qihoo_accounts_findpwd_view);

        upSmsLayout = registerLayout.findViewById(R.id.qihoo_accounts_register_up_sms_layout);
        downSmsLayout = registerLayout.findViewById(R.id.qihoo_accounts_register_down_sms_layout);
        downSmsCaptchaLayout = registerLayout.findViewById(R.id.qihoo_accounts_register_down_sms_captcha_layout);
        registerEmailLayout = registerLayout.findViewById(R.id.qihoo_accounts_register_email_layout);
        emailActiveLayout = registerLayout.findViewById(R.id.qihoo_accounts_register_email_active_layout);

        findPwdStep1Layout = findPwdLayout.findViewById(R.id.qihoo_accounts_findpwd_step1_layout);
        findPwdStep2Layout = findPwdLayout.findViewById(R.id.qihoo_accounts_findpwd_step2_layout);
        findPwdStep3Layout = findPwdLayout.findViewById(R.id.qihoo_accounts_findpwd_step3_layout);

        loginView = (LoginView) loginLayout.findViewById(R.id.login_view);
        loginView.setNavigator(viewHost);
        downSmsView = (RegisterDownSmsView) downSmsLayout.findViewById(R.id.register_down_sms_view);
        downSmsView.setHost(viewHost);
        downSmsCaptchaView = (RegisterDownSmsCaptchaView) downSmsCaptchaLayout.findViewById(R.id.register_down_sms_captcha_view);
        downSmsCaptchaView.setHost(viewHost);
        registerEmailView = (RegisterEmailView) registerEmailLayout.findViewById(R.id.register_email);
        registerEmailView.attachHost(viewHost);
        emailActiveView = (RegisterEmailActiveView) emailActiveLayout.findViewById(R.id.register_email_active_view);
        emailActiveView.setHost(viewHost);
        upSmsView = (RegisterUpSmsView) upSmsLayout.findViewById(R.id.register_up_sms_view);
        upSmsView.setHost(viewHost);

        findPwdMobileView = (FindPwdByMobileView) findPwdStep1Layout.findViewById(R.id.findpwd_by_mobile_view);
        findPwdMobileView.setController(viewHost);
        findPwdCaptchaView = (FindPwdByMobileCaptchaView) findPwdStep2Layout.findViewById(R.id.findpwd_by_mobile_captcha_view);
        findPwdCaptchaView.setHost(viewHost);
        findPwdSavePwdView = (FindPwdByMobileSavePwdView) findPwdStep3Layout.findViewById(R.id.findpwd_by_mobile_savePwd);
        findPwdSavePwdView.setHost(viewHost);
        // Login takes priority when both bytes are set. Register mode tries up-SMS first, and step
        // 2 itself falls back to step 3. If neither byte is set, no step is chosen here.
        if ((addType&0xff) != 0) {
            viewHost.navigate(0);
        } else if ((addType&0xff00) != 0) {
            if (viewHost.isRegisterMode()) {
                viewHost.navigate(2);
            } else {
                viewHost.navigate(3);
            }
        }
        loginView.findViewById(R.id.qihoo_accounts_top_back).setOnClickListener(this);
        registerLayout.findViewById(R.id.qihoo_accounts_top_back).setOnClickListener(this);
        findPwdLayout.findViewById(R.id.qihoo_accounts_top_back).setOnClickListener(this);
        titleView = (TextView) findPwdLayout.findViewById(R.id.qihoo_accounts_top_title);
        titleView.setText(R.string.qihoo_accounts_findpwd_by_mobile_title);
    }

    /**
     * Hides all eleven layouts first, so afterwards at most one parent and one child are visible.
     * An unknown step number leaves everything hidden.
     */
    private void showStep(int step) {
        loginLayout.setVisibility(View.GONE);
        registerLayout.setVisibility(View.GONE);
        downSmsLayout.setVisibility(View.GONE);
        downSmsCaptchaLayout.setVisibility(View.GONE);
        registerEmailLayout.setVisibility(View.GONE);
        emailActiveLayout.setVisibility(View.GONE);
        upSmsLayout.setVisibility(View.GONE);

        findPwdLayout.setVisibility(View.GONE);
        findPwdStep1Layout.setVisibility(View.GONE);
        findPwdStep2Layout.setVisibility(View.GONE);
        findPwdStep3Layout.setVisibility(View.GONE);
        switch (step) {
            case 0:
                loginLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                registerLayout.setVisibility(View.VISIBLE);
                registerEmailLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Up-SMS needs both hasEmailRegister and register mode. Otherwise the call is
                // redirected through navigate to step 3, the down-SMS screen.
                if (hasEmailRegister && viewHost.isRegisterMode()) {
                    registerLayout.setVisibility(View.VISIBLE);
                    upSmsLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHost.navigate(3);
                }
                break;
            case 3:
                registerLayout.setVisibility(View.VISIBLE);
                downSmsLayout.setVisibility(View.VISIBLE);
                // getTitleView returns downSmsView, so this finds the email-register button inside
                // the down-SMS screen and hides it when mobileAllowed is false.
                TextView regTitle = (TextView) viewHost.getTitleView().findViewById(R.id.register_email_button);
                if (!viewHost.isFullScreen()) {
                    regTitle.setVisibility(View.GONE);
                }
                break;
            case 4:
                registerLayout.setVisibility(View.VISIBLE);
                downSmsCaptchaLayout.setVisibility(View.VISIBLE);
                break;
            case 5:
                registerLayout.setVisibility(View.VISIBLE);
                emailActiveLayout.setVisibility(View.VISIBLE);
                break;
            case 6:
                findPwdLayout.setVisibility(View.VISIBLE);
                findPwdStep1Layout.setVisibility(View.VISIBLE);
                break;
            case 7:
                findPwdLayout.setVisibility(View.VISIBLE);
                findPwdStep2Layout.setVisibility(View.VISIBLE);
                break;
            case 8:
                findPwdLayout.setVisibility(View.VISIBLE);
                findPwdStep3Layout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hook for subclasses to supply options. Returning null or an empty bundle makes onCreate read
     * the launching intent's extras instead.
     */
    protected Bundle getExtraBundle() {
	    return null;
    }

    /**
     * Child layouts are tested before their parents because registerLayout and findPwdLayout stay
     * visible alongside any of their children, so the order of the branches decides the result.
     * For example, with add_type 0xff00 in register mode the flow starts at up-SMS and back closes
     * the activity, while back from down-SMS returns to up-SMS.
     */
    private void handleBack() {
        if (downSmsCaptchaLayout.getVisibility() == View.VISIBLE) {
            showStep(3);
        } else if (emailActiveLayout.getVisibility() == View.VISIBLE && RegisterEmailActiveView.getSendingFlag()) {
            RegisterEmailActiveView.setSendingFlag(false);
            showStep(0);
        } else if (emailActiveLayout.getVisibility() == View.VISIBLE && !RegisterEmailActiveView.getSendingFlag()) {
            showStep(1);
        } else if (registerEmailLayout.getVisibility() == View.VISIBLE) {
            showStep(3);
        } else if (upSmsLayout.getVisibility() == View.VISIBLE &&
                (addType & 0xff00) != 0) {
            close();
        } else if (upSmsLayout.getVisibility() == View.VISIBLE &&
                (addType & 0xff) != 0) {
            showStep(0);
        } else if (downSmsLayout.getVisibility() == View.VISIBLE && hasEmailRegister
                && viewHost.isRegisterMode()) {
            showStep(2);
        } else if (downSmsLayout.getVisibility() == View.VISIBLE &&
                (addType & 0xff00) != 0) {
            close();
        } else if (downSmsLayout.getVisibility() == View.VISIBLE &&
                (addType & 0xff) != 0) {
            showStep(0);
        } else if (registerLayout.getVisibility() == View.VISIBLE) {
            showStep(0);
        } else if (findPwdStep3Layout.getVisibility() == View.VISIBLE) {
            // The password-recovery steps go back one step at a time, and step 1 returns to login.
            showStep(7);
        } else if (findPwdStep2Layout.getVisibility() == View.VISIBLE) {
            showStep(6);
        } else if (findPwdStep1Layout.getVisibility() == View.VISIBLE) {
            showStep(0);
        } else if (findPwdLayout.getVisibility() == View.VISIBLE) {
            showStep(0);
        } else if (loginLayout.getVisibility() == View.VISIBLE) {
            close();
        }
    }

    /**
     * Overridable exit point, which handleBack calls when leaving the first screen of the flow.
     */
    protected void close() {
        finish();
    }

    @Override
    public final void onLogin(AccountInfo accountInfo) {
        onAccountAdded(accountInfo);
    }

    public abstract void onAccountAdded(AccountInfo accountData);

    @Override
    public final void onResult(AccountInfo accountInfo) {
        onAccountRegistered(accountInfo);
    }

    public abstract void onAccountRegistered(AccountInfo accountInfo);

    @Override
    protected void onDestroy() {
        // Each view is null-checked because the views are only assigned partway through onCreate.
        if (loginView != null) {
            loginView.dismissDialogs();
        }

        if (downSmsView != null) {
            downSmsView.dismissDialogs();
        }
        if (upSmsView != null) {
            upSmsView.dismissDialogs();
        }
        if (registerEmailView != null) {
            registerEmailView.reset();
        }

        if (downSmsCaptchaView != null) {
            downSmsCaptchaView.dismissDialogs();
        }
        if (emailActiveView != null) {
            emailActiveView.dismissDialogs();
        }
        if (findPwdMobileView != null) {
            findPwdMobileView.dismissDialog();
        }
        if (findPwdCaptchaView != null) {
            findPwdCaptchaView.dismissSendingDialog();
        }
        if(findPwdSavePwdView != null){
        	findPwdSavePwdView.dismissDialog();
        }

        AccountUiHelper.dismissDialog(callback);
        AccountUiHelper.unregisterSmsObserver(this);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to handleBack and super.onKeyDown is skipped for it, so the screen change
        // is left to handleBack and close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
