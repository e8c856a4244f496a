/*
 * Shows the full record of one return or exchange request. newInstance stores its id,
 * onViewCreated and retry run initViews, and the request callback fills everything from one
 * OrderDetail: product and status lists, seller notes, order facts, the user's return details and
 * the express section. The express section has two states: an input row that opens
 * InputReturnExpressActivity, or text lines for company and number. A StringPair event received on
 * the main thread switches to the second state in place. For that, the fragment is registered with
 * EventBus from onCreate to onDestroy, and the views must exist before such an event arrives.
 */
package com.qihoo.mall.fragment;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.mall.InputReturnExpressActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.adapter.ReturnRecordAdapter;
import com.qihoo.mall.adapter.ReturnStatusAdapter;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.ReturnOrderDetailRequest;
import com.qihoo.mall.holder.StringPair;
import com.qihoo.mall.model.OrderDetail;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.util.StringUtils;
import com.qihoo.mall.view.ScrollContainerListView;

import de.greenrobot.event.EventBus;

/**
 * 退货详情页
 */
public class MyReturnDetailFragment extends NetworkFragment {


    /**
     * Products of the return, filled from detail.items.
     */
    private ScrollContainerListView productList;
    private ReturnRecordAdapter productAdapter;

    private RelativeLayout inputExpressLayout;
    private TextView sellerAddressText;
    private View divider;
    private TextView sellerCommentText;

    private TextView orderIdText;
    private TextView createTimeText;
    private TextView typeText;
    private TextView statusText;

    private LinearLayout nextOrderLayout;
    private TextView nextOrderIdText;

    private ScrollContainerListView expressList;
    private ReturnStatusAdapter expressAdapter;

    private TextView returnTypeText;
    private TextView returnReasonText;
    private TextView returnDescText;
    private TextView returnAddressText;
    private TextView returnNameText;
    private TextView returnPhoneText;

    private TextView expressCompanyText;
    private TextView expressNoText;

    /**
     * The id from the arguments, passed unchanged to ReturnOrderDetailRequest; null when there are
     * no arguments.
     */
    private String orderId;

