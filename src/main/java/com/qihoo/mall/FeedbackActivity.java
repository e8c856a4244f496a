/*
 * Feedback screen with a title and a right-hand text button. The activity keeps the fragment it
 * creates, so a click on txt_right_btn calls that fragment's submit. The listener is built once as
 * a field and passed to setRightText in onCreate.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;

import com.qihoo.mall.fragment.FeedbackFragment;

public class FeedbackActivity extends SingleFragmentActivity{

	private RightButtonListener rightButtonListener = new RightButtonListener();
	
	/**
	 * This is kept from createFragment so the right button can call submit(), and it is null
	 * until that method runs.
	 */
	private FeedbackFragment fragment ;
	@Override
	protected final Fragment createFragment() {
		fragment =  FeedbackFragment.newInstance();
		return fragment ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_feedback);
		setRightText(R.string.feedback_right_btn, rightButtonListener);
	}
	
	private final class RightButtonListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The switch keys on view id, so clicks from any other view do nothing.
			switch(v.getId()){
			case R.id.txt_right_btn:
				fragment.submit() ;
				break ;
			}
		}
	}

	public static void start(Context cxt) {
		Intent intent = new Intent(cxt, FeedbackActivity.class);
		cxt.startActivity(intent);
	}

}
