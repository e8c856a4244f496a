/*
 * Shows the user's orders in four swipeable tabs, each a MyOrderFragment built with a different
 * integer argument (-1, 0, 1, 3), added to one OrderPagerAdapter that is bound to the tab strip.
 * The static start method passes a page index in the "tab" extra, and onCreate selects that page
 * once the adapter is attached.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.qihoo.mall.adapter.OrderPagerAdapter;
import com.qihoo.mall.fragment.MyOrderFragment;
import com.astuetz.PagerSlidingTabStrip;

public class MyOrderActivity extends TopBarActivity {
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;

    private OrderPagerAdapter orderPagerAdapter;

    private int selectedTab = 0;

    public static void start(Context context, int tab) {
        final Intent intent = new Intent(context, MyOrderActivity.class);
        intent.putExtra("tab", tab);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra falls back to 0, which opens the first page.
            selectedTab = intent.getIntExtra("tab", 0);
        }
        setContentView(R.layout.activity_my_order);

        setTitle(R.string.title_my_order);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        orderPagerAdapter = new OrderPagerAdapter(this, getSupportFragmentManager());

        MyOrderFragment allOrderFragment = MyOrderFragment.newInstance(-1);
        MyOrderFragment unpaidOrderFragment = MyOrderFragment.newInstance(0);
        MyOrderFragment unapproveOrderFragment = MyOrderFragment.newInstance(1);
        MyOrderFragment undeliveredOrderFragment = MyOrderFragment.newInstance(3);

        // The order of these addFragment calls fixes the page positions that the "tab" extra
        // refers to; for example, tab 1 opens the second page, the fragment built with argument 0.
        orderPagerAdapter.addFragment(allOrderFragment);
        orderPagerAdapter.addFragment(unpaidOrderFragment);
        orderPagerAdapter.addFragment(unapproveOrderFragment);
        orderPagerAdapter.addFragment(undeliveredOrderFragment);

        viewPager.setAdapter(orderPagerAdapter);
        tabStrip.setViewPager(viewPager);

        // This runs after setAdapter so the pager already has pages to select from.
        viewPager.setCurrentItem(selectedTab);
    }

}