    public static MyReturnDetailFragment newInstance(String id) {
        MyReturnDetailFragment fragment = new MyReturnDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void retry() {
        initViews();
    }

    /**
     * Each call shows the loading state and sends one detail request; every view update happens in
     * its callback.
     */
    private void initViews() {
        showLoading();
        ReturnOrderDetailRequest detailRequest = new ReturnOrderDetailRequest(getActivity(), orderId);
        detailRequest.setListener(new HttpRequestTask.ResultListener() {
            @Override
            public void onResult(HttpRequestTask request, Object result) {
                // Either an error code or a null result ends in the error state with no view
                // changed.
                if (request.resultCode != 0) {
                    showError();
                    return;
                }

                if (result == null) {
                    showError();
                    return;
                }

                final OrderDetail detail = (OrderDetail) result;
                // getString below needs the fragment attached, so a detached one just leaves the
                // loading state.
                if (!isAdded()) {
                    showContent();
                    return;
                }
                if (detail == null) {
                    showContent();
                    return;
                }

                // 商品列表
                productAdapter.addAll(detail.items);
                // The seller's return address arrives with <br /> breaks, which are turned into
                // newlines; Linkify.ALL makes phone numbers, addresses, emails and web links in it
                // tappable.
                if (!AppUtils.isNullOrEmpty(detail.returnAddress)) {
                    sellerAddressText.setVisibility(View.VISIBLE);
                    sellerAddressText.setAutoLinkMask(Linkify.ALL);
                    String temp = detail.returnAddress.replaceAll("<br />", "\n");
                    sellerAddressText.setText(temp);
                } else {
                    sellerAddressText.setVisibility(View.GONE);
                }

                if (!AppUtils.isNullOrEmpty(detail.memo)) {
                    sellerCommentText.setVisibility(View.VISIBLE);
                    // The seller comment line is shown only when memo is non-empty.
                    sellerCommentText.setText(String.format(getString(R.string.my_return_detail_seller_comment),
                            detail.memo));
                } else {
                    sellerCommentText.setVisibility(View.GONE);
                }

                // The divider shows when either the address or the seller comment is present, and
                // hides only when both are empty.
                if (AppUtils.isNullOrEmpty(detail.returnAddress) && AppUtils.isNullOrEmpty(detail.memo)) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }

                orderIdText.setText(String.format(getString(R.string.my_return_detail_order_id), detail.preOrderId));
                // createTime is in seconds; times 1000L gives milliseconds, e.g. 1600000000
                // becomes 1600000000000.
                createTimeText.setText(String.format(getString(R.string.my_return_detail_create_time),
                        AppUtils.formatDateTime(detail.createTime * 1000L)));
                // Type 1 reads as a return; any other value reads as an exchange.
                typeText.setText(String.format(getString(R.string.my_return_detail_type), detail.type == 1 ?
                        getString(R.string.my_return_detail_type_return) :
                        getString(R.string.my_return_detail_type_change)));
                // statusTxt is shown as received, with no mapping here.
                statusText.setText(String.format(getString(R.string.my_return_detail_status), detail.statusTxt));

                // 当类型是换货
                nextOrderLayout.setVisibility(detail.type == 2 && !detail.nextOrderId.equals("0") ?
                        View.VISIBLE : View.GONE);
                // The next-order row above is visible only for type 2 with a nextOrderId other
                // than "0", but its text is filled in every case.
                nextOrderIdText.setText(String.format(getString(R.string.my_return_detail_next_order_id),
                        detail.nextOrderId));

                // 物流状态列表
                expressAdapter.addAll(detail.statusList);

                returnTypeText.setText(String.format(getString(R.string.my_return_detail_return_type),
                        detail.returnType));
                returnReasonText.setText(String.format(getString(R.string.my_return_detail_return_reason),
                        detail.returnReason));
                returnDescText.setText(String.format(getString(R.string.my_return_detail_return_desc),
                        detail.returnDesc));
                // Province, city, county and street are joined with single spaces into one address
                // line.
                returnAddressText.setText(String.format(getString(R.string.my_return_detail_return_address),
                        detail.userProvince + " " + detail.userCity + " " + detail.userCounty + " "
                                + detail.userAddress));
                returnNameText.setText(String.format(getString(R.string.my_return_detail_return_realname),
                        detail.realname));
                // The contact name and phone come straight from the detail with no blank check,
                // unlike the express lines.
                returnPhoneText.setText(String.format(getString(R.string.my_return_detail_return_phone),
                        detail.mobile));

                // 如果信息为空，显示填写快递单号，否则隐藏填写快递单号
                if (detail.canModifyExpress == 1 && StringUtils.isBlankOrNull(detail.expressCompany) &&
                        StringUtils.isBlankOrNull(detail.expressNo)) {
                    // This branch also needs canModifyExpress to be 1, besides both express fields
                    // being blank; the input row keeps its layout visibility and both text lines
                    // are hidden.
                    expressCompanyText.setVisibility(View.GONE);
                    expressNoText.setVisibility(View.GONE);

                    // The listener captures this response's detail, so the new screen gets its
                    // hstr, id, original order id and list of express companies.
                    inputExpressLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 跳转到填写物流信息的页面
                            InputReturnExpressActivity.start(getActivity(), detail.hstr, detail.id,
                                    detail.preOrderId, detail.expressCompanies);
                        }
                    });
                } else {
                    // Otherwise the input row is hidden, and each express line shows only when its
                    // value is non-blank.
                    inputExpressLayout.setVisibility(View.GONE);

                    if (!StringUtils.isBlankOrNull(detail.expressCompany)) {
                        expressCompanyText.setVisibility(View.VISIBLE);
                        // These labels match the ones written by onEventMainThread, so both paths
                        // show the same text.
                        expressCompanyText.setText("物流公司：" + detail.expressCompany);
                    } else {
                        expressCompanyText.setVisibility(View.GONE);
                    }
                    if (!StringUtils.isBlankOrNull(detail.expressNo)) {
                        expressNoText.setVisibility(View.VISIBLE);
                        expressNoText.setText("快递单号：" + detail.expressNo);
                    } else {
                        expressNoText.setVisibility(View.GONE);
                    }
                }
                // The content state is set only after every view is filled.
                showContent();
            }
        });
        detailRequest.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            orderId = bundle.getString("id");
            String log = "id:" + orderId;

        }
        // Registered so onEventMainThread receives StringPair events; unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_return_detail, container, false);

        productList = (ScrollContainerListView) view.findViewById(R.id.list_product);
        productAdapter = new ReturnRecordAdapter(getActivity());
        // Both lists use ScrollContainerListView, filled by adapters created here and appended to
        // in the request callback.
        productList.setAdapter(productAdapter);

        inputExpressLayout = (RelativeLayout) view.findViewById(R.id.input_express);
        sellerAddressText = (TextView) view.findViewById(R.id.txt_seller_address);
        divider = view.findViewById(R.id.vew_01);
        sellerCommentText = (TextView) view.findViewById(R.id.txt_seller_comment);

        orderIdText = (TextView) view.findViewById(R.id.txt_order_id);
        createTimeText = (TextView) view.findViewById(R.id.txt_create_time);
        typeText = (TextView) view.findViewById(R.id.txt_type);
        statusText = (TextView) view.findViewById(R.id.txt_status);

        nextOrderLayout = (LinearLayout) view.findViewById(R.id.llt_next_order_id);
        nextOrderIdText = (TextView) view.findViewById(R.id.txt_next_order_id);

        expressList = (ScrollContainerListView) view.findViewById(R.id.list_express);
        expressAdapter = new ReturnStatusAdapter(getActivity());
        expressList.setAdapter(expressAdapter);

        returnTypeText = (TextView) view.findViewById(R.id.txt_return_type);
        returnReasonText = (TextView) view.findViewById(R.id.txt_return_reason);
        returnDescText = (TextView) view.findViewById(R.id.txt_return_desc);
        returnAddressText = (TextView) view.findViewById(R.id.txt_return_address);
        returnNameText = (TextView) view.findViewById(R.id.txt_return_realname);
        returnPhoneText = (TextView) view.findViewById(R.id.txt_return_phone);

        expressCompanyText = (TextView) view.findViewById(R.id.txt_express_company);
        expressNoText = (TextView) view.findViewById(R.id.txt_express_no);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(StringPair stringPair) {
        // The pair's key is the express company and its value the number; the input row is hidden
        // since express details now exist.
        inputExpressLayout.setVisibility(View.GONE);
        expressCompanyText.setVisibility(View.VISIBLE);
        expressCompanyText.setText("物流公司：" + stringPair.getKey());
        expressNoText.setVisibility(View.VISIBLE);
        expressNoText.setText("快递单号：" + stringPair.getValue());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request starts only after the views are inflated, since its callback writes to them.
        initViews();
    }
}
