/*
 * Adapts the shared login view for phone-number login with a country selector. After inflation it
 * swaps the title, hint and input type and turns off account history. The username it submits is
 * the selected country code followed by the typed number, checked against the country's phone
 * pattern. It also provides its login controller, so the country selector inside it can open the
 * country list.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.base.utils.AccountChecker;
import com.qihoo360.accounts.ui.base.LoginControllerProvider;
import com.qihoo360.accounts.ui.tools.CountryRepository;

public class OverseaLoginView extends LoginView implements LoginControllerProvider {

    public OverseaLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        showCountrySelect();
        titleView.setText(R.string.qihoo_accounts_login_oversea_title);
        accountInput.setHintText(R.string.qihoo_accounts_oversea_login_account_hint);
        accountInput.setPhoneInputType();
        accountInput.hideDropDownButton();
        accountInput.disableAccountHistory();
    }

    @Override
    protected final void doLogin(String message) {
        // Login proceeds only when the number matches the stored country's pattern, with 0 as the
        // passing result; otherwise nothing happens here.
        if (AccountChecker.checkPhoneNumber(message,
                CountryRepository.getSelectedCountry(getContext()).getPattern()) == 0) {
            super.doLogin(message);
        }
    }

    @Override
    public final LoginController getLoginController() {
        return loginController;
    }

    @Override
    protected final String getUsername() {
        String username = super.getUsername();
        // For example, a code of +1 and input 5551234567 give +15551234567.
        return new StringBuilder(String.valueOf(countryItemView.getCountryCode())).append(username).toString();
    }

    @Override
    protected final boolean checkAccount(final Context context, String username) {
        // This check uses the pattern from the country item, which falls back to a fixed pattern
        // while that item is hidden, whereas doLogin reads the stored selection.
        boolean result = CountryRepository.isPhoneValid(username, countryItemView.getPhonePattern());
        if (!result) {
            String msg;
            if (TextUtils.isEmpty(username)) {
                msg = context.getString(R.string.qihoo_accounts_valid_phone_error_blankspace);
            } else {
                msg = context.getString(R.string.qihoo_accounts_valid_phone_error_no_number);
            }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        return result;
    }
}
