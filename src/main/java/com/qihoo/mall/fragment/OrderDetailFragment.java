/*
 * Shows one order's details. On view creation it requests the order by the id passed to
 * newInstance, fills the views from the returned OrderInfo, then requests the order's tracking
 * history to show its newest entry. The loaded response also decides which bottom-bar actions
 * appear and whether address and invoice can be edited. One shared click listener opens other
 * screens or sends cancel and finish requests, reusing the id, status and token cached from the
 * last load. While created, the fragment is registered on EventBus, so address and bill events
 * update the cached OrderInfo and the matching text fields.
 */
package com.qihoo.mall.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.ApplyReturnActivity;
import com.qihoo.mall.ChooseInvoiceActivity;
import com.qihoo.mall.MyAddressDetailActivity;
import com.qihoo.mall.MyOrderHistoryActivity;
import com.qihoo.mall.OrderSuccessActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.adapter.OrderDetailProductAdapter;
import com.qihoo.mall.api.CancelOrderRequest;
import com.qihoo.mall.api.FinishOrderRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.OrderDetailRequest;
import com.qihoo.mall.api.OrderHistoryRequest;
import com.qihoo.mall.holder.AddressHolder;
import com.qihoo.mall.holder.BillHolder;
import com.qihoo.mall.holder.RefreshEvent;
import com.qihoo.mall.observer.ObserverManager;
import com.qihoo.mall.model.AddressItem;
import com.qihoo.mall.model.BillInfo;
import com.qihoo.mall.model.CommonOrderItem;
import com.qihoo.mall.model.OrderInfo;
import com.qihoo.mall.model.TrackInfo;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.view.CommonDialog;
import com.qihoo.mall.view.ScrollContainerListView;
import com.qihoo.sdk.report.StatAgent;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Lifecycle order matters here: onCreate reads the id argument, onCreateView binds every view
 * field, and onViewCreated starts the load that writes into those views.
 */
public class OrderDetailFragment extends NetworkFragment {
    private TextView tipsText;
    LinearLayout historySection;
    private LinearLayout addressInfoLayout;
    private LinearLayout invoiceInfoLayout;
    LinearLayout historyLayout;
    private TextView expressCompanyText;
    private TextView expressNoText;
    LinearLayout historyDetailLayout;
    TextView historyStatusText;
    TextView historyTimeText;
    private TextView orderIdText;
    private TextView statusText;
    private TextView timeText;
    private TextView nameText;
    private TextView phoneText;
    private TextView addressText;
    private TextView postcodeText;
    private TextView paymentText;
    private TextView invoiceText;
    private ListView productList;
    private OrderDetailProductAdapter productAdapter;
    private TextView originalPriceText;
    private TextView discountText;
    private TextView expressPriceText;
    private TextView realPriceText;
    private RelativeLayout bottomBar;
    private LinearLayout bottomBarSection;
    private TextView cancelButton;
    private TextView payButton;
    private TextView returnButton;
    private TextView confirmFinishButton;
    private ImageView addressModifyIndicator;
    private ImageView invoiceModifyIndicator;
    private View couponInfoArea;
    private TextView couponInfoText;
    /**
     * A single instance serves the history row and all four bottom-bar buttons, and it tells them
     * apart by view id.
     */
    private ButtonClickListener clickListener = new ButtonClickListener();
    /**
     * Request key taken from the fragment arguments; the detail, history, cancel and finish
     * requests all send this value rather than orderId.
     */
    String id;
    /**
     * Order number as returned by the server; it is shown in the header and passed to the pay,
     * return and history screens, and stays null until a load succeeds.
     */
    private String orderId;
    /**
     * Copied from the last successful load; it stays 0 before one, and the cancel request sends it
     * with the id.
     */
    int orderStatus;
    private String statusMsg;
    private long orderTime;
    private String expressNo;
    /**
     * Amount due, parsed from the response; the pay button passes it on as text.
     */
    private double recAmount;
    /**
     * Token from the last load; the address and invoice editors and the finish request all use it,
     * so they depend on a completed load.
     */
    String token;
    /**
     * Null until the first successful detail response; the EventBus handlers write the edited
     * address and bill back into it.
     */
    OrderInfo orderInfo;

