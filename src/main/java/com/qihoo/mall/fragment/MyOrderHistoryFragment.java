/*
 * Shows the logistics track of one order. The order comes in as a parcelable CommonOrderItem
 * argument, and onViewCreated and retry both run initViews. The request callback fills a header of
 * order facts plus a list of track items. The header is built in onCreateView and added to the
 * list before the adapter, so onCreateView must run before the callback. Without an order item
 * nothing is requested and no loading state is shown.
 */
package com.qihoo.mall.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.mall.R;
import com.qihoo.mall.adapter.OrderHistoryAdapter;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.OrderHistoryRequest;
import com.qihoo.mall.model.CommonOrderItem;
import com.qihoo.mall.model.TrackInfo;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.util.StringUtils;

/**
 * 订单物流
 */
public class MyOrderHistoryFragment extends NetworkFragment {

    private TextView orderIdText;

    private TextView statusText;

    private TextView timeText;

    private TextView expressNoText;

    private ListView historyList;

    private OrderHistoryAdapter historyAdapter;

    /**
     * Read once in onCreate; null when the arguments lack it, which makes initViews do nothing.
     */
    private CommonOrderItem orderItem;

    public static MyOrderHistoryFragment newInstance(Parcelable parcelable) {
        MyOrderHistoryFragment fragment = new MyOrderHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("order_item", parcelable);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void retry() {
        initViews();
    }

    /**
     * Private here, so it is reached only through onViewCreated and retry.
     */
    private void initViews() {
        if (orderItem != null) {
            showLoading();
            OrderHistoryRequest historyRequest = new OrderHistoryRequest(getActivity(), orderItem.id);
            historyRequest.setListener(new HttpRequestTask.ResultListener() {
                @Override
                public void onResult(HttpRequestTask request, Object result) {
                    if (request.resultCode != 0) {
                        showError();
                        return;
                    }

                    if (result == null) {
                        showError();
                        return;
                    }

                    TrackInfo trackInfo = (TrackInfo) result;
                    // 避免因Activity空指针
                    if (getActivity() == null) {
                        // getString needs an attached fragment, so a detached one only switches to
                        // content without filling any view.
                        showContent();
                        return;
                    }
                    if (orderItem != null) {
                        orderIdText.setText(String.format(getString(R.string.order_detail_order_id), orderItem.orderId));
                        statusText.setText(String.format(getString(R.string.order_detail_status), orderItem.status));
                        // time is in seconds; multiplying by 1000L gives milliseconds in long
                        // arithmetic, e.g. 1500000000 becomes 1500000000000.
                        timeText.setText(String.format(getString(R.string.order_detail_time),
                                AppUtils.formatDateTime(orderItem.time * 1000L)));
                        // The express number line is hidden when blank instead of showing an empty
                        // label.
                        if (!StringUtils.isBlankOrNull(orderItem.expressNo)) {
                            expressNoText.setText(String.format(getString(R.string.order_detail_order_express_no),
                                    orderItem.expressNo));
                        } else {
                            expressNoText.setVisibility(View.GONE);
                        }
                    }

                    if (trackInfo != null) {
                        // Track items are appended to whatever the adapter already holds.
                        historyAdapter.addAll(trackInfo.items);
                    }
                    showContent();
                }
            });
            historyRequest.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            orderItem = (CommonOrderItem) bundle.getParcelable("order_item");
            if (orderItem != null) {
                orderItem.toString();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_order_history, container, false);
        // Inflated without a parent, since addHeaderView attaches it to the list.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_my_order_history, null);
        orderIdText = (TextView) headerView.findViewById(R.id.txt_order_id);
        statusText = (TextView) headerView.findViewById(R.id.txt_status);
        timeText = (TextView) headerView.findViewById(R.id.txt_time);
        expressNoText = (TextView) headerView.findViewById(R.id.txt_express_no);

        historyList = (ListView) view.findViewById(R.id.list_history);
        historyAdapter = new OrderHistoryAdapter(getActivity());

        // The header is added before setAdapter, the order older ListView versions require.
        historyList.addHeaderView(headerView);
        historyList.setAdapter(historyAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }
}
