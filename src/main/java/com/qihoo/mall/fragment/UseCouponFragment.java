/*
 * Lets the user pick one coupon from a list passed in the arguments, checks it with the server,
 * and reports the result to the order screen as an OrderEntry event before finishing. onCreate
 * reads the coupons and any earlier choice from the arguments. onCreateView marks that choice
 * checked and shows the list, or hides the content area when there are no coupons.
 */
package com.qihoo.mall.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.R;
import com.qihoo.mall.adapter.CouponAdapter;
import com.qihoo.mall.api.CheckSaleCodeRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.HttpRequestTask.ResultListener;
import com.qihoo.mall.holder.OrderEntry;
import com.qihoo.mall.model.CouponListResponse;
import com.qihoo.mall.model.CouponListResponse.CouponDetail;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class UseCouponFragment extends Fragment implements android.view.View.OnClickListener{
	private ListView couponList;
	private Button submitButton;
	CouponListResponse coupons;
	View contentArea;
	CouponDetail defaultCoupon;
	/**
	 * Sets no arguments; the caller must supply the "coupons" and "defaultCoupon" entries that
	 * onCreate reads.
	 */
	public static UseCouponFragment newInstance(){
		UseCouponFragment fragment = new UseCouponFragment();
		return fragment;
	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnSubmit:
			CouponDetail seletedCoupon = null;

			//挑选出选中的优惠券
			if (coupons!=null&&coupons.coupons!=null) {
				CouponDetail[] couponDetails=coupons.coupons;
				// If several coupons are checked, the last one in array order wins.
				for (CouponDetail couponDetail : couponDetails) {
					if (couponDetail.checked) {
						seletedCoupon = couponDetail;
					}
				}
			}

			//无选中则返回
			if (seletedCoupon==null) {
				// Type 1 with a null coupon and amount 0, which the order screen shows as unused.
				EventBus.getDefault().post(new OrderEntry(1,null,0));
				getActivity().finish();
				return;
			}

			//同步服务器验证优惠券，成功后返回优惠金额
			final CouponDetail couponDetail = seletedCoupon;
			new CheckSaleCodeRequest(getActivity(), seletedCoupon.code).setListener(new ResultListener() {
				@Override
				public void onResult(HttpRequestTask task, Object result) {
					if (result!=null) {
						JSONObject resultObj = (JSONObject)result;
						// A null result or a nonzero errno falls through to the failure toast; the
						// getActivity checks cover the screen closing before the response arrives.
						int errorno = resultObj.optInt("errno");
						if (errorno==0) {
							//返回折扣金额，则进行优惠券使用
							double amount = resultObj.optDouble("sale_amount");
							//通知订单页添加优惠选择、折扣金额
							EventBus.getDefault().post(new OrderEntry(1,couponDetail,amount));
							if (getActivity()!=null) {
								getActivity().finish();
							}
							return;
						}
					}
					if (getActivity()!=null) {
						Toast.makeText(getActivity(), "优惠券验证失败，请重试", Toast.LENGTH_SHORT).show();
					}
				}
			}).execute();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		if(args != null){
			coupons = (CouponListResponse) args.getSerializable("coupons");
			defaultCoupon = (CouponDetail) args.getSerializable("defaultCoupon");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_use_coupon, container, false);

		contentArea = view.findViewById(R.id.areaContent);

		couponList = (ListView)view.findViewById(R.id.listCoupons);

		TextView textView = new TextView(getActivity());
		textView.setPadding(10, 0, 0, 0);
		textView.setText("提示：一个订单只能使用一张优惠券");
		couponList.addFooterView(textView);

		if(this.defaultCoupon != null){
			// Matches by code; this loop runs before the null checks below, so coupons and its
			// array must exist whenever a default coupon is given.
			for(CouponDetail coupon : coupons.coupons){
				if(coupon.code.equals(defaultCoupon.code)){
					coupon.checked = true;
				}
			}
		}


		// The submit button is wired only when coupons exist; with none, the content area is
		// hidden.
		if(coupons == null || coupons.coupons == null || coupons.coupons.length == 0){
			contentArea.setVisibility(View.GONE);
		}
		else {
			contentArea.setVisibility(View.VISIBLE);
			CouponAdapter adapter = new CouponAdapter(getActivity(), coupons.coupons);
			couponList.setAdapter(adapter);
			this.submitButton = (Button)view.findViewById(R.id.btnSubmit);
			this.submitButton.setOnClickListener(this);
		}


		return view;
	}
}
