/*
 * Shows the shopping cart as a pull-to-refresh list, with a bottom summary bar, a free-shipping
 * footer, and overlays for an empty cart and for a signed-out user. loadCart fetches a pair of the
 * item array and a threshold string, clears the adapter and refills both the adapter and the
 * bottom bar. A DataSetObserver on the adapter recomputes the subtotal on each change, rewrites
 * the footer text and posts a CartNumHolder event. Loads are started by onViewCreated, retry, a
 * pull and CartRefreshHolder events. The EventBus registration lasts from onCreate to onDestroy,
 * while the LoginSession listener lasts from onCreateView to onDestroyView.
 */
package com.qihoo.mall.fragment;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qihoo.mall.MainActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.adapter.CartAdapter;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.holder.CartNumHolder;
import com.qihoo.mall.holder.CartRefreshHolder;
import com.qihoo.mall.model.CartItem2;
import com.qihoo.mall.model.CartRequest;
import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.view.CartBottomBar;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.List;

public class CartFragment extends NetworkFragment implements LoginSession.SessionListener {

    /**
     * Free-shipping threshold parsed from the response's second value. It is 0 until a response
     * carries a non-empty value and keeps its last value when later responses omit it; a
     * non-integer string makes Integer.valueOf throw.
     */
    private int freeShippingThreshold;

    PullToRefreshListView listView;
    RelativeLayout emptyLayout;
    CartAdapter cartAdapter;
    private Button shoppingButton;
    private RelativeLayout notLoginLayout;
    private Button loginButton;
    private View footerView;
    private CartBottomBar bottomBar;
    private CartFragment.ClickListener clickListener3;
    private CartFragment.RefreshListener refreshListener;
    TextView freeExpressText;

    /**
     * Factory that returns a new instance with no arguments.
     */
    public static CartFragment initViews() {
        final CartFragment fragment = new CartFragment();
        return fragment;
    }

