/*
 * Shows an order's id and amount and lets the user pay it through one of two channels, chosen by
 * payType (0 or 1), which both the radio buttons and the clickable rows update. newInstance stores
 * order_id and amount as arguments, onCreate reads them back, and onViewCreated writes them into
 * the views that onCreateView looked up. The pay button sends a MobilePayRequest for the chosen
 * channel. Its result either runs an AlipayPayTask that reports through handler, or launches the
 * Heepay WelcomeActivity (answered in onActivityResult) or IAppPay (answered in
 * payResultCallback). Each success branch opens PaySuccessActivity with the same orderId and
 * amount.
 */
package com.qihoo.mall.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.iapppay.interfaces.callback.IPayResultCallback;
import com.iapppay.sdk.main.IAppPay;
import com.junnet.heepay.ui.activity.WelcomeActivity;
import com.qihoo.mall.PaySuccessActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.MobilePayRequest;
import com.qihoo.mall.pay.AlipayPayTask;
import com.qihoo.mall.util.AppUtils;

import org.json.JSONObject;

public class OrderSuccessFragment extends Fragment{
	private String orderId;
	private String amount;
	
	private TextView orderIdText;
	private TextView amountText;
	
	private RadioButton zfbRadio;
	private RadioButton wxRadio;
	private TextView bottomAmountText;
	private Button startPayButton;
	
	/**
	 * Each listener is created once and shared: payTypeListener serves both radios, and
	 * areaClickListener serves both rows.
	 */
	private PayTypeCheckListener payTypeListener = new PayTypeCheckListener();
	private PayButtonListener payButtonListener = new PayButtonListener();
	/** 当前支付类型：0支付宝，1微信*/
	private int payType = 0;
	
