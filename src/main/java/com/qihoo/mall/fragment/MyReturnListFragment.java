/*
 * Shows the user's return orders in a pull-to-refresh list, one page per request. All loading goes
 * through loadPage. A pull refresh, the error-view retry and the first display reload page 1 and
 * replace the rows. Reaching the last row appends the next page. The inherited show methods switch
 * the loading and error overlay around each request, and the empty view is shown when the adapter
 * holds no rows after a successful load.
 */
package com.qihoo.mall.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qihoo.mall.R;
import com.qihoo.mall.adapter.ReturnListAdapter;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.ReturnListRequest;
import com.qihoo.mall.model.ReturnOrder;

public class MyReturnListFragment extends NetworkFragment {
    private PullToRefreshListView listView;
    private ReturnListAdapter adapter;
    private NoOpClickListener noOpClickListener = new NoOpClickListener();
    private RefreshListener refreshListener = new RefreshListener();
    private LoadMoreListener loadMoreListener = new LoadMoreListener();
    private int pageIndex;
    /** True while a load-more request is out; the list reports its last row again whenever a scroll stops there. */
    private boolean loadingMore;
    private RelativeLayout emptyView;

    /**
     * The reset flag picks between a reload from page 1 and appending the next page. The guard at
     * the top drops repeated load-more calls while one is pending. A reset is never blocked.
     */
    private void loadPage(boolean showProgress, final boolean reset) {
        if (!reset && loadingMore) {
            return;
        }
        if (showProgress) {
            showLoading();
        }

        if (reset) {
            pageIndex = 1;
        } else {
            pageIndex++;
            loadingMore = true;
        }
        // pageIndex has already been moved at this point. A failed load-more undoes the step in
        // the callback: after page 3, the request asks for page 4, and on failure pageIndex goes
        // back to 3, so the next scroll asks for page 4 again.
        ReturnListRequest request = new ReturnListRequest(getActivity(), pageIndex);
        request.setListener(new HttpRequestTask.ResultListener() {
            @Override
            public void onResult(HttpRequestTask task, Object result) {
                if (!reset) {
                    loadingMore = false;
                }
                showContent();
                if (task.resultCode != 0) {
                    if (!reset) {
                        pageIndex--;
                    }
                    MyReturnListFragment.this.showError();
                    // Both branches end the pull-to-refresh indicator, so it never stays spinning.
                    listView.onRefreshComplete();
                } else {
                    // Old rows are cleared only after a successful reset, so a failed refresh
                    // leaves the previous list on screen.
                    if (reset && adapter != null) {
                        adapter.clear();
                    }
                    if (result != null) {
                        ReturnOrder[] products = (ReturnOrder[]) result;
                        setItems(products);
                    }

                    // This is checked after the new rows are added. A successful but empty first
                    // page therefore shows the empty view.
                    emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);

                    listView.onRefreshComplete();
                }
            }
        });
        request.execute();
    }

    public static MyReturnListFragment newInstance() {
        MyReturnListFragment fragment = new MyReturnListFragment();

        return fragment;
    }

    @Override
    public void retry() {
        // Called when the error view is tapped. It reloads from page 1 with the full loading
        // overlay.
        loadPage(true, true);
    }

    protected final void setItems(ReturnOrder[] order) {
        adapter.addAll(order);
    }

    private final class RefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // A pull refresh has its own header indicator, so the loading overlay is not shown.
            loadPage(false, true);
        }
    }

    private final class LoadMoreListener implements PullToRefreshBase.OnLastItemVisibleListener {
        @Override
        public void onLastItemVisible() {
            loadPage(false, false);
        }
    }

    private final class NoOpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_return_list, container, false);

        listView = (PullToRefreshListView) rootView.findViewById(R.id.ptr_my_return);
        // The adapter and emptyView must exist before onViewCreated starts the first request,
        // because the result callback uses both.
        adapter = new ReturnListAdapter(getActivity());
        listView.setAdapter(adapter);

        emptyView = (RelativeLayout) rootView.findViewById(R.id.rlt_empty);

        listView.setOnRefreshListener(refreshListener);
        listView.setOnLastItemVisibleListener(loadMoreListener);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // super runs first so the base class has stored the root view. Otherwise showLoading would
        // find no overlay views.
        loadPage(true, true);
    }
}
