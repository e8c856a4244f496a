/*
 * A quantity stepper: it inflates a layout holding a count label and two image buttons, keeps an
 * integer count that starts at 1, and on each button click changes the count and rewrites the
 * label, which callers read back as text.
 */
package com.qihoo.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.mall.R;

public class AddOrSubCountView extends LinearLayout implements View.OnClickListener {
	
	private int count;
	private int maxCount;
	
	private TextView txtCount;
	private ImageView imgDecrease;
	private ImageView imgIncrease;
	
	public AddOrSubCountView(Context context) {
		super(context);
		count = 1;
		maxCount = Integer.MAX_VALUE;
		initView();
		
	}
	
	public AddOrSubCountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		count = 1;
		maxCount = Integer.MAX_VALUE;
		initView();
	}
	
	private void initView() {
		View.inflate(getContext(), R.layout.component_apply_return_product_count, this);
		
		txtCount = (TextView) findViewById(R.id.txt_count);
		imgDecrease = (ImageView) findViewById(R.id.img_decrease);
		imgIncrease = (ImageView) findViewById(R.id.img_increase);
		
		imgDecrease.setOnClickListener(this);
		imgIncrease.setOnClickListener(this);
		
		txtCount.setText(count + "");
	}
	
	/**
	 * Returns the label's text rather than the int field, so the value comes back as a decimal
	 * string such as "3".
	 */
	public final String getCount() {
		return txtCount.getText().toString();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_decrease:
			// The count never goes below 1: at 1 a decrease click leaves both the field and the
			// label unchanged.
			if(count > 1){
				count--;
				txtCount.setText(count + "");
			}
			break;
		case R.id.img_increase:
			if(count <= maxCount){
				count++;
				txtCount.setText(count + "");
			}
			break;
		}
	}


}