	/**
	 * The values travel in the arguments Bundle, which the framework keeps when it recreates the
	 * fragment. The keys must match the ones read in onCreate.
	 */
	public static OrderSuccessFragment newInstance(String orderId, String amount){
		OrderSuccessFragment fragment = new OrderSuccessFragment();
		
		Bundle args = new Bundle();
		args.putString("order_id", orderId);
		args.putString("amount", amount);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (resultCode){
		case 458753:
		case 458769:
			// A null Intent shows no toast at all.
			if (data != null){
				Bundle extras = data.getExtras();
				String result_code = extras.getString("result_code");
				
				if (TextUtils.isEmpty(result_code)){
					Toast.makeText(getActivity(), R.string.order_success_toast_pay_heepay_fail, Toast.LENGTH_SHORT).show();
				}else if (result_code.equals("00")){
					Toast.makeText(getActivity(), R.string.order_success_toast_pay_heepay_success, Toast.LENGTH_SHORT).show();
					PaySuccessActivity.start(getActivity(), orderId, amount);
					getActivity().finish();
				}else if (result_code.equals("01")){
					Toast.makeText(getActivity(), R.string.order_success_toast_pay_heepay_fail, Toast.LENGTH_SHORT).show();
				}else if (result_code.equals("02")){
					Toast.makeText(getActivity(), R.string.order_success_toast_pay_heepay_fail_cancel, Toast.LENGTH_SHORT).show();
				}else if (result_code.equals("03")){
					Toast.makeText(getActivity(), R.string.order_success_toast_pay_heepay_fail_unknown, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), R.string.order_success_toast_pay_heepay_fail, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		// Without arguments, orderId and amount stay null.
		if (args != null){
			orderId = args.getString("order_id");
			amount = args.getString("amount");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_order_success, container, false);
		
		orderIdText = (TextView) ret.findViewById(R.id.txt_order_id);
		amountText = (TextView) ret.findViewById(R.id.txt_amount);
		zfbRadio = (RadioButton) ret.findViewById(R.id.rbtn_pay_zfb);
		wxRadio = (RadioButton) ret.findViewById(R.id.rbtn_pay_wx);
		bottomAmountText = (TextView) ret.findViewById(R.id.txt_amount_bottom);
		startPayButton = (Button) ret.findViewById(R.id.btn_start_pay);
		
		zfbRadio.setOnCheckedChangeListener(payTypeListener);
		wxRadio.setOnCheckedChangeListener(payTypeListener);
		startPayButton.setOnClickListener(payButtonListener);
		ret.findViewById(R.id.area_pay_wx).setOnClickListener(areaClickListener);
		ret.findViewById(R.id.area_pay_zfb).setOnClickListener(areaClickListener);
		
		// Because the listeners are already attached, checking zfbRadio also fires
		// payTypeListener. The explicit reset then leaves channel 0 selected on every new view.
		zfbRadio.setChecked(true);
		wxRadio.setChecked(false);
		payType = 0;
		
		return ret;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The format strings must hold one placeholder for the inserted value.
		orderIdText.setText(String.format(getString(R.string.order_success_order_id), orderId));
		amountText.setText(String.format(getString(R.string.order_success_amount), amount));
		bottomAmountText.setText(amount);
	}
	
	private final class PayButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Only btn_start_pay is registered with this listener; the id switch ignores any other
			// view.
			switch (v.getId()){
			case R.id.btn_start_pay:
				switch (payType){
				case 0:
					// The order is requested under channel "MOBILE_ZFB". A non-null result is cast
					// to String and handed to AlipayPayTask as its payment data.
					MobilePayRequest alipayRequest = new MobilePayRequest(getActivity(), orderId, "MOBILE_ZFB");
					alipayRequest.setListener(new HttpRequestTask.ResultListener() {
						@Override
						public void onResult(HttpRequestTask task, Object result) {
							// A non-zero task.resultCode shows the network-disconnect toast,
							// whatever result holds.
							if (task.resultCode == 0){
								if (result == null){
									Toast.makeText(getActivity(), R.string.order_success_toast_pay_fail, Toast.LENGTH_SHORT).show();
								}else{
									AlipayPayTask payTask = new AlipayPayTask(getActivity(), (String)result, handler);
									// The pay task runs off the UI thread. It reports back by
									// sending a message to handler, which handles what == 1.
									Thread payThread = new Thread(payTask);
									payThread.start();
								}
							}else{
								Toast.makeText(getActivity(), R.string.toast_network_disconnect, Toast.LENGTH_SHORT).show();
							}
						}
					});
					alipayRequest.execute();
					
					break;
				case 1:
					// The install check runs before any request is sent, so no order request is
					// made without the app.
					if (!AppUtils.isWeixinInstalled(getActivity())){
						Toast.makeText(getActivity(), R.string.order_success_toast_pay_fail_not_install_weixin, Toast.LENGTH_SHORT).show();
						return;
					}
					
					MobilePayRequest request = new MobilePayRequest(getActivity(), orderId, "MOBILE_WEIXIN");
					request.setListener(new HttpRequestTask.ResultListener() {
						@Override
						public void onResult(HttpRequestTask task, Object result) {
							if (task.resultCode == 0){
								if (result == null){
									Toast.makeText(getActivity(), R.string.order_success_toast_pay_fail, Toast.LENGTH_SHORT).show();
								}else if (result instanceof JSONObject){
									JSONObject data = (JSONObject) result;
									String bank_trade_code = data.optString("bank_trade_code");
									String inner_trade_code = data.optString("inner_trade_code");
									String channelType = data.optString("channel_type");
									if (channelType.equals("HEEPAY_WEIXIN")){
										Bundle bundle = new Bundle();
										bundle.putString("tid", bank_trade_code);
										// Heepay app id placeholder
										bundle.putInt("aid", Integer.parseInt("0000000"));
										bundle.putString("bn", inner_trade_code);
										
										Intent intent = new Intent(getActivity(), WelcomeActivity.class);
										intent.putExtras(bundle);
										// Calling startActivityForResult on the fragment routes
										// the answer to this fragment's onActivityResult.
										startActivityForResult(intent, 0);
									}else if (channelType.equals("IPAY_WEIXIN")){
										String transid = "transid=" + bank_trade_code + "&appid=YOUR_IAPPPAY_APP_ID";
										// The callback can arrive after the fragment is detached,
										// when getActivity() returns null; in that case no payment
										// starts.
										if(getActivity() != null){
											IAppPay.startPay(getActivity(), transid, payResultCallback, 403);
										}
									}
								}else{
									Toast.makeText(getActivity(), R.string.order_success_toast_pay_fail, Toast.LENGTH_SHORT).show();
								}
							}else{
								Toast.makeText(getActivity(), R.string.toast_network_disconnect, Toast.LENGTH_SHORT).show();
							}
						}
					});
					request.execute();
					
					break;
				}
				break;
			}
		}
		
	}
	
	/**
	 * A Handler built with no arguments is bound to the Looper of the thread that creates the
	 * fragment. handleMessage therefore runs there, not on the pay thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// msg.obj holds the raw result string, and PayResult.parse() extracts the status.
				// "9000" shows the success toast and opens PaySuccessActivity without finishing
				// the host, "8000" shows the pending toast, and anything else shows the failure
				// toast.
				com.qihoo.mall.pay.alipay.PayResult payResult = new com.qihoo.mall.pay.alipay.PayResult((String) msg.obj);
				payResult.parse();
				
				String resultStatus = payResult.getResultStatus();
				
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
					PaySuccessActivity.start(getActivity(), orderId, amount);
				} else if (TextUtils.equals(resultStatus, "8000")){
					Toast.makeText(getActivity(), "支付结果确认中", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
				}
				
				break;
			}
			default:
				break;
			}
		};
	};
	
	/**
	 * 微信支付结果回调，以respCode作为最终支付结果状态
	 */
	IPayResultCallback payResultCallback = new IPayResultCallback() {

		@Override
		public void onPayResult(int respCode, String signvalid, String resultInfo) {
			// respCodes 0 and 4 both count as success and finish the host activity, and 2 is a
			// cancel. Any other code is shown with resultInfo in the failure toast, for example
			// respCode 6 becomes the string "6".
			switch (respCode){
			case 0:
			case 4:
				Toast.makeText(getActivity(), R.string.order_success_toast_pay_ipay_success, Toast.LENGTH_SHORT).show();
				PaySuccessActivity.start(getActivity(), orderId, amount);
				getActivity().finish();
				break;
			case 2:
				Toast.makeText(getActivity(), R.string.order_success_toast_pay_ipay_fail_cancel, Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(getActivity(), String.format(getString(R.string.order_success_toast_pay_ipay_fail), respCode + "", resultInfo), Toast.LENGTH_SHORT).show();;
			}
		}

	};
	
	/**
	 * The whole row acts as a selector: it sets both radios explicitly and updates payType. The
	 * check listener also fires for the button it checks.
	 */
	View.OnClickListener areaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.area_pay_zfb:
				zfbRadio.setChecked(true);
				wxRadio.setChecked(false);
				payType = 0;
				
				break;
			case R.id.area_pay_wx:
				zfbRadio.setChecked(false);
				wxRadio.setChecked(true);
				payType = 1;
				
				break;
			}
		}
	};
	
	/**
	 * Ensures that checking one radio unchecks the other and records the matching payType.
	 */
	private final class PayTypeCheckListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecked events return at once, so the setChecked(false) this listener calls on the
			// other radio causes no further change. Only the newly checked button updates payType.
			if (!isChecked)
				return;
			
			switch (buttonView.getId()){
			case R.id.rbtn_pay_zfb:
				wxRadio.setChecked(false);
				payType = 0;
				
				break;
			case R.id.rbtn_pay_wx:
				zfbRadio.setChecked(false);
				payType = 1;
				
				break;
			}
		}
		
	}
}
