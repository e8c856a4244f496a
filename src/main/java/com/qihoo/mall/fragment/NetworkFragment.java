/*
 * Manages a shared overlay with three states: loading, error and content (overlay hidden).
 * Subclasses implement retry, which runs when the error view is tapped. The overlay views are
 * found lazily from the root view stored in onViewCreated. Subclasses that override onViewCreated
 * must call super before using the show methods.
 */
package com.qihoo.mall.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qihoo.mall.R;

public abstract class NetworkFragment extends Fragment {
    private View rootView;
    private RelativeLayout networkLoadingView;
    private LinearLayout errorView, loadingView;
    private RetryClickListener clickListener = new RetryClickListener();

    /**
     * Views are looked up once per created view and cached. Nothing happens until onViewCreated has stored the root
     * view, so the show methods do nothing before then.
     */
    private void initViews() {
        if (rootView != null) {
            if (networkLoadingView == null) {
                networkLoadingView = (RelativeLayout) rootView.findViewById(R.id.rlt_network_loading);
            }
            if (errorView == null) {
                errorView = (LinearLayout) rootView.findViewById(R.id.llt_net_error);
            }
            if (loadingView == null) {
                loadingView = (LinearLayout) rootView.findViewById(R.id.llt_loading);
            }
            // This runs on every initViews call, but it always attaches the same listener
            // instance, so taps reach retry once.
            errorView.setOnClickListener(clickListener);
        }
    }

    public abstract void retry();

    /**
     * Shows the overlay with the spinner and hides any earlier error.
     */
    public final void showLoading() {
        initViews();
        if (networkLoadingView != null) {
            networkLoadingView.setVisibility(View.VISIBLE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the whole overlay so the fragment's own content shows through.
     */
    public final void showContent() {
        initViews();
        if (networkLoadingView != null) {
            networkLoadingView.setVisibility(View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the overlay up but swaps the spinner for the error view, which the user can tap to
     * call retry.
     */
    public final void showError() {
        initViews();
        if (networkLoadingView != null) {
            networkLoadingView.setVisibility(View.VISIBLE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    private final class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Only a tap on the error view triggers retry. Other ids are ignored.
                case R.id.llt_net_error:
                    retry();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
        // Clearing the cached views forces a fresh lookup when the view is recreated. Otherwise
        // the show methods would keep changing views from the previous, detached layout.
        networkLoadingView = null;
        errorView = null;
        loadingView = null;
        initViews();
    }
}
