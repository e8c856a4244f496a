/*
 * Lets the user enter a sale code or cancel the one already applied, and reports either choice to
 * EventBus subscribers as an OrderEntry built with 2. A coupon passed in the arguments under
 * defaultCoupon starts the view in the applied state, with the coupon's title, its validity dates
 * and a cancel button. Otherwise the view shows the input field and a confirm button. The single
 * button switches on whether coupon is set. Cancelling clears the coupon and posts an entry with
 * no coupon and a zero amount. Confirming checks the code with CheckSaleCodeRequest and, when the
 * reply has errno 0, posts the new coupon with its discount and finishes the Activity.
 */
package com.qihoo.mall.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.R;
import com.qihoo.mall.api.CheckSaleCodeRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.holder.OrderEntry;
import com.qihoo.mall.model.CouponListResponse;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * 输入优惠券码/取消
 */
public class UseSaleCodeFragment extends Fragment{
	LinearLayout usedCouponArea;
	EditText couponInput;
	private TextView couponNameView;
	private TextView validPeriodView;
	/**
	 * The currently applied coupon. Whether it is null decides which state the view and the button
	 * show.
	 */
	CouponListResponse.CouponDetail coupon;
	Button submitButton;
	
	public static UseSaleCodeFragment newInstance() {
		// No arguments are set here, so the fragment starts in the input state unless the caller
		// adds a defaultCoupon argument.
		UseSaleCodeFragment fragment = new UseSaleCodeFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			coupon = (CouponListResponse.CouponDetail)args.getSerializable("defaultCoupon");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_use_salecode, container, false);
		couponNameView = (TextView) v.findViewById(R.id.txtCouponName);
		validPeriodView = (TextView) v.findViewById(R.id.txtValidPeriod);
		usedCouponArea = (LinearLayout) v.findViewById(R.id.areaUsedSalecodeInfo);
		couponInput = (EditText) v.findViewById(R.id.editTextCoupon);
		submitButton = (Button) v.findViewById(R.id.btnSubmit);
		if (coupon != null) {
			usedCouponArea.setVisibility(View.VISIBLE);
			couponInput.setVisibility(View.GONE);
			submitButton.setText("取消使用");
			couponNameView.setText("已使用" + coupon.batchTitle);
			// startTime and endTime hold seconds. They are multiplied by 1000 to get milliseconds,
			// so %tF prints each one as a year-month-day date.
			validPeriodView.setText(String.format("有效期:%tF - %tF", coupon.startTime * 1000L, coupon.endTime * 1000L));
		} else {
			couponInput.setVisibility(View.VISIBLE);
			usedCouponArea.setVisibility(View.GONE);
			submitButton.setText("确定");
		}
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel path: resetting coupon to null makes the next click take the submit path.
				if (coupon != null) {
					couponInput.setText("");
					usedCouponArea.setVisibility(View.GONE);
					couponInput.setVisibility(View.VISIBLE);
					coupon = null;
					// A null coupon with a 0.0 amount tells subscribers that no code is applied
					// any more.
					EventBus.getDefault().post(new OrderEntry(2, null, 0.0d));
					Toast.makeText(getActivity(), "取消使用成功", Toast.LENGTH_SHORT).show();
					submitButton.setText("确定");
				} else {
					final String saleCode = couponInput.getText().toString();
					// Blank input is rejected locally, without sending a request.
					if (TextUtils.isEmpty(saleCode)) {
						Toast.makeText(getActivity(), "请输入优惠码", Toast.LENGTH_SHORT).show();
					} else {
						CheckSaleCodeRequest request = new CheckSaleCodeRequest(getActivity(), saleCode);
						request.setListener(new HttpRequestTask.ResultListener() {
							
							@Override
							public void onResult(HttpRequestTask task, Object result) {
								// A null result, or any errno other than 0, leaves the screen
								// unchanged and shows no message.
								if (result != null) {
									JSONObject jobj = (JSONObject)result;
									if (jobj.optInt("errno") == 0) {
										// This local coupon shadows the field, and the field is
										// not updated.
										CouponListResponse.CouponDetail coupon = new CouponListResponse.CouponDetail();
										JSONObject couponDetail = jobj.optJSONObject("sale_code");
										// If sale_code is missing, only code is filled in; title
										// and times keep their defaults.
										if (couponDetail != null) {
											coupon.batchTitle = couponDetail.optString("batch_title");
											coupon.endTime = couponDetail.optLong("end_time");
											coupon.startTime = couponDetail.optLong("start_time");
										}
										coupon.code = saleCode;
										// optDouble gives NaN when sale_amount is missing.
										double saleAmount = jobj.optDouble("sale_amount");
										EventBus.getDefault().post(new OrderEntry(2, coupon, saleAmount));
										// getActivity can be null if the fragment was detached
										// while the request was running.
										if (getActivity() != null) {
											getActivity().finish();
										}
									}
								}
							}
						});
						request.execute();
					}
				}
			}
		});
		
		return v;
	}
}
