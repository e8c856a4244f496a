/*
 * Shows the user's orders for one status code, read from the arguments, as a paged pull-to-refresh
 * list. initViews, onViewCreated, retry, a pull, a RefreshEvent and the list's last row all lead
 * into loadData. loadData shares pageIndex and loadingMore across these callers and appends each
 * response to one adapter. Pages start at 0, the first argument of loadData goes straight into the
 * request, and an empty load-more answer shows a toast instead of an error.
 */
package com.qihoo.mall.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qihoo.mall.MainActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.adapter.OrderListAdapter;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.MyOrderListRequest;
import com.qihoo.mall.holder.RefreshEvent;
import com.qihoo.mall.model.OrderSummary;
import com.qihoo.mall.observer.ObserverManager;

import de.greenrobot.event.EventBus;

/**
 * 订单列表
 */
public class MyOrderFragment extends NetworkFragment implements ObserverManager.Observer {

    /**
     * The key is shared by newInstance and onCreate; both must use it for the status to arrive.
     */
    private static final String KEY_STATUS = "type";

    private PullToRefreshListView orderList;

    private OrderListAdapter adapter;

    private RelativeLayout emptyLayout;

    private TextView emptyText;

    private Button shoppingButton;

    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int orderStatus;

    private ShoppingClickListener shoppingListener = new ShoppingClickListener();
    private RefreshListener refreshListener = new RefreshListener();
    private LoadMoreListener loadMoreListener = new LoadMoreListener();
    private int pageIndex;
    /** True while a load-more request is out; the list reports its last row again whenever a scroll stops there. */
    private boolean loadingMore;

    @Override
    public final void initViews() {
        loadData(true, true);
    }

    public static MyOrderFragment newInstance(int orderStatus) {
        MyOrderFragment fragment = new MyOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATUS, orderStatus);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void retry() {
        loadData(true, true);
    }

    /**
     * isApiResponseData is handed to MyOrderListRequest unchanged; this method neither reads it
     * nor shows a loading state.
     */
    private void loadData(boolean isApiResponseData, final boolean refresh) {
        if (!refresh && loadingMore) {
            return;
        }
        if (refresh) {
            // Pages start at 0 here. A refresh asks for page 0 and the first load-more for page 1;
            // a failed load-more steps back to 0, so a retry asks for 1 again.
            pageIndex = 0;
        } else {
            pageIndex++;
            loadingMore = true;
        }
        MyOrderListRequest orderRequest = new MyOrderListRequest(getActivity(), isApiResponseData, orderStatus,
                pageIndex);
        orderRequest.setListener(new HttpRequestTask.ResultListener() {
            @Override
            public void onResult(HttpRequestTask request, Object result) {
                if (!refresh) {
                    // Cleared first so any outcome, including an error, lets the next load-more
                    // through.
                    loadingMore = false;
                }
                // An error keeps the rows already shown; only a success reaches showContent and
                // the refresh clear below.
                if (request.resultCode != 0) {
                    if (!refresh) {
                        pageIndex--;
                    }
                    orderList.onRefreshComplete();
                    showError();
                    return;
                }
                showContent();
                // 刷新时清空旧数据
                if (refresh && adapter != null) {
                    adapter.clear();
                }
                // A null result is not an error here. On refresh it leaves the cleared list empty
                // so the guide shows; on load-more it only toasts that there is nothing more.
                if (result == null) {
                    if (!refresh) {
                        Toast.makeText(getActivity(), R.string.my_order_toast_empty_more, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The request's result is cast straight to an OrderSummary array and appended
                    // after the existing rows.
                    OrderSummary[] orders = (OrderSummary[]) result;
                    displayOrders(orders);
                }

                // Decided after the add, so the guide shows only when no orders are listed at all.
                emptyLayout.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                orderList.onRefreshComplete();
            }
        });
        orderRequest.execute();
    }

    protected final void displayOrders(OrderSummary[] orders) {
        adapter.addAll(orders);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            orderStatus = bundle.getInt(KEY_STATUS);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Added per view and removed in onDestroyView, so the observer lives exactly as long as
        // the view.
        ObserverManager.getInstance().addObserver(this);

        View view = inflater.inflate(R.layout.fragment_my_order, container, false);

        orderList = (PullToRefreshListView) view.findViewById(R.id.ptr_order_list);
        adapter = new OrderListAdapter(getActivity());
        orderList.setAdapter(adapter);

        emptyLayout = (RelativeLayout) view.findViewById(R.id.rlt_empty);
        emptyText = (TextView) view.findViewById(R.id.txt_empty);
        shoppingButton = (Button) view.findViewById(R.id.btn_shopping);

        orderList.setOnRefreshListener(refreshListener);
        orderList.setOnLastItemVisibleListener(loadMoreListener);
        shoppingButton.setOnClickListener(shoppingListener);

        // Status codes other than the four cases keep the empty text from the layout.
        switch (orderStatus) {
            case -1:
                emptyText.setText(R.string.my_order_empty_all_guide);
                break;
            case 0:
                emptyText.setText(R.string.my_order_empty_pay_guide);
                break;
            case 1:
                emptyText.setText(R.string.my_order_empty_send_guide);
                break;
            case 3:
                emptyText.setText(R.string.my_order_empty_receive_guide);
                break;
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate; while registered, each RefreshEvent triggers
        // onEventMainThread on the main thread.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ObserverManager.getInstance().removeObserver(this);
    }

    public void onEventMainThread(RefreshEvent entity) {
        loadData(false, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData(true, true);
    }

    private final class ShoppingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_shopping: {
                    MainActivity.start(getActivity(), 1);
                    break;
                }
            }
        }
    }

    private final class RefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
            loadData(false, true);
        }
    }

    private final class LoadMoreListener implements PullToRefreshBase.OnLastItemVisibleListener {
        @Override
        public void onLastItemVisible() {
            // Load-more passes true as the request flag, whereas pulls and events pass false.
            loadData(true, false);
        }
    }
}