    /**
     * Handles taps for the views wired in onCreateView; ids it does not list fall to the empty
     * default case.
     */
    private final class ButtonClickListener implements View.OnClickListener {
        private ButtonClickListener() {
        }

        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.llt_history:
                    // Builds the history item from fields cached by the last load, so a tap before
                    // any load passes nulls and a zero time.
                    CommonOrderItem commonOrderItem = new CommonOrderItem(id, orderId, statusMsg, orderTime, expressNo);
                    MyOrderHistoryActivity.start(getActivity(), commonOrderItem);
                    break;
                case R.id.txt_cancel:
                    // Cancelling needs confirmation: the request is sent only from the positive
                    // button, and the negative button does nothing.
                    new CommonDialog.CommonDialogBuilder(getActivity()).setTitle(
                            R.string.order_detail_cancel_dialog_title).setMessage(
                            R.string.order_detail_cancel_dialog_message).setPositiveButton(
                            R.string.order_detail_cancel_dialog_positive_btn, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    CancelOrderRequest cancelOrderRequest = new CancelOrderRequest(getActivity(), id,
                                            orderStatus);
                                    cancelOrderRequest.setListener(new HttpRequestTask.ResultListener() {
                                        @Override
                                        public final void onResult(HttpRequestTask httpRequestTask, Object obj) {
                                            // A nonzero result code and a null body both end in
                                            // the same failure toast, and the screen stays open.
                                            if (httpRequestTask.resultCode != 0) {
                                                Toast.makeText(getActivity(), R.string.order_detail_cancel_fail,
                                                        0).show();
                                            } else if (obj == null) {
                                                Toast.makeText(getActivity(), R.string.order_detail_cancel_fail,
                                                        0).show();
                                            } else {
                                                // The response can arrive after the fragment has
                                                // left its activity, so both the success toast and
                                                // finish() check getActivity() first.
                                                if (getActivity() != null) {
                                                    Toast.makeText(getActivity(), R.string.order_detail_cancel_success,
                                                            0).show();
                                                }
                                                // Registered observers are notified before the host
                                                // activity closes, so they learn of the cancellation
                                                // even though this screen goes away.
                                                ObserverManager.getInstance().notifyChanged();
                                                if (getActivity() != null) {
                                                    getActivity().finish();
                                                }
                                            }
                                        }
                                    });
                                    cancelOrderRequest.execute();
                                }
                            }).setNegativeButton(R.string.order_detail_cancel_dialog_negative_btn,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                }
                            }).show();
                    break;
                case R.id.txt_pay:
                    // The amount goes through String.valueOf on a double, so a due amount of 12.50
                    // arrives as "12.5".
                    OrderSuccessActivity.start(getActivity(), orderId, String.valueOf(recAmount));
                    break;
                case R.id.txt_return:
                    ApplyReturnActivity.start(getActivity(), orderId);
                    break;
                case R.id.txt_confirm_finish:
                    showConfirmReceiptDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The id is stored under the "id" key, which onCreate reads back; use this factory so the
     * argument is present.
     */
    public static OrderDetailFragment newInstance(String str) {
        OrderDetailFragment orderDetailFragment = new OrderDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", str);
        orderDetailFragment.setArguments(bundle);
        return orderDetailFragment;
    }

    /**
     * Chains two requests: the detail request runs first, and only its success path starts the
     * history request, so a failed detail load never asks for history.
     */
    private void loadOrderDetail() {
        showLoading();
        OrderDetailRequest orderDetailRequest = new OrderDetailRequest(getActivity(), this.id);
        orderDetailRequest.setListener(new HttpRequestTask.ResultListener() {
            @Override
            public final void onResult(HttpRequestTask httpRequestTask, Object obj) {
                // A nonzero result code or a null body both go to the error state, which retry()
                // can later reload from.
                if (httpRequestTask.resultCode != 0) {
                    showError();
                } else if (obj == null) {
                    showError();
                } else {
                    orderInfo = (OrderInfo) obj;
                    // Fields are cached only while the fragment is attached, because the view
                    // updates below need a live fragment for getString and the views.
                    if (OrderDetailFragment.this.isAdded()) {
                        if (orderInfo == null) {
                            showContent();
                        } else {
                            token = orderInfo.token;
                            // Double.valueOf turns the response amount into a double for the pay
                            // button.
                            recAmount = Double.valueOf(orderInfo.recAmount).doubleValue();
                            orderStatus = orderInfo.orderStatus;
                            tipsText.setText(Html.fromHtml(orderInfo.tips));
                            // An empty company or number hides its line (8 is GONE, 0 is VISIBLE),
                            // but the formatted text is still set, so the view stays filled if it
                            // is shown later.
                            expressCompanyText.setVisibility(AppUtils.isNullOrEmpty(orderInfo.expressCompany) ? 8 : 0);
                            expressCompanyText.setText(String.format(getString(R.string.order_detail_order_express_company),
                                    orderInfo.expressCompany));
                            expressNo = orderInfo.expressNo;
                            expressNoText.setVisibility(AppUtils.isNullOrEmpty(expressNo) ? 8 : 0);
                            expressNoText.setText(String.format(getString(R.string.order_detail_order_express_no),
                                    expressNo));
                            orderId = orderInfo.orderId;
                            orderIdText.setText(String.format(getString(R.string.order_detail_order_id), orderId));
                            statusMsg = orderInfo.statusMsg;
                            statusText.setText(String.format(getString(R.string.order_detail_status), statusMsg));
                            orderTime = orderInfo.orderTime;
                            // The order time is multiplied by 1000 in long arithmetic before
                            // formatting, so 1500000000 becomes 1500000000000.
                            timeText.setText(String.format(getString(R.string.order_detail_time),
                                    AppUtils.formatDateTime(orderTime * 1000L)));
                            nameText.setText(orderInfo.realname);
                            phoneText.setText(orderInfo.mobile);
                            addressText.setText(orderInfo.address);
                            postcodeText.setText(String.format(getString(R.string.order_detail_postcode),
                                    orderInfo.postcode));
                            paymentText.setText(String.format(getString(R.string.order_detail_payment),
                                    orderInfo.payAt));
                            invoiceText.setText(String.format(getString(R.string.order_detail_invoice),
                                    orderInfo.billType));
                            // Only canModify == 1 makes the address and invoice rows open editors
                            // and shows their arrows; any other value just hides the arrows.
                            if (orderInfo.canModify == 1) {
                                addressInfoLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        // The editor gets orderInfo.id, not this.id, plus the
                                        // token and the current address; the AddressHolder handler
                                        // below writes an edited address back into orderInfo.
                                        MyAddressDetailActivity.startFromOrder(getActivity(), orderInfo.id, token,
                                                orderInfo.addressItem);
                                    }
                                });
                                invoiceInfoLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        // Same pattern for the invoice: orderInfo.id, token and
                                        // current billInfo, with edits arriving through the
                                        // BillHolder handler.
                                        ChooseInvoiceActivity.startWithBillInfo(getActivity(), orderInfo.id, token,
                                                orderInfo.billInfo);
                                    }
                                });
                                addressModifyIndicator.setVisibility(0);
                                invoiceModifyIndicator.setVisibility(0);
                            } else {
                                addressModifyIndicator.setVisibility(8);
                                invoiceModifyIndicator.setVisibility(8);
                            }
                            // Clearing first makes a reload through retry() replace the product
                            // rows instead of adding to them.
                            productAdapter.clear();
                            productAdapter.addAll(orderInfo.subItems);
                            originalPriceText.setText(String.format(getString(R.string.order_detail_original_price),
                                    orderInfo.oriPrice));
                            discountText.setText(String.format(getString(R.string.order_detail_discount),
                                    orderInfo.discountAmount));
                            expressPriceText.setText(String.format(getString(R.string.order_detail_express_price),
                                    orderInfo.priceExpress));
                            realPriceText.setText(String.format(getString(R.string.order_detail_real_price),
                                    orderInfo.recAmount));
                            cancelButton.setVisibility(8);
                            payButton.setVisibility(8);
                            returnButton.setVisibility(8);
                            OrderInfo.TodoItem[] todoItemArr = orderInfo.todos;
                            if (todoItemArr != null && todoItemArr.length > 0) {
                                if (todoItemArr.length == 1) {
                                    switch (todoItemArr[0].todo) {
                                        case 1:
                                            payButton.setVisibility(0);
                                            break;
                                        case 2:
                                            cancelButton.setVisibility(0);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (todoItemArr.length == 2) {
                                    cancelButton.setVisibility(0);
                                    payButton.setVisibility(0);
                                }
                            }
                            returnButton.setVisibility(orderInfo.canReturnChange == 1 ? 0 : 8);
                            confirmFinishButton.setVisibility(orderInfo.canFinishOrder == 1 ? 0 : 8);
                            // The bottom bar is shown only while one of its buttons is visible or invisible
                            ViewGroup group = bottomBarSection;
                            View bar = bottomBar;
                            // The loop reads every child of the section, so it has to run after
                            // all button visibilities above are set.
                            if (group != null && bar != null) {
                                boolean anyShown = false;
                                // Example: if pay, cancel, return and confirm are all GONE, no
                                // child matches and the bar becomes GONE. A single VISIBLE or
                                // INVISIBLE child keeps it shown.
                                for (int index = 0; index < group.getChildCount(); index++) {
                                    int visibility = group.getChildAt(index).getVisibility();
                                    if (visibility == 0 || visibility == 4) {
                                        anyShown = true;
                                        break;
                                    }
                                }
                                bar.setVisibility(anyShown ? 0 : 8);
                            }
                            // The coupon line shows a fixed prefix followed by the coupon batch
                            // title, and is hidden when the response has no coupon.
                            if (orderInfo.couponInfo != null) {
                                couponInfoArea.setVisibility(0);
                                couponInfoText.setText("本订单已使用" + orderInfo.couponInfo.batchTitle);
                            } else {
                                couponInfoArea.setVisibility(8);
                            }
                        }
                    }
                    // Runs on every successful response, even when the fragment is detached or
                    // orderInfo is null, so the loading state always ends.
                    showContent();
                    // Tracking history is requested only after the detail succeeds, and it uses
                    // the same argument id.
                    OrderHistoryRequest orderHistoryRequest = new OrderHistoryRequest(getActivity(),
                            OrderDetailFragment.this.id);
                    orderHistoryRequest.setListener(new HttpRequestTask.ResultListener() {
                        @Override
                        public final void onResult(HttpRequestTask httpRequestTask, Object obj) {
                            // i holds the visibility for the history section, starting as GONE
                            // (8).
                            int i = 8;
                            // The result code is not checked here; a null body or an empty item
                            // list changes nothing, so the history section keeps its layout
                            // visibility.
                            if (obj != null) {
                                TrackInfo.TrackItem[] trackItemArr = ((TrackInfo) obj).items;
                                if (trackItemArr != null && trackItemArr.length != 0) {
                                    historyDetailLayout.setVisibility(0);
                                    // Only the first track item is shown; its address field goes
                                    // into the status text.
                                    historyStatusText.setText(trackItemArr[0].address);
                                    historyTimeText.setText(trackItemArr[0].time);
                                    LinearLayout section = historySection;
                                    // historyDetailLayout was just made VISIBLE, so this condition
                                    // always sets i to 0, and the section shows whenever the list
                                    // has at least one item.
                                    if (!(historyLayout.getVisibility() == 8 && historyDetailLayout.getVisibility() == 8)) {
                                        i = 0;
                                    }
                                    section.setVisibility(i);
                                }
                            }
                        }
                    });
                    orderHistoryRequest.execute();
                }
            }
        });
        orderDetailRequest.execute();
    }

    @Override
    public final void retry() {
        loadOrderDetail();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments the id stays null and the requests are built with null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.id = arguments.getString("id");
            String message = "id:" + this.id;
        }
        // Registration here is paired with unregister in onDestroy; the onEventMainThread handlers
        // receive events only between the two.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The view is inflated unattached (false), because the fragment framework adds the
        // returned view itself.
        View inflate = layoutInflater.inflate(R.layout.fragment_order_detail, viewGroup, false);
        this.tipsText = (TextView) inflate.findViewById(R.id.txt_tips);
        this.historySection = (LinearLayout) inflate.findViewById(R.id.llt_order_detail_history);
        this.addressInfoLayout = (LinearLayout) inflate.findViewById(R.id.lltAdressInfo);
        this.invoiceInfoLayout = (LinearLayout) inflate.findViewById(R.id.lltInvoiceInfo);
        this.historyLayout = (LinearLayout) inflate.findViewById(R.id.llt_history);
        this.expressCompanyText = (TextView) inflate.findViewById(R.id.txt_express_company);
        this.expressNoText = (TextView) inflate.findViewById(R.id.txt_express_no);
        this.historyDetailLayout = (LinearLayout) inflate.findViewById(R.id.llt_history_detail);
        this.historyStatusText = (TextView) inflate.findViewById(R.id.txt_history_status);
        this.historyTimeText = (TextView) inflate.findViewById(R.id.txt_history_time);
        this.orderIdText = (TextView) inflate.findViewById(R.id.txt_id);
        this.statusText = (TextView) inflate.findViewById(R.id.txt_status);
        this.timeText = (TextView) inflate.findViewById(R.id.txt_time);
        this.nameText = (TextView) inflate.findViewById(R.id.txt_name);
        this.phoneText = (TextView) inflate.findViewById(R.id.txt_phone);
        this.addressText = (TextView) inflate.findViewById(R.id.txt_address);
        this.postcodeText = (TextView) inflate.findViewById(R.id.txt_postcode);
        this.paymentText = (TextView) inflate.findViewById(R.id.txt_payment);
        this.invoiceText = (TextView) inflate.findViewById(R.id.txt_invoice);
        this.addressModifyIndicator = (ImageView) inflate.findViewById(R.id.imgAddressModifyIndexer);
        this.invoiceModifyIndicator = (ImageView) inflate.findViewById(R.id.imgInvoiceModifyIndexer);
        this.couponInfoArea = inflate.findViewById(R.id.areaCouponInfo);
        this.couponInfoText = (TextView) inflate.findViewById(R.id.txtCouponInfo);
        // The view is cast to ScrollContainerListView, so the layout must use that class under
        // this id or the cast fails.
        this.productList = (ScrollContainerListView) inflate.findViewById(R.id.list_products);
        this.productAdapter = new OrderDetailProductAdapter(getActivity());
        this.productList.setAdapter(this.productAdapter);
        this.originalPriceText = (TextView) inflate.findViewById(R.id.txt_original_price);
        this.discountText = (TextView) inflate.findViewById(R.id.txt_discount);
        this.expressPriceText = (TextView) inflate.findViewById(R.id.txt_express_price);
        this.realPriceText = (TextView) inflate.findViewById(R.id.txt_real_price);
        this.bottomBar = (RelativeLayout) inflate.findViewById(R.id.rlt_bottom_bar);
        this.bottomBarSection = (LinearLayout) inflate.findViewById(R.id.llt_section_bottom_bar);
        this.cancelButton = (TextView) inflate.findViewById(R.id.txt_cancel);
        this.payButton = (TextView) inflate.findViewById(R.id.txt_pay);
        this.returnButton = (TextView) inflate.findViewById(R.id.txt_return);
        this.confirmFinishButton = (TextView) inflate.findViewById(R.id.txt_confirm_finish);
        // The history row and the four buttons share clickListener, which routes each tap by view
        // id.
        this.historyLayout.setOnClickListener(this.clickListener);
        this.cancelButton.setOnClickListener(this.clickListener);
        this.payButton.setOnClickListener(this.clickListener);
        this.returnButton.setOnClickListener(this.clickListener);
        this.returnButton.setOnClickListener(this.clickListener);
        this.confirmFinishButton.setOnClickListener(this.clickListener);
        this.productList.setFocusable(false);
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so a destroyed fragment stops receiving address
        // and bill events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread. It assumes a detail load has already set orderInfo,
     * because it writes the new address into it before updating the text.
     */
    public void onEventMainThread(AddressHolder addressHolder) {
        AddressItem address = addressHolder.getAddress();
        this.orderInfo.addressItem = address;
        this.nameText.setText(address.name);
        this.phoneText.setText(address.mobile);
        // The four parts are joined with no separators. String.valueOf makes a null province print
        // as "null", while the appended parts print as "null" through StringBuilder.
        this.addressText.setText(new StringBuilder(String.valueOf(address.provinceName)).append(address.cityName).append(address.districtName).append(address.detail).toString());
        // Uses the same postcode format string as the detail load, so an edited postcode looks
        // like the loaded one.
        this.postcodeText.setText(String.format(getString(R.string.order_detail_postcode), new Object[]{address.postcode}));
    }

    /**
     * EventBus main-thread handler; the new bill is stored in orderInfo even when its type has no
     * label below.
     */
    public void onEventMainThread(BillHolder billHolder) {
        BillInfo bill = billHolder.getBill();
        this.orderInfo.billInfo = bill;
        // Types 0 and 1 map to fixed labels, type 2 appends billContent after a fixed prefix, and
        // any other type leaves the invoice text unchanged.
        switch (bill.billType) {
            case 0:
                this.invoiceText.setText(String.format(getString(R.string.order_detail_invoice), new Object[]{"不开发票"}));
                return;
            case 1:
                this.invoiceText.setText(String.format(getString(R.string.order_detail_invoice), new Object[]{"普通发票-个人"}));
                return;
            case 2:
                this.invoiceText.setText(String.format(getString(R.string.order_detail_invoice), new Object[]{"普通发票-" + bill.billContent}));
                return;
            default:
                return;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page timing that onResume starts, under the same page name string.
        StatAgent.onPageEnd(getActivity(), "OrderDetailFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts page timing on each resume; it must stay paired with the onPageEnd call in
        // onPause.
        StatAgent.onPageStart(getActivity(), "OrderDetailFragment");
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The load starts here, after onCreateView has bound every view it writes to, and it runs
        // again each time the view is recreated.
        loadOrderDetail();
    }

    /**
     * Uses the token from the last detail load. Only a result whose errno is 0 hides the button
     * and posts RefreshEvent; a null result or any other errno is ignored without a
     * message.
     */
    public final void confirmReceipt() {
        new FinishOrderRequest(getActivity(), this.id, this.token).setListener(new HttpRequestTask.ResultListener() {
            @Override
            public final void onResult(HttpRequestTask httpRequestTask, Object obj) {
                if (obj != null) {
                    // The body is cast to JSONObject and only its errno is read;
                    // httpRequestTask.resultCode is not consulted.
                    if (((JSONObject) obj).optInt("errno") == 0) {
                        EventBus.getDefault().post(new RefreshEvent());
                        // Only the confirm button is hidden; the bottom bar's visibility is not
                        // recomputed, so the bar stays even if no other button is visible.
                        OrderDetailFragment.this.confirmFinishButton.setVisibility(8);
                        Toast.makeText(OrderDetailFragment.this.getActivity(), "确认收货成功！", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }).execute();
    }

    /**
     * Reached from the confirm-receipt button. Only the positive button calls confirmReceipt, and
     * the negative button closes without a request.
     */
    public final void showConfirmReceiptDialog() {
        new CommonDialog.CommonDialogBuilder(getActivity()).setTitle("温馨提示").setMessage(
                "请确认收到货后再确认收货").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                confirmReceipt();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
            }
        }).show();
    }
}
