/*
 * Shows the accounts passed in the launch intent as a list and returns the one the user picks as
 * the "selected_account" extra with result code 1. The launch extras set the mode. In SSO mode a
 * click starts a credential check through CredentialVerifier behind a loading dialog, and only
 * LoginCallback's success path finishes the activity. Otherwise the clicked account is returned at
 * once. The dialogShowing flag, shared by the click handler and the callback, stops a second check
 * from starting while one runs. Subclasses decide what the "login other" and register buttons do.
 */
package com.qihoo360.accounts.ui.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.CredentialVerifier;
import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.core.login.listener.VerifyListener;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.ui.dialog.AccountUiHelper;
import com.qihoo360.accounts.ui.v.TimeoutDialog;

import java.util.ArrayList;

/**
 * Abstract so the host supplies the two button actions, while the list, verification and result
 * handling stay here.
 */
public abstract class SelectAccountActivity extends Activity {
    private boolean ssoEnabled = false;

    private String accountTag = "";

    private int ssoLoginType;

    private AccountApi clientAuth;

    private Context context;

    public TimeoutDialog loadingDialog;

    private AccountAdapter adapter;

    private CredentialVerifier loginHelper;

    /**
     * Set on an SSO click and cleared by each callback, so repeated taps during a check are
     * ignored.
     */
    private boolean dialogShowing;

    /**
     * Holds the row's username view in the view tag, so a recycled row skips findViewById.
     */
    private static final class ViewHolder {
        TextView usernameView;
    }
    protected static void noop() {
    }

    private final class AccountAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener {
        public ArrayList<QihooAccount> accounts;

        public AccountAdapter(ArrayList<QihooAccount> accounts) {
            this.accounts = accounts;
        }

        public void removeAccount(QihooAccount account) {
            accounts.remove(account);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which happens when the intent has no "accounts"
            // array.
            return accounts != null ? accounts.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            // A position past the end yields null instead of throwing.
            return accounts != null && pos < accounts.size()
                    ? accounts.get(pos)
                    : null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            View v;
            ViewHolder vh;
            // A recycled view without a holder tag is treated like a missing one and inflated
            // fresh.
            if (view == null || view.getTag() == null) {
                v = View.inflate(getApplicationContext(),
                        R.layout.qihoo_accounts_select_account_item,
                        null);
                vh = new ViewHolder();
                vh.usernameView = (TextView) v
                        .findViewById(R.id.select_item_username_textview);
                v.setTag(vh);
            } else {
                v = view;
                vh = (ViewHolder) v.getTag();
            }
            vh.usernameView.setText(accounts.get(pos).getUserName());
            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                long id) {
            QihooAccount account = accounts.get(pos);
            if (ssoEnabled) {
                // Ignore clicks while a verification is already in progress
                if (dialogShowing)
                    return;
                dialogShowing = true;
                loadingDialog = AccountUiHelper
                        .showLoadingDialog(context, 1);
            }
            if (account != null) {
                loginHelper = new CredentialVerifier(context, clientAuth, getMainLooper(),
                        new LoginCallback(account));
                loginHelper.setAccountType(accountTag);
                loginHelper.verify(account.accountName, account.authToken, account.authSecret);
            }
            // In non-SSO mode the check still starts but the clicked account is returned
            // immediately. Every callback is gated on ssoEnabled, so its outcome changes nothing.
            if (!ssoEnabled) {
                Intent intent = new Intent();
                intent.putExtra("selected_account", account);
                setResult(1, intent);
                finish();
            }
        }
    }

    private final class LoginCallback implements VerifyListener {
        private QihooAccount account;

        public LoginCallback(QihooAccount account) {
            this.account = account;
        }

        @Override
        public void onFailure(int errorType, int error, String errorDesc) {
            // Clearing the flag and closing the dialog before the toast lets the user pick again
            // after a failure.
            if (ssoEnabled) {
                dialogShowing = false;

                dismissLoading();
                AccountUiHelper.showErrorToast(context, 1,
                        errorType, error, errorDesc);
            }
        }

        @Override
        public void onSuccess(AccountInfo accountInfo) {
            if (accountInfo != null) {
                if (ssoEnabled) {
                    dialogShowing = false;
                    dismissLoading();
                    accountInfo.toQihooAccount();
                    noop();
                    Intent intent = new Intent();
                    // The result carries the account rebuilt from the verified AccountInfo, not
                    // the entry that was clicked.
                    intent.putExtra("selected_account", accountInfo.toQihooAccount());
                    setResult(1, intent);
                    finish();
                }
            }
        }

        @Override
        public void onNeedVerify(String message) {
            if (ssoEnabled) {
                dialogShowing = false;
                dismissLoading();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                // Removing the last row would leave an empty list, so with one row or fewer the
                // subclass's alternative login runs instead. For example, with three accounts, one
                // needing verification is dropped and two rows remain.
                if (adapter.getCount() <= 1)
                    onLoginOther();
                else
                    adapter.removeAccount(account);
            }
        }
    }

    public final void dismissLoading() {
        AccountUiHelper.dismissDialogSafely(context, loadingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qihoo_accounts_select_account_activity);
        context = this;

        // A missing intent or missing extras falls back to an empty bundle, so every lookup below
        // gets its default.
        Bundle extras = getIntent() != null && getIntent().getExtras() != null
                ? getIntent().getExtras()
                : new Bundle();
        // When the extra is absent, the default value passes the mask test below, so SSO mode is
        // on unless the caller clears those bits.
        ssoLoginType = extras.getInt("sso_login_type", 0xFF00);
        if ((ssoLoginType & 0xFF00) != 0) {
            this.ssoEnabled = true;
            this.accountTag = "";
        } else {
            this.ssoEnabled = false;
            this.accountTag = "";
        }

        String from = extras.getString("client_auth_from");
        String signKey = extras.getString("client_auth_sign_key");
        extras.getString("client_auth_crypt_key");
        // The signing values from the extras build the single AccountApi that every verifier
        // created on click uses.
        clientAuth = new AccountApi(from, signKey);

        // Each element is cast to QihooAccount, and the array order becomes the row order.
        Parcelable[] accountsArrays = getIntent().getParcelableArrayExtra("accounts");
        ArrayList<QihooAccount> accounts = null;
        if (accountsArrays != null) {
            accounts = new ArrayList<QihooAccount>();
            for (int i = 0; i < accountsArrays.length; i++) {
                accounts.add((QihooAccount) accountsArrays[i]);
            }
        }

        ListView listView = (ListView) findViewById(R.id.select_account_list);
        // With three or more accounts the list gets layout weight 1 and keeps its width and
        // height, so it shares the leftover space in the layout instead of taking a fixed size.
        if (accounts != null && accounts.size() >= 3) {
            listView.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            listView.getLayoutParams().width
                            , listView.getLayoutParams().height
                            , 1.0f));
        }
        listView.setVisibility(View.VISIBLE);
        adapter = new AccountAdapter(accounts);
        listView.setAdapter(adapter);
        // The adapter is also the click listener, so a clicked position indexes the same list that
        // is shown.
        listView.setOnItemClickListener(adapter);
        ((Button) findViewById(R.id.login_other_bt))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLoginOther();
                    }
                });
        ((Button) findViewById(R.id.register_bt))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRegister();
                    }
                });
    }

    /**
     * Called by the "login other" button and also when the only remaining account needs
     * verification.
     */
    protected abstract void onLoginOther();

    /**
     * 点击注册
     */
    protected abstract void onRegister();
}
