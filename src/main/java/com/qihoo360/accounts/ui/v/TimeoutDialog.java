/*
 * A dialog that dismisses itself a fixed time after its content view is set, 30 seconds by default
 * or 3 after setShortTimeout, and then notifies its DismissListener. The timer is posted on the
 * content view, so timeout changes must come before setContentView, and cancelTimeout works only
 * after it.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

public final class TimeoutDialog extends Dialog {
	private int timeoutMillis = 30000; // default timeout 30s.
	private View contentView = null;
	private DismissListener dismissListener = null;
	private final Context ownerContext;

	private final Runnable dismissTask = new Runnable() {
		@Override
		public final void run() {
			// ownerContext must be an Activity because of this cast. The listener is called even
			// when the activity is finishing or the dialog is already closed, but only from this
			// timeout path.
			if (!((Activity) ownerContext).isFinishing()) {
				if (TimeoutDialog.this.isShowing()) {
					TimeoutDialog.this.dismiss();
				}

			}
			if (TimeoutDialog.this.dismissListener != null) {
				TimeoutDialog.this.dismissListener.onDismiss(TimeoutDialog.this);
			}
		}
	};

	public TimeoutDialog(Context context, int theme) {
		super(context, theme);
		this.ownerContext = context;
	}

	public final void setShortTimeout() {
		this.timeoutMillis = 3 * 1000;
	}

	public final void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public final void cancelTimeout() {
		this.contentView.removeCallbacks(this.dismissTask);
	}

	@Override
	public final void setContentView(View view) {
		super.setContentView(view);
		this.contentView = view;
		// Each call posts another timer, so setting content twice schedules two dismissals.
		this.contentView.postDelayed(this.dismissTask, this.timeoutMillis);
	}

	public interface DismissListener {
		public void onDismiss(Dialog dialog);
	}
}
