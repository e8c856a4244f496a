/*
 * Extends the shared login view with an oversea-login entry, which can be hidden, and a
 * quick-register entry. Clicks on these two open controller views; every other click goes to the
 * parent class.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.accounts.R;

public class MainlandLoginView extends LoginView {
    private TextView overseaView;
    /**
     * Defaults to shown; setOverseaEnabled re-applies the state to the inflated view, and a click
     * handler is attached only when it is shown.
     */
    private boolean overseaEnabled = true;

    public MainlandLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        overseaView = (TextView) findViewById(R.id.qihoo_accounts_login_oversea);
        updateOverseaView();

        findViewById(R.id.login_quick_register).setOnClickListener(this);

        initUrsLogo();
    }

    private void updateOverseaView() {
        if (overseaEnabled) {
            overseaView.setVisibility(View.VISIBLE);
            overseaView.setOnClickListener(this);
        } else {
            overseaView.setVisibility(View.GONE);
        }
    }

    public final void setOverseaEnabled(boolean overseaEnabled) {
        this.overseaEnabled = overseaEnabled;
        updateOverseaView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.qihoo_accounts_login_oversea) {
            loginController.showView(10);
        } else if (id == R.id.login_quick_register) {
            if (loginController.isQuickRegisterEnabled()) {
                loginController.showView(2);
            } else {
                loginController.showView(3);
            }
        } else {
            super.onClick(v);
        }
    }
}
