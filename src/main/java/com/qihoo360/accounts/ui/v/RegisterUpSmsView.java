/*
 * Collects a password for SMS registration, submits it through SmsVerifier and reports the outcome
 * to the ViewHost. onFinishInflate wires the child views and listeners. Both the Enter key and the
 * submit button lead to submitRegister, which checks the license checkbox and the registering
 * flag, validates the password, shows a loading TimeoutDialog and sends the request.
 * requestCallback and the dialog's dismissListener both clear the registering flag, so a new
 * submit is possible after a reply or a timeout. setHost must be called before any submit or
 * navigation, since those paths use host.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.SmsVerifier;
import com.qihoo360.accounts.core.login.listener.AccountRequestListener;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.ui.dialog.AccountUiHelper;

public class RegisterUpSmsView extends LinearLayout
		implements
			View.OnClickListener,
			CompoundButton.OnCheckedChangeListener {

	/**
	 * Taken from getContext() in onFinishInflate, so it is null until inflation finishes.
	 */
	Context context;

	EditText passwordText;
	Button deleteButton;
	private Button showPasswordButton;
	private TextView freeRegisterView;

	private CheckBox autoReadCheckBox;
	private TextView passwordTipView;

	private TimeoutDialog loadingDialog;
	private Dialog errorDialog;

	/**
	 * True while a request is in flight, and submitRegister ignores submits while it is set; it is
	 * cleared by the request callback or by the loading dialog's timeout listener.
	 */
	private boolean registering;
	private ViewHost host;
	/**
	 * Mirrors the license checkbox and starts as true; submitRegister refuses to send while it is
	 * false.
	 */
	private boolean autoReadLicense = true;
	/**
	 * Static, so the show/hide choice is shared by every instance of this view and outlives any
	 * single one.
	 */
	private static Boolean passwordVisible = false;

	public RegisterUpSmsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.context = getContext();
		passwordTipView = (TextView) findViewById(R.id.register_password_tip);
		String firstStr = getResources().getString(
				R.string.qihoo_accounts_register_up_sms_tips_first);
		String middleStr = getResources().getString(
				R.string.qihoo_accounts_register_up_sms_tips);
		String lastStr = getResources().getString(
				R.string.qihoo_accounts_register_up_sms_tips_last);
		String totalStr = firstStr + middleStr + lastStr;
		// Only the middle string is colored green: with a first part of 2 chars and a middle of 3,
		// the span covers indices 2 to 5. The inclusive end lets text inserted at that end take
		// the color too.
		SpannableStringBuilder style = new SpannableStringBuilder(totalStr);
		style.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.qihoo_accounts_green)), firstStr.length(), firstStr
				.length() + middleStr.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		passwordTipView.setText(style);

		passwordText = (EditText) findViewById(R.id.register_up_sms_password_text);
		passwordText.setOnKeyListener(enterKeyListener);
		findViewById(R.id.register_up_sms_click).setOnClickListener(this);
		showPasswordButton = (Button) findViewById(R.id.register_up_sms_show_password);
		showPasswordButton.setOnClickListener(this);
		deleteButton = (Button) findViewById(R.id.register_up_sms_delete_password);
		deleteButton.setOnClickListener(this);
		findViewById(R.id.register_up_sms_license).setOnClickListener(this);
		freeRegisterView = (TextView) findViewById(R.id.register_up_sms_free_register);
		freeRegisterView.setOnClickListener(this);
		autoReadCheckBox = (CheckBox) findViewById(R.id.register_up_sms_auto_read_lisence);
		autoReadCheckBox.setOnCheckedChangeListener(this);
		// Applies the stored visibility before the user sees the field, so a choice made in an
		// earlier instance is kept.
		updatePasswordView();
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_up_sms_psw_layout);
		layout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				AccountUiHelper.focusView(passwordText);
				AccountUiHelper.showSoftInput2(context, passwordText);
				// Returning false leaves the touch unconsumed, so the layout's normal handling
				// still runs after the field is focused.
				return false;
			}
		});
		passwordText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the delete button only while the field holds text, so clearing it by any
				// means hides the button again.
				if (passwordText.getText().toString().length() > 0) {
					deleteButton.setVisibility(View.VISIBLE);
				} else {
					deleteButton.setVisibility(View.GONE);
				}
			}
		});
	}

	private final OnKeyListener enterKeyListener = new OnKeyListener() {
		@Override
		public final boolean onKey(View v, int keyCode, KeyEvent event) {
			final boolean isKeyEnter = keyCode == KeyEvent.KEYCODE_ENTER;
			if (isKeyEnter) {
				// Both the down and up Enter events are consumed, but only the up event submits,
				// so one press sends one request.
				if (event.getAction() != KeyEvent.ACTION_UP) {
					return true;
				}
				AccountUiHelper.hideSoftInput(context, passwordText);
				int len = passwordText.getText().toString().length();
				passwordText.setSelection(len);
				submitRegister();
				return true;
			}

			return false;
		}
	};

	/**
	 * Picks the transformation from the static passwordVisible flag and labels the button with the
	 * opposite action.
	 */
	private void updatePasswordView() {
		if (passwordVisible) {
			passwordText
					.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
			showPasswordButton
					.setText(R.string.qihoo_accounts_hide_password);
			
		} else {
			passwordText
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
			showPasswordButton
					.setText(R.string.qihoo_accounts_show_password);
		}
	}

	private final TimeoutDialog.DismissListener dismissListener = new TimeoutDialog.DismissListener() {
		@Override
		public final void onDismiss(Dialog dialog) {
			// Runs when the loading dialog's timeout fires, which lets submitRegister send again
			// even if no reply has arrived.
			RegisterUpSmsView.this.registering = false;
		}
	};

	private final AccountRequestListener requestCallback = new AccountRequestListener() {
		@Override
		public final void onRequestError(int apiType, int errorCode, String errorDescription, String data) {
			RegisterUpSmsView.this.registering = false;
			dismissLoadingDialog();
			// For error code 1037 the reply data is kept as the pending email, together with the
			// typed password. A dialog with this view as its click listener is then shown, so its
			// buttons come back to onClick. Other codes only show a toast.
			if (errorCode == 1037) {
				AccountUiHelper.setPendingEmail(data);
				AccountUiHelper
						.setPendingPassword(passwordText.getText().toString());
				errorDialog = AccountUiHelper.showErrorDialog(context, RegisterUpSmsView.this, 2, apiType,
						201012, data);
			} else {
				AccountUiHelper.showErrorToast(context, 2, apiType,
						errorCode, errorDescription);
				host.getResultHandler();
			}
		}

		@Override
		public final void onRequestSuccess(AccountInfo accountInfo) {
			RegisterUpSmsView.this.registering = false;
			dismissLoadingDialog();
			// Logs in with the returned credentials before the host's result handler receives the
			// same AccountInfo.
			AccountUiHelper.loginWithCredentials(RegisterUpSmsView.this.host,
					context, accountInfo);
			RegisterUpSmsView.this.host.getResultHandler().onResult(accountInfo);
		}
	};

	private final void submitRegister() {
		// The license check comes first, so an unchecked box shows a toast even while a request is
		// pending.
		if (!autoReadLicense) {
			AccountUiHelper.showErrorToast(context, 2, 10002,
					201010, "");
			return;
		}
		String password;
		AccountUiHelper.hideSoftInput(context, passwordText);
		if (!registering) {
			password = passwordText.getText().toString();
			// validatePassword decides validity; on failure nothing else changes and registering
			// stays false.
			if (AccountUiHelper.validatePassword(context, password)) {
				registering = true;
				loadingDialog = AccountUiHelper.showLoadingDialog(context, 2);
				// Attaching the listener lets the loading dialog's timeout also clear registering.
				loadingDialog.setDismissListener(dismissListener);
				SmsVerifier client = new SmsVerifier(context.getApplicationContext(),
						host.getAccountClient(), requestCallback);
				client.sendRegisterSms(password);
			}
		}
	}

	/**
	 * Despite its name, only dismisses the current error dialog through dismissDialogSafely with
	 * this view's context.
	 */
	private final void showErrorDialog() {
		AccountUiHelper.dismissDialogSafely(context, errorDialog);
	}

	/**
	 * Closes both the loading and the error dialog, for callers outside this view.
	 */
	public final void dismissDialogs() {
		AccountUiHelper.dismissDialog(loadingDialog);
		AccountUiHelper.dismissDialog(errorDialog);

	}

	public final void setHost(ViewHost host) {
		this.host = host;
	}

	public final void dismissLoadingDialog() {
		AccountUiHelper.dismissDialogSafely(context, loadingDialog);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// The id check keeps any other button that reports here from changing the license flag.
		if (button.getId() == R.id.register_up_sms_auto_read_lisence) {
			autoReadLicense = isChecked;
		}
	}

	@Override
	public void onClick(View v) {

		final int id = v.getId();
		if (id == R.id.register_up_sms_click) {
			submitRegister();
		} else if (id == R.id.register_up_sms_delete_password) {
			passwordText.setText(null);
			AccountUiHelper.focusView(passwordText);
			AccountUiHelper.showSoftInput2(context, passwordText);

		} else if (id == R.id.register_up_sms_show_password) {
			// Toggles the shared static flag, reapplies the transformation, then moves the cursor
			// to the end of the text.
			passwordVisible = !passwordVisible;
			updatePasswordView();
			int len = passwordText.getText().toString().length();
			passwordText.setSelection(len);
		} else if (id == R.id.register_up_sms_license) {
			AccountUiHelper.openLicenseWebView(context);
		} else if (id == R.id.register_up_sms_free_register) {
			// Navigates the host to page 3; the host defines what each page id shows.
			host.navigate(3);

		} else if (id == R.id.add_accounts_dialog_error_title_icon) {
			showErrorDialog();
		} else if (id == R.id.add_accounts_dialog_error_cancel_btn) {
			showErrorDialog();
		} else if (id == R.id.add_accounts_dialog_error_ok_btn) {
			// The error dialog's OK button closes it, switches the host to page 0 and fills the
			// login view with the pending email and the typed password before calling login.
			// host.getLoginView() must return a LoginView for these casts.
			showErrorDialog();
			host.navigate(0);
			LoginView loginView = (LoginView) host.getLoginView();
			loginView.setAccount(AccountUiHelper.getPendingEmail());
			((LoginView) host.getLoginView()).setPassword(passwordText.getText()
					.toString());

			((LoginView) host.getLoginView()).login();

		}

	}

}
