/*
 * Drives the account login screen, UCActivity, against local mall and account servers and checks
 * what reaches the account store, the servers and the screen. setUp resets state, starts both
 * servers, points the accounts client at the account server through a system property, registers
 * one known user and opens the screen. logIn fills the name and password fields and presses the
 * login button. Tests then wait for the screen to finish or for a toast, dialog or view change,
 * and compare the account LoginSession saved with the server's record.
 */
package com.qihoo.mall.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.qihoo.mall.R;
import com.qihoo.mall.TestState;
import com.qihoo.mall.api.Requests;
import com.qihoo.mall.stub.AccountServer;
import com.qihoo.mall.stub.MallServer;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.ui.v.QAccountEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private MallServer mall;
    private AccountServer accounts;
    private UCActivity login;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        mall = Requests.startServer();
        accounts = new AccountServer();
        System.setProperty("accounts.server", accounts.address());
        accounts.add("user@example.com", "secret1");
        login = TestState.setupActivity(UCActivity.class);
    }

    @After
    public void tearDown() {
        TestState.close();
        accounts.stop();
        mall.stop();
    }

    private void logIn(String name, String password) {
        ((QAccountEditText) login.findViewById(R.id.login_qaet_account)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_click).performClick();
    }

    @Test
    public void loggingInSavesTheAccountAndItsCookies() {
        logIn("user@example.com", "secret1");
        Requests.until(login::isFinishing);
        // A successful login closes the screen with result code 99.
        assertEquals(99, shadowOf(login).getResultCode());
        QihooAccount account = LoginSession.loadAccount(login);
        assertEquals("user@example.com", account.getUserName());
        AccountServer.Account saved = accounts.accounts.get("user@example.com");
        // The saved token and secret are the server's qid prefixed with q and t, so qid 5 would
        // give q5 and t5; the avatar test logs in to the mall with the same pair.
        assertEquals("q" + saved.qid, account.authToken);
        assertEquals("t" + saved.qid, account.authSecret);
    }

    @Test
    public void emptyNamesAndShortPasswordsAreRefusedBeforeAsking() {
        // A blank name is refused on the click itself, so the toast can be read without waiting.
        logIn(" ", "secret1");
        assertEquals(login.getString(R.string.qihoo_accounts_valid_login_error_empty_username), ShadowToast.getTextOfLatestToast());
        // A three-character password is refused too: the screen stays open and no account is
        // saved.
        logIn("user@example.com", "abc");
        Requests.until(() -> true);
        assertFalse(login.isFinishing());
        assertNull(LoginSession.loadAccount(login));
    }

    @Test
    public void wrongPasswordsCountDownThenTheCaptchaIsAskedAndChecked() {
        // Each wrong password must show a toast naming the tries left, counting down from TRIES -
        // 1 to 0; with TRIES of 3 the toasts would name 2, 1 and 0.
        for (int left = AccountServer.TRIES - 1; left >= 0; left--) {
            final String tries = String.valueOf(left);
            logIn("user@example.com", "wrong11");
            Requests.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(tries));
        }
        assertNull(LoginSession.loadAccount(login));

        // Once the tries are used up, even the right password brings up the captcha and one
        // captcha is recorded on the server; entering that value and clicking again logs in.
        logIn("user@example.com", "secret1");
        final View captcha = login.findViewById(R.id.login_captcha_layout);
        Requests.until(() -> captcha.getVisibility() == View.VISIBLE && accounts.captchas.size() == 1);
        ((EditText) login.findViewById(R.id.login_captcha_text)).setText(accounts.captchas.values().iterator().next());
        login.findViewById(R.id.login_click).performClick();
        Requests.until(login::isFinishing);
        assertTrue(LoginSession.isLoggedIn(login));
    }

    @Test
    public void registerAndFindPasswordOpenTheirStepsAndStopAtTheEmptiedRules() {
        // Quick register shows the SMS register step; with a phone number and password filled in,
        // submitting still gives the empty-phone toast, and no SMS code reaches the server.
        login.findViewById(R.id.login_quick_register).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.qihoo_accounts_register_down_sms_layout).getVisibility());
        ((EditText) login.findViewById(R.id.register_down_sms_tel_text)).setText("13812345678");
        ((EditText) login.findViewById(R.id.register_down_sms_password_text)).setText("secret1");
        login.findViewById(R.id.register_down_sms_reg).performClick();
        assertEquals(login.getString(R.string.qihoo_accounts_valid_phone_error_null), ShadowToast.getTextOfLatestToast());
        assertTrue(accounts.smsCodes.isEmpty());

        // A second screen checks the forgot-password link: with an account name it opens the
        // accounts web view on an https url, and with the name cleared it shows the first
        // find-password step instead.
        UCActivity again = TestState.setupActivity(UCActivity.class);
        ((QAccountEditText) again.findViewById(R.id.login_qaet_account)).setText("user@example.com");
        again.findViewById(R.id.login_forget_password).performClick();
        android.content.Intent recovery = shadowOf(again).getNextStartedActivity();
        assertEquals(com.qihoo360.accounts.ui.a.WebViewActivity.class.getName(), recovery.getComponent().getClassName());
        assertTrue(recovery.getStringExtra("url").startsWith("https://"));
        ((QAccountEditText) again.findViewById(R.id.login_qaet_account)).setText("");
        again.findViewById(R.id.login_forget_password).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.qihoo_accounts_findpwd_step1_layout).getVisibility());
    }

    @Test
    public void theSmsWatchOfARegisterSubmitIsOneAndEndsWithTheScreen() {
        android.net.Uri sms = android.net.Uri.parse("content://sms/");
        org.robolectric.shadows.ShadowContentResolver resolver = shadowOf(login.getContentResolver());
        login.findViewById(R.id.login_quick_register).performClick();
        login.findViewById(R.id.register_email_button).performClick();
        login.findViewById(R.id.register_email_click).performClick();
        login.findViewById(R.id.register_email_click).performClick();
        assertEquals(1, resolver.getContentObservers(sms).size());
        TestState.close();
        assertEquals(0, resolver.getContentObservers(sms).size());
    }

    @Test
    public void aCroppedAvatarIsUploadedAndKeptWithTheAccount() {
        AccountServer.Account saved = accounts.accounts.get("user@example.com");
        Requests.login("q" + saved.qid, "t" + saved.qid);
        org.robolectric.android.controller.ActivityController<com.qihoo.mall.MainActivity> main =
                TestState.buildActivity(com.qihoo.mall.MainActivity.class).setup();
        // Opens the main screen on tab 3 through a new intent, then looks for the MineFragment
        // among its fragments; the last match found is used.
        main.newIntent(new android.content.Intent().putExtra("tab", 3)).resume();
        com.qihoo.mall.fragment.MineFragment mine = null;
        for (android.support.v4.app.Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.qihoo.mall.fragment.MineFragment) {
                mine = (com.qihoo.mall.fragment.MineFragment) fragment;
            }
        }
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        // Hands the fragment an 8 by 8 picture as the result for request 1002, with the cropped
        // picture in the data extra.
        mine.onActivityResult(1002, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("data", picture));
        // First the server must record an avatar url, then the saved account's key_avatorurl user
        // data must equal it.
        Requests.until(() -> !saved.avatarUrl.isEmpty());
        Requests.until(() -> saved.avatarUrl.equals(LoginSession.loadAccount(login).getUserData().getString("key_avatorurl")));
        // The upload carries the picture itself.
        byte[] sent = accounts.avatars.get(android.net.Uri.parse(saved.avatarUrl).getPath());
        // The bytes stored under that url's path must decode back to a bitmap.
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(sent, 0, sent.length));
    }

    @Test
    public void anUnconfirmedEmailIsSentItsMailAgainThenLogsIn() {
        // An inactive account first gets an error dialog, and its OK button opens the email
        // activation step.
        AccountServer.Account fresh = accounts.add("new@example.com", "secret2");
        fresh.active = false;
        logIn("new@example.com", "secret2");
        Requests.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.add_accounts_dialog_error_ok_btn) != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.add_accounts_dialog_error_ok_btn).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.qihoo_accounts_register_email_active_layout).getVisibility());

        login.findViewById(R.id.register_email_submit).performClick();
        // Submitting while the account is still inactive and then cancelling the dialog must send
        // exactly one activation mail.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.add_accounts_dialog_error_cancel_btn).performClick();
        Requests.until(() -> Integer.valueOf(1).equals(accounts.activationMails.get("new@example.com")));

        // Once the account is activated, the same submit followed by the dialog's OK logs in as
        // that user.
        fresh.active = true;
        login.findViewById(R.id.register_email_submit).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.add_accounts_dialog_error_ok_btn).performClick();
        Requests.until(login::isFinishing);
        assertEquals("new@example.com", LoginSession.loadAccount(login).getUserName());
    }
}
