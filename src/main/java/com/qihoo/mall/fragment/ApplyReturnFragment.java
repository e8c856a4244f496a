/*
 * Runs the return-or-exchange form for one order: it loads what the order allows, collects the
 * user's choices, checks them and submits them. newInstance puts the order id in the arguments and
 * onCreate reads it back. onCreateView builds the views and an empty form object, then
 * onViewCreated starts the fetch in initViews. That fetch fills detail, the radio buttons, the
 * product list and the coupon line. Checking a type refills the reason choices from detail, and
 * the reason dialog writes the chosen reason into the form. Commit checks every input in a fixed
 * order, fills the rest of the form and sends it; on success it opens the result screen and closes
 * the host activity.
 */
package com.qihoo.mall.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.ApplyReturnResultActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.adapter.ReturnProductAdapter;
import com.qihoo.mall.api.AddReturnOrderRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.ReturnOrderRequest;
import com.qihoo.mall.model.OrderInfo2;
import com.qihoo.mall.view.CommonDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyReturnFragment extends NetworkFragment {

    /**
     * Form object handed to AddReturnOrderRequest on commit. displayIndex holds 1 for return or 2
     * for exchange, orderStatus holds the reason id, trackingNo holds the product JSON and
     * trackingCompany holds the description. onCreateView replaces it, so each new view starts
     * with an empty form.
     */
    OrderInfo2 request;

    /**
     * Reason choices for the type that is checked now; CheckedChangeListener refills it and the
     * reason dialog lists it. It stays empty until a type is checked after detail has loaded.
     */
    ArrayAdapter<OrderInfo2.ReasonOption> reasonAdapter;
    private RadioGroup typeGroup;
    private RadioButton returnButton;
    private RadioButton changeButton;
    private ListView productList;
    private RelativeLayout reasonLayout;
    TextView reasonText;
    private EditText describeInput;
    private Button commitButton;
    /**
     * Read from the "order_id" argument in onCreate; null when the fragment was built without
     * those arguments.
     */
    private String orderId;
    private ClickListener clickListener2 = new ClickListener();
    private CheckedChangeListener checkListener = new CheckedChangeListener();
    private ReturnProductAdapter productAdapter;
    /**
     * Null until the first successful fetch; onCheckedChanged ignores type changes while it is
     * null.
     */
    private OrderInfo2 detail;
    private View couponArea;

    /**
     * The "order_id" key must match the one onCreate reads.
     */
    public static ApplyReturnFragment newInstance(String orderId) {
        ApplyReturnFragment fragment = new ApplyReturnFragment();
        Bundle args = new Bundle();
        args.putString("order_id", orderId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A non-zero resultCode or a null result shows the error state, from which retry calls this
     * method again. On success the views are filled before showContent is called.
     */
    private void initViews() {
        showLoading();
        ReturnOrderRequest request = new ReturnOrderRequest(getActivity(), orderId);
        request.setListener(new HttpRequestTask.ResultListener() {
            public final void onResult(HttpRequestTask task, Object result) {
                if (task.resultCode != 0) {
                    showError();
                    return;
                }
                if (result == null) {
                    showError();
                    return;
                }
                detail = (OrderInfo2) result;
                if (detail != null) {
                    boolean hasReturn = detail.canReturn == 1;
                    boolean hasChange = detail.canChange == 1;
                    returnButton.setVisibility(hasReturn ? View.VISIBLE : View.GONE);
                    changeButton.setVisibility(hasChange ? View.VISIBLE : View.GONE);
                    // Exchange is checked before return, so when both are allowed the later
                    // setChecked on return leaves return selected in the single-choice group. Each
                    // check fires onCheckedChanged after detail is set, so the reason list matches
                    // the final selection. If neither type is allowed, nothing is checked and no
                    // reasons are loaded.
                    changeButton.setChecked(hasChange);
                    returnButton.setChecked(hasReturn);
                    // Appends to the adapter; nothing here clears items from an earlier load.
                    productAdapter.addAll(detail.items);

                    // The coupon line appears only when the order carries a coupon, and its text
                    // is a fixed prefix followed by the coupon's batchTitle.
                    if (detail.coupon != null) {
                        couponArea.setVisibility(View.VISIBLE);
                        ((TextView) couponArea.findViewById(R.id.textCoupon)).setText("已使用" + detail.coupon.batchTitle);
                    } else {
                        couponArea.setVisibility(View.GONE);
                    }
                }
                showContent();
            }
        });
        request.execute();
    }

    @Override
    public final void retry() {
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            orderId = bundle.getString("order_id");
            String message = "orderId:" + orderId;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view creation makes a new, empty form, so values from an earlier view do not carry
        // over.
        final View fragment = inflater.inflate(R.layout.fragment_apply_return, container, false);
        request = new OrderInfo2();
        typeGroup = (RadioGroup) fragment.findViewById(R.id.rgp_type);
        returnButton = (RadioButton) fragment.findViewById(R.id.rbtn_return);
        changeButton = (RadioButton) fragment.findViewById(R.id.rbtn_change);
        productList = (ListView) fragment.findViewById(R.id.list_product);
        productAdapter = new ReturnProductAdapter(getActivity());
        productList.setAdapter(productAdapter);
        reasonLayout = (RelativeLayout) fragment.findViewById(R.id.rlt_reason);
        reasonText = (TextView) fragment.findViewById(R.id.txt_reason);
        reasonAdapter = new ArrayAdapter<OrderInfo2.ReasonOption>(getActivity(), android.R.layout.simple_list_item_1);
        describeInput = (EditText) fragment.findViewById(R.id.edt_describe);
        commitButton = (Button) fragment.findViewById(R.id.btn_commit);
        couponArea = fragment.findViewById(R.id.areaCouponInfo);
        typeGroup.setOnCheckedChangeListener(checkListener);
        reasonLayout.setOnClickListener(clickListener2);
        commitButton.setOnClickListener(clickListener2);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private final class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

        private CheckedChangeListener() {
        }

        /**
         * The reason list is cleared and the label is reset to the prompt, so a reason picked for
         * the other type cannot stay on screen. Commit treats a label that still equals this
         * prompt as no reason chosen.
         */
        public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            if (detail != null) {
                reasonAdapter.clear();
                reasonText.setText(R.string.apply_return_reason_prompt);
                // Any other checkedId, such as the -1 a group reports when it is cleared, leaves
                // the reason list empty.
                switch (checkedId) {
                    case R.id.rbtn_return:
                        // 退货原因
                        request.displayIndex = 1;
                        reasonAdapter.addAll(detail.returnReasons);
                        break;
                    case R.id.rbtn_change:
                        // 换货原因
                        request.displayIndex = 2;
                        reasonAdapter.addAll(detail.changeReasons);
                        break;
                }
            }
        }
    }

    private final class ClickListener implements View.OnClickListener {
        private ClickListener() {
        }

        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.rlt_reason:
                    // 选择退货换货的原因
                    new CommonDialog.CommonDialogBuilder(getActivity()).setTitle(R.string.apply_return_reason_dialog_title).setAdapter(reasonAdapter, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            OrderInfo2.ReasonOption option = reasonAdapter.getItem(which);
                            reasonText.setText(option.reasonText);
                            request.orderStatus = option.reasonId;
                        }
                    }).show();
                    break;
                case R.id.btn_commit:
                    // Checks run in this order and stop at the first failure, each failure with
                    // its own toast: a type is checked, at least one product is selected, no
                    // selected product has a quantity of 0, a reason is chosen, and the
                    // description is not blank. The form is filled and sent only when every check
                    // passes.
                    boolean vaild = true;
                    // 判断返回换货的类型
                    if (returnButton.isChecked() || changeButton.isChecked()) {
                        // 判断是否有选择或填写商品
                        boolean isAllProductEmpty = true;
                        for (int i = 0; i < productAdapter.getCount(); i++) {
                            OrderInfo2.OrderItem item = (OrderInfo2.OrderItem) productAdapter.getItem(i);
                            if (item.selected) {
                                isAllProductEmpty = false;
                                break;
                            }
                        }
                        if (isAllProductEmpty) {
                            vaild = false;
                            Toast.makeText(getActivity(), R.string.apply_return_toast_product_not_select, Toast.LENGTH_SHORT).show();
                        } else {
                            // 判断已选的商品数是否为0
                            boolean isProductZeroNum = false;
                            for (int i = 0; i < productAdapter.getCount(); i++) {
                                OrderInfo2.OrderItem item = (OrderInfo2.OrderItem) productAdapter.getItem(i);
                                // originalRemainNum is the quantity sent for each item, so a
                                // selected item at 0 blocks the commit.
                                if (item.selected && item.originalRemainNum == 0) {
                                    isProductZeroNum = true;
                                    break;
                                }
                            }
                            if (isProductZeroNum) {
                                vaild = false;
                                Toast.makeText(getActivity(), R.string.apply_return_toast_product_zero_select, Toast.LENGTH_SHORT).show();
                            } else {
                                // 判断选择的退货换货原因
                                if (reasonText.getText().toString().trim().equals(getString(R.string.apply_return_reason_prompt))) {
                                    vaild = false;
                                    Toast.makeText(getActivity(), R.string.apply_return_toast_reason_not_select, Toast.LENGTH_SHORT).show();
                                } else {
                                    // 判断填写的描述
                                    String describe = describeInput.getText().toString().trim();
                                    if (TextUtils.isEmpty(describe)) {
                                        vaild = false;
                                        Toast.makeText(getActivity(), R.string.apply_return_toast_describe_empty, Toast.LENGTH_SHORT).show();
                                    } else {
                                        request.orderId = detail.orderId;
                                        // 设置退货换货的商品
                                        JSONObject productObject = new JSONObject();
                                        for (int i = 0; i < productAdapter.getCount(); i++) {
                                            OrderInfo2.OrderItem item = (OrderInfo2.OrderItem) productAdapter.getItem(i);
                                            if (item.selected) {
                                                try {
                                                    productObject.put(item.itemId, item.originalRemainNum + "");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        // The serialized product map and the trimmed description
                                        // are the values sent with the form.
                                        request.trackingNo = productObject.toString();
                                        // 设置退货换货的描述
                                        request.trackingCompany = describe;
                                    }
                                }
                            }
                        }
                    } else {
                        vaild = false;
                        Toast.makeText(getActivity(), R.string.apply_return_toast_type_empty, Toast.LENGTH_SHORT).show();
                    }
                    if (vaild) {
                        AddReturnOrderRequest addRequest = new AddReturnOrderRequest(getActivity(), request);
                        addRequest.setListener(new HttpRequestTask.ResultListener() {
                            public final void onResult(HttpRequestTask task, Object result) {
                                // The response can arrive after the fragment has left its
                                // activity; returning early avoids a null context in the toasts
                                // and the navigation.
                                if (getActivity() == null) {
                                    return;
                                }
                                if (task.resultCode != 0) {
                                    Toast.makeText(getActivity(), R.string.apply_return_toast_add_fail, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (result == null) {
                                    Toast.makeText(getActivity(), R.string.apply_return_toast_add_fail, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // 跳转申请成功页面
                                Toast.makeText(getActivity(), R.string.apply_return_toast_add_success, Toast.LENGTH_SHORT).show();
                                // Finishing the host activity after starting the result screen
                                // means Back does not return to the submitted form.
                                ApplyReturnResultActivity.start(getActivity());
                                getActivity().finish();
                            }
                        });
                        addRequest.execute();
                    }
                    break;
            }
        }
    }
}
