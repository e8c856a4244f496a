/*
 * Shows one category of the user's coupons, chosen by the type string in the arguments, as a
 * pull-to-refresh list. Each load path (first view creation, retry, a pull, a RefreshEvent or the
 * list's last row appearing) goes through loadData. loadData sends one paged request and fills the
 * shared adapter in its callback. pageIndex and loadingMore are shared by those callers: a refresh
 * resets the page, while a load-more advances it and blocks further load-more until its callback
 * runs. The view must exist before any callback lands, since the callback touches the list, the
 * adapter and the empty layout.
 */
package com.qihoo.mall.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qihoo.mall.MainActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.adapter.DiscountTicketListAdapter;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.MyCouponRequest;
import com.qihoo.mall.holder.RefreshEvent;
import com.qihoo.mall.model.CouponListResponse;
import com.qihoo.mall.observer.ObserverManager;

import de.greenrobot.event.EventBus;

/**
 * 我的优惠券列表
 */
public class MyDiscountTicketFragment extends NetworkFragment implements ObserverManager.Observer {

    private PullToRefreshListView ticketList;

    private DiscountTicketListAdapter adapter;

    private RelativeLayout emptyLayout;

    private ImageView emptyImage;

    private TextView emptyText;

    private Button shoppingButton;

    private String ticketType;

    private ShoppingClickListener shoppingListener = new ShoppingClickListener();
    private RefreshListener refreshListener = new RefreshListener();
    private LoadMoreListener loadMoreListener = new LoadMoreListener();
    private int pageIndex;
    /** True while a load-more request is out; the list reports its last row again whenever a scroll stops there. */
    private boolean loadingMore;

    private CouponListResponse ticketData;

    public static MyDiscountTicketFragment newInstance(String ticketType) {
        MyDiscountTicketFragment fragment = new MyDiscountTicketFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", ticketType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void retry() {
        loadData(true, true);
    }

    /**
     * Loads one page of coupons. Refresh restarts at page 1. Load-more moves to the next page
     * before the request is sent, and moves it back if the request fails.
     */
    private void loadData(boolean showLoading, final boolean refresh) {
        // A second load-more while one is out is dropped, so scrolling to the bottom again doesn't
        // skip pages; a refresh is never blocked.
        if (!refresh && loadingMore) {
            return;
        }
        if (showLoading) {
            showLoading();
        }
        if (refresh) {
            // Pages start at 1. After a refresh the first load-more asks for page 2; if that
            // fails, the callback puts pageIndex back to 1, so the next try asks for 2 again.
            pageIndex = 1;
        } else {
            pageIndex++;
            loadingMore = true;
        }
        MyCouponRequest couponRequest = new MyCouponRequest(getActivity(), ticketType, pageIndex);
        couponRequest.setListener(new HttpRequestTask.ResultListener() {
            @Override
            public void onResult(HttpRequestTask request, Object result) {
                // Cleared before any result check, so a failed load-more doesn't leave further
                // load-more blocked.
                if (!refresh) {
                    loadingMore = false;
                }
                showContent();

                if (request.resultCode != 0) {
                    if (!refresh) {
                        pageIndex--;
                    }
                    // Every exit from the callback ends the pull indicator; otherwise the list
                    // keeps showing its refresh header.
                    ticketList.onRefreshComplete();
                    showError();
                    return;
                }

                if (result == null) {
                    if (!refresh) {
                        pageIndex--;
                    }
                    ticketList.onRefreshComplete();
                    showError();
                    return;
                }
                // 刷新时清空旧数据
                if (refresh && adapter != null) {
                    adapter.clear();
                }
                if (result != null) {
                    // The response's coupons array is appended, so a load-more adds the next page
                    // after the rows already shown.
                    ticketData = (CouponListResponse) result;
                    CouponListResponse.CouponDetail[] couponDetails = ticketData.coupons;
                    displayTickets(couponDetails);
                }

                // Checked after the add, so the empty guide appears only when the list has no rows
                // at all, not when a later page comes back empty.
                emptyLayout.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                ticketList.onRefreshComplete();
            }
        });
        couponRequest.execute();
    }

    protected final void displayTickets(CouponListResponse.CouponDetail[] couponDetails) {
        adapter.addAll(couponDetails);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            ticketType = bundle.getString("type");
        }
        // Paired with the unregister in onDestroy; while registered, EventBus calls
        // onEventMainThread on the main thread for each posted RefreshEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The observer is added per view and removed in onDestroyView, so it is registered only
        // while a view exists.
        ObserverManager.getInstance().addObserver(this);
        View view = inflater.inflate(R.layout.fragment_my_discount_ticket, container, false);

        ticketList = (PullToRefreshListView) view.findViewById(R.id.ptr_discount_ticket_list);
        adapter = new DiscountTicketListAdapter(getActivity(), ticketType);
        ticketList.setAdapter(adapter);

        emptyLayout = (RelativeLayout) view.findViewById(R.id.rlt_empty);
        emptyImage = (ImageView) view.findViewById(R.id.img_empty);
        emptyText = (TextView) view.findViewById(R.id.txt_empty);
        shoppingButton = (Button) view.findViewById(R.id.btn_shopping);
        // The shopping button stays hidden on this screen, though its click listener is still
        // attached below.
        shoppingButton.setVisibility(View.GONE);

        ticketList.setOnRefreshListener(refreshListener);
        ticketList.setOnLastItemVisibleListener(loadMoreListener);
        shoppingButton.setOnClickListener(shoppingListener);

        emptyImage.setBackgroundResource(R.drawable.my_discount_empty_guide);
        // The type string picks the empty-state message; a type matching none of the four branches
        // keeps the text from the layout.
        if (ticketType.equals("noused")) {
            emptyText.setText(R.string.my_discount_ticket_can_use);
        } else if (ticketType.equals("nostart")) {

            emptyText.setText(R.string.my_discount_ticket_not_start);
        } else if (ticketType.equals("uesd")) {

            emptyText.setText(R.string.my_discount_ticket_already_use);
        } else if (ticketType.equals("expired")) {

            emptyText.setText(R.string.my_discount_ticket_already_overdue);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ObserverManager.getInstance().removeObserver(this);
    }

    /**
     * A RefreshEvent reloads from page 1 without the full-page loading state.
     */
    public void onEventMainThread(RefreshEvent entity) {
        loadData(false, true);
    }

    /** A cancelled order can give its coupon back, so the list reloads like on RefreshEvent. */
    @Override
    public void initViews() {
        loadData(false, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load shows the full-page loading state; pulls and events pass false and keep
        // the current content visible meanwhile.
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
            // Called when the last row becomes visible; loadData ignores it while loadingMore is
            // set.
            loadData(false, false);
        }
    }
}
