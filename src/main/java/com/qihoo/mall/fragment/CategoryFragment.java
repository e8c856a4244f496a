/*
 * Shows the full product list from AllProductsRequest in a pull-to-refresh grid, with a
 * back-to-top button. loadCategories runs with the loading screen on view creation and on retry,
 * and without it on a pull. The scroll listener shows the button once the first visible item is
 * past position 0. Clicking the button passes the grid to AppUtils.refreshListView.
 */
package com.qihoo.mall.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.qihoo.mall.R;
import com.qihoo.mall.adapter.CategoryProductAdapter;
import com.qihoo.mall.api.AllProductsRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.model.GoodsItem;
import com.qihoo.mall.util.AppUtils;

import android.widget.GridView;

public class CategoryFragment extends NetworkFragment {

    PullToRefreshGridView gridView;
    private CategoryFragment.RefreshListener refreshListener;
    CategoryProductAdapter categoryAdapter;
    private ImageView backTopButton;
    private ClickListener clickListener;

    /**
     * Each response first shows the content and stops the pull indicator. A non-zero resultCode
     * shows the error state and leaves the old items in place. Otherwise the adapter is cleared,
     * then filled, or the error state is shown when the result is null.
     */
    private void loadCategories(boolean showLoading) {
        if (showLoading) showLoading();
        AllProductsRequest request = new AllProductsRequest(getActivity());
        request.setListener(new HttpRequestTask.ResultListener() {
            public final void onResult(HttpRequestTask task, Object result) {
                showContent();
                // Called before the resultCode check, so the pull indicator also stops when the
                // request fails.
                gridView.onRefreshComplete();
                if (task.resultCode != 0) {
                    showError();
                    return;
                }
                if (categoryAdapter != null) {
                    categoryAdapter.clear();
                }
                if (result == null) {
                    showError();
                } else {
                    GoodsItem[] items = (GoodsItem[]) result;
                    categoryAdapter.addAll(items);
                    gridView.onRefreshComplete();
                }
            }
        });
        request.execute();
    }

    /**
     * Factory that returns a new instance with no arguments.
     */
    public static CategoryFragment initViews() {
        final CategoryFragment fragment = new CategoryFragment();
        return fragment;
    }

    @Override
    public final void retry() {
        loadCategories(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragment = inflater.inflate(R.layout.fragment_category, container, false);
        gridView = (PullToRefreshGridView) fragment.findViewById(R.id.ptr_product);
        this.refreshListener = new RefreshListener();
        categoryAdapter = new CategoryProductAdapter(getActivity());
        gridView.setAdapter(categoryAdapter);
        backTopButton = (ImageView) fragment.findViewById(R.id.img_back_top);
        this.clickListener = new ClickListener();
        gridView.setOnRefreshListener(refreshListener);
        // Drives the visibility of the back-to-top button as the grid scrolls.
        gridView.setOnScrollListener(new ScrollListener());
        backTopButton.setOnClickListener(clickListener);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadCategories(true);
    }

    private final class ClickListener implements View.OnClickListener {
        private ClickListener() {
        }

        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.img_back_top:
                    AppUtils.refreshListView((AbsListView) gridView.getRefreshableView());
                    break;
            }
        }
    }

    private final class RefreshListener implements PullToRefreshBase.OnRefreshListener<GridView> {

        private RefreshListener() {
        }

        public final void onRefresh(PullToRefreshBase<GridView> refreshView) {
            loadCategories(false);
        }
    }

    private final class ScrollListener implements AbsListView.OnScrollListener {

        private ScrollListener() {
        }

        public final void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        /**
         * firstVisibleItem above 0 means the top row has scrolled out of view. INVISIBLE keeps the
         * button's layout space, and the visibility checks avoid repeated set calls on every
         * scroll event.
         */
        public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem > 0) {
                if (backTopButton.getVisibility() != View.VISIBLE) {
                    backTopButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (backTopButton.getVisibility() != View.INVISIBLE) {
                    backTopButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
