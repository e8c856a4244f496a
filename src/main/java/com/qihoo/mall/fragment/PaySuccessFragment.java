/*
 * Shows the id and amount of a paid order and offers two buttons, one leading to MainActivity and
 * one to MyOrderActivity. newInstance stores order_id and amount as arguments. onCreate reads
 * them, onCreateView finds the views, and onViewCreated fills them in.
 */
package com.qihoo.mall.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qihoo.mall.MainActivity;
import com.qihoo.mall.MyOrderActivity;
import com.qihoo.mall.R;

public class PaySuccessFragment extends Fragment{
	private TextView orderIdText;
	private TextView amountText;
	private Button myOrderButton;
	private Button mainButton;
	private String orderId;
	private String amount;
	
	private PaySuccessButtonListener clickListener = new PaySuccessButtonListener();
	
	/**
	 * The keys must match the ones onCreate reads back.
	 */
	public static PaySuccessFragment newInstance(String orderId, String amount){
		PaySuccessFragment fragment = new PaySuccessFragment();
		
		Bundle args = new Bundle();
		args.putString("order_id", orderId);
		args.putString("amount", amount);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null){
			orderId = args.getString("order_id");
			amount = args.getString("amount");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_pay_success, container, false);
		
		orderIdText = (TextView) ret.findViewById(R.id.txt_order_id);
		amountText = (TextView) ret.findViewById(R.id.txt_amount);
		myOrderButton = (Button) ret.findViewById(R.id.btn_start_my_order);
		mainButton = (Button) ret.findViewById(R.id.btn_start_main);
		
		myOrderButton.setOnClickListener(clickListener);
		mainButton.setOnClickListener(clickListener);
		
		return ret;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		orderIdText.setText(String.format(getString(R.string.order_success_order_id), orderId));
		
		// The amount is wrapped in a font tag so that Html.fromHtml shows it in red inside the
		// formatted amount string.
		String fen = "<font color=\"#f6382c\">" + amount + "</font>";
		amountText.setText(Html.fromHtml(String.format(getString(R.string.order_success_amount), fen)));
	}
	
	/**
	 * One listener serves both buttons, and the view id decides which activity starts. Both calls
	 * pass 0.
	 */
	private final class PaySuccessButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.btn_start_main:
				MainActivity.start(getActivity(), 0);
				break;
			case R.id.btn_start_my_order:
				MyOrderActivity.start(getActivity(), 0);
				break;
			}
		}
	}
}
