/*
 * Shows the user's discount tickets in four swipeable tabs, one MyDiscountTicketFragment per
 * status key, with a tab strip bound to the pager and a title-bar button that opens the coupon
 * help page. The tab to open first comes from the "discount_ticket_tab" extra.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.qihoo.mall.adapter.DiscountTicketPagerAdapter;
import com.qihoo.mall.fragment.MyDiscountTicketFragment;
import com.astuetz.PagerSlidingTabStrip;

/**
 * @brief MyDiscountTicketActivity.
 * @details
 */
public class MyDiscountTicketActivity extends TopBarActivity {
	/**
	 * @brief start the Activity.
	 * @details
	 * @param context
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, MyDiscountTicketActivity.class);
		// start always opens the first tab.
		intent.putExtra("discount_ticket_tab", 0);
		context.startActivity(intent);
	}

	//////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////data & views////////////////////////////////////
	private PagerSlidingTabStrip tabStrip;
	private ViewPager pager;
	private DiscountTicketPagerAdapter pagerAdapter;
	private int selectedTab = 0;

	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null)
			selectedTab = intent.getIntExtra("discount_ticket_tab", 0);
		setContentView(R.layout.activity_my_discount_ticket);
		setTitle(R.string.title_my_discount_ticket);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.discount_ticket_tabs);
		pager = (ViewPager) findViewById(R.id.discount_ticket_pager);
		pagerAdapter = new DiscountTicketPagerAdapter(this,
				getSupportFragmentManager());
		MyDiscountTicketFragment noUseFragment = MyDiscountTicketFragment
				.newInstance("noused");
		MyDiscountTicketFragment notStartFragment = MyDiscountTicketFragment
				.newInstance("nostart");
		MyDiscountTicketFragment usedFragment = MyDiscountTicketFragment
				.newInstance("uesd");
		MyDiscountTicketFragment expiredFragment = MyDiscountTicketFragment
				.newInstance("expired");
		// Adding order fixes the tab positions, e.g. an extra of 2 opens the third fragment.
		pagerAdapter.addFragment(noUseFragment);
		pagerAdapter.addFragment(notStartFragment);
		pagerAdapter.addFragment(usedFragment);
		pagerAdapter.addFragment(expiredFragment);

		pager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(pager);
		// Set after the strip is bound to the pager, so the strip tracks the chosen tab.
		pager.setCurrentItem(selectedTab);

		// The title bar's right-hand text opens the coupon help page in a web view.
		setRightText("使用说明", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SingleWebViewActivity.start(MyDiscountTicketActivity.this, "http://mall.example/help/coupon");
			}
		});
	}
}
