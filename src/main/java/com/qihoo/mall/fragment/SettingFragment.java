/*
 * Settings screen with help-page links, a push-notification switch and a logout row. The switch
 * reads and writes the "qihoo_mall_settings" preferences under the "recive_push_nofity" key. The
 * fragment registers with LoginSession when its view is created and unregisters when the view is
 * destroyed, so the logout row follows the session while the screen is shown.
 */
package com.qihoo.mall.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qihoo.mall.R;
import com.qihoo.mall.SingleWebViewActivity;
import com.qihoo.mall.helper.PrefsHelper;
import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.view.CommonDialog;
import com.qihoo.mall.view.SwitchButton;

public class SettingFragment extends Fragment implements LoginSession.SessionListener {

    private RelativeLayout rltAbout, rltUsage, rltAgreement;
    LinearLayout logoutLayout;
    private SwitchButton pushSwitch;
    /**
     * One listener instance shared by all four clickable rows.
     */
    private ClickHandler clickHandler = new ClickHandler();

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    /**
     * Each help row opens its page in the single web view activity; the logout row asks for
     * confirmation first.
     */
    private final class ClickHandler implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.rlt_about:
                    SingleWebViewActivity.start(getActivity(),
                            "http://store.example/help/about");
                    break;
                case R.id.rlt_usage:
                    SingleWebViewActivity.start(getActivity(),
                            "http://store.example/help/usage");

                    break;
                case R.id.rlt_agreement:
                    SingleWebViewActivity.start(getActivity(),
                            "http://store.example/help/agreement");
                    break;
                case R.id.llt_logout:
                    new CommonDialog.CommonDialogBuilder(getActivity()).setTitle(
                            R.string.mine_dialog_title_logout)
                            .setMessage(R.string.mine_dialog_message_logout)
                            .setPositiveButton(R.string.mine_dialog_positive_logout,
                                    new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialogInterface,
                                                int i) {
                                            // Confirming logs out, hides the row, shows a toast
                                            // and finishes the hosting activity; the negative
                                            // button's handler is empty.
                                            LoginSession.logout(getActivity());
                                            logoutLayout.setVisibility(View.GONE);
                                            Toast.makeText(getActivity(),
                                                    R.string.mine_toast_logout_success,
                                                    Toast.LENGTH_SHORT).show();
                                            getActivity().finish();
                                        }
                                    })
                            .setNegativeButton(R.string.mine_dialog_negative_logout,
                                    new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialogInterface,
                                                int i) {
                                        }
                                    })
                            .show();
                    break;
            }
        }
    }

    /**
     * The logout row is visible only while a user is logged in.
     */
    private void updateLogoutVisibility() {
        if (!LoginSession.isLoggedIn(getActivity())) {
            logoutLayout.setVisibility(View.GONE);
        } else {
            logoutLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onSessionChanged() {
        updateLogoutVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup vg, Bundle bundle) {
        // Registered before the views exist and removed in onDestroyView, so add and remove are
        // paired once per view lifecycle.
        LoginSession.addListener(this);
        View v = layoutInflater.inflate(R.layout.fragment_setting, vg, false);
        rltAbout = (RelativeLayout) v.findViewById(R.id.rlt_about);
        rltUsage = (RelativeLayout) v.findViewById(R.id.rlt_usage);
        rltAgreement = (RelativeLayout) v.findViewById(R.id.rlt_agreement);
        logoutLayout = (LinearLayout) v.findViewById(R.id.llt_logout);
        pushSwitch = (SwitchButton) v.findViewById(R.id.sbRecivePush);

        rltAbout.setOnClickListener(clickHandler);
        rltUsage.setOnClickListener(clickHandler);
        rltAgreement.setOnClickListener(clickHandler);
        logoutLayout.setOnClickListener(clickHandler);

        PrefsHelper sharedPreferences = PrefsHelper
                .getInstance(getActivity(), "qihoo_mall_settings");
        boolean isCheckedRecivePush = sharedPreferences.getBoolean("recive_push_nofity");
        pushSwitch.setChecked(isCheckedRecivePush);

        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                // Each toggle writes the new state immediately.
                PrefsHelper sp = PrefsHelper
                        .getInstance(getActivity(), "qihoo_mall_settings");
                sp.putBoolean("recive_push_nofity", isCheck);
            }
        });

        // Sets the initial row visibility, since no session change may arrive while the screen is
        // shown.
        updateLogoutVisibility();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LoginSession.removeListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        String log = "onHiddenChanged ";
        log += hidden;
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