    private void updateNotLoginView() {
        if (LoginSession.isLoggedIn((Context) getActivity())) {
            notLoginLayout.setVisibility(View.GONE);
        } else {
            notLoginLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void retry() {
        loadCart(true);
    }

    /**
     * showLoading is true for the first load and for retry, which show the full loading state, and
     * false for a pull or an event, which keep the list visible. On success the adapter is cleared
     * first, and the empty layout is shown when nothing is left. A failure or a null task stops
     * the pull indicator and shows the error state.
     */
    public final void loadCart(boolean showLoading) {
        if (showLoading) showLoading();
        CartRequest request = new CartRequest(getActivity());
        request.setListener(new HttpRequestTask.ResultListener() {
            public final void onResult(HttpRequestTask task, Object result) {
                showContent();
                if (task != null && task.resultCode == 0) {
                    if (cartAdapter != null) {
                        cartAdapter.clearItems();
                    }
                    if (result != null) {
                        @SuppressWarnings({"unchecked"})
                        final Pair<CartItem2[], String> pair = (Pair<CartItem2[], String>) result;
                        CartItem2[] items = pair.first;
                        // The threshold changes only when the response's second value is
                        // non-empty.
                        if (!AppUtils.isNullOrEmpty(pair.second)) {
                            freeShippingThreshold = Integer.valueOf(pair.second);
                        }
                        showItems(items);
                    } else if (cartAdapter != null) {
                        // An empty cart gives no result: the cleared list is redrawn, and the
                        // badge follows it.
                        cartAdapter.notifyDataSetChanged();
                    }
                    if (emptyLayout != null)
                        emptyLayout.setVisibility(cartAdapter == null || cartAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    if (listView != null) listView.onRefreshComplete();
                } else {
                    if (listView != null) listView.onRefreshComplete();
                    showError();
                }
            }
        });
        request.execute();
    }

    /**
     * The bottom bar gets the same array as the adapter and then recomputes its summary.
     */
    protected final void showItems(CartItem2[] items) {
        if (cartAdapter != null) cartAdapter.addAll(items);
        if (bottomBar != null) {
            bottomBar.setItems(items);
            bottomBar.updateSummary();
        }
    }

    public final void onSessionChanged() {
        updateNotLoginView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so CartRefreshHolder events reach
        // onEventMainThread for the fragment's whole life.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragment = inflater.inflate(R.layout.fragment_cart, container, false);
        listView = (PullToRefreshListView) fragment.findViewById(R.id.ptr_cart);
        this.clickListener3 = new ClickListener();
        this.refreshListener = new RefreshListener();
        // Inflated with no parent and added below the list rows; it holds the free-shipping text
        // the observer rewrites.
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_cart, null);
        bottomBar = (CartBottomBar) fragment.findViewById(R.id.bar_cart_bottom);
        cartAdapter = new CartAdapter(this, bottomBar);
        cartAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Subtotal is the sum of originalCount * priceSale, and more is the threshold
                // minus that sum. For example, a threshold of 99 and 2 items at 30.25 give 60.5,
                // so more is 38.5. The text then shows "38.50" and 99, and the three characters
                // from the first index of the marker word are colored red. When more is 0 or less,
                // including when no threshold has been received, the plain text is shown.
                double p = 0d;
                for (CartItem2 item : (List<CartItem2>) (List) cartAdapter.getItems()) {
                    p += (item.originalCount * item.priceSale);
                }
                double more = freeShippingThreshold - p;
                if (more > 0) {
                    String str = String.format("再买¥%s即可享满%s元免运费\n部分商品不参与此活动，运费金额以实际订单为准", new DecimalFormat("#0.00").format(Math.abs(more)), freeShippingThreshold);
                    SpannableString ss = new SpannableString(str);
                    ss.setSpan(new ForegroundColorSpan(Color.RED), str.indexOf("免运费"), str.indexOf("免运费") + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    freeExpressText.setText(ss);
                } else {
                    freeExpressText.setText("可享满" + freeShippingThreshold + "元免运费\n部分商品不参与此活动，运费金额以实际订单为准");
                }
                // Posted after every adapter change, including the notify sent for an empty cart.
                EventBus.getDefault().post(new CartNumHolder());
            }
        });
        listView.setAdapter(cartAdapter);
        bottomBar.setAdapter(cartAdapter);
        ((ListView) listView.getRefreshableView()).addFooterView(footerView);
        emptyLayout = (RelativeLayout) fragment.findViewById(R.id.rlt_empty);
        shoppingButton = (Button) fragment.findViewById(R.id.btn_shopping);
        notLoginLayout = (RelativeLayout) fragment.findViewById(R.id.rlt_not_login);
        loginButton = (Button) fragment.findViewById(R.id.btn_login);
        freeExpressText = (TextView) footerView.findViewById(R.id.txt_more_free_express);
        listView.setOnRefreshListener(refreshListener);
        shoppingButton.setOnClickListener(clickListener3);
        loginButton.setOnClickListener(clickListener3);
        // The overlay is set to the current login state before the listener starts reporting
        // changes.
        updateNotLoginView();
        LoginSession.addListener(this);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed with the view because onSessionChanged updates notLoginLayout, which belongs to
        // that view.
        LoginSession.removeListener(this);
    }

    /**
     * EventBus calls this on the main thread; the reload keeps the list visible.
     */
    public void onEventMainThread(CartRefreshHolder event) {
        loadCart(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadCart(true);
    }

    private final class ClickListener implements View.OnClickListener {
        private ClickListener() {
        }

        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_shopping:
                    MainActivity.start(getActivity(), 1);
                    break;
                case R.id.btn_login:
                    LoginSession.startUserCenter(getActivity());
                    break;
            }
        }
    }

    private final class RefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {

        private RefreshListener() {
        }

        public final void onRefresh(PullToRefreshBase<ListView> refreshView) {
            loadCart(false);
        }
    }

}
