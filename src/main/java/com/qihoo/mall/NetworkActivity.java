/*
 * Base activity that adds a shared loading and error overlay to any layout containing three views
 * with fixed ids. The overridden setContentView looks those views up right after inflating the
 * layout, so it must run before showLoading, hideAll or showError, which switch the overlay
 * between loading, error and hidden states. A tap on the error view calls the subclass's onRetry.
 */
package com.qihoo.mall;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class NetworkActivity extends TopBarActivity {
    private RetryClickListener retryListener = new RetryClickListener();

    private RelativeLayout networkLoadingLayout;
    private LinearLayout errorLayout;
    private LinearLayout loadingLayout;

    /**
     * Called from a click on the error view, on the UI thread.
     */
    public abstract void onRetry();

    public final void showLoading() {
        networkLoadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public final void hideAll() {
        networkLoadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    public final void showError() {
        networkLoadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // All three casts and lookups assume the inflated layout has these ids; if a view is
        // missing, the setOnClickListener call below and the show methods dereference null.
        networkLoadingLayout = (RelativeLayout) findViewById(R.id.rlt_network_loading);
        errorLayout = (LinearLayout) findViewById(R.id.llt_net_error);
        loadingLayout = (LinearLayout) findViewById(R.id.llt_loading);

        errorLayout.setOnClickListener(retryListener);
    }

    private final class RetryClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // The listener is only registered on the error view, so in practice only the first
            // case is reached.
            switch (v.getId()) {
                case R.id.llt_net_error: {
                    onRetry();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
