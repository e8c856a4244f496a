/*
 * Shows two tabs, coupons and sale codes, each a fragment that gets its own copy of the launch
 * extras. The type extra picks which tab opens first and which fragment keeps the default coupon.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.qihoo.mall.adapter.CouponPagerAdapter;
import com.qihoo.mall.fragment.UseCouponFragment;
import com.qihoo.mall.fragment.UseSaleCodeFragment;
import com.qihoo.mall.model.CouponListResponse;
import com.astuetz.PagerSlidingTabStrip;

/**
 * 优惠券使用页面
 */

public class UseCouponActivity extends TopBarActivity {

    /**
     * CouponListResponse and CouponDetail must be Serializable or Parcelable for these putExtra
     * calls to compile.
     */
    public static void start(Context context, CouponListResponse coupons, int type, CouponListResponse.CouponDetail defaultCoupon) {
        Intent intent = new Intent(context, UseCouponActivity.class);
        intent.putExtra("coupons", coupons);
        intent.putExtra("type", type);
        intent.putExtra("defaultCoupon", defaultCoupon);
        context.startActivity(intent);
    }

    private int couponType;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private CouponPagerAdapter adapter;
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the activity to be started with extras, as start does; a missing type reads as
        // 0.
        extras = getIntent().getExtras();
        couponType = extras.getInt("type");
        setContentView(R.layout.activity_use_coupon);
        setTitle(R.string.title_use_coupon);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new CouponPagerAdapter(getSupportFragmentManager());
        // Separate copies keep the two fragments' arguments independent. Type 1 nulls the default
        // coupon in the sale-code copy and type 2 in the coupon copy; any other type leaves it in
        // both.
        Bundle bundleCoupon = new Bundle(extras);
        Bundle bundleSaleCode = new Bundle(extras);
        switch (couponType) {
            case 1:
                bundleSaleCode.putSerializable("defaultCoupon", null);
                break;
            case 2:
                bundleCoupon.putSerializable("defaultCoupon", null);
                break;
        }
        UseCouponFragment useCouponFragment = UseCouponFragment.newInstance();
        useCouponFragment.setArguments(bundleCoupon);
        adapter.addFragment(useCouponFragment);
        UseSaleCodeFragment useSaleCodeFragment = UseSaleCodeFragment.newInstance();
        useSaleCodeFragment.setArguments(bundleSaleCode);
        adapter.addFragment(useSaleCodeFragment);
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
        // The coupon fragment was added first and the sale-code fragment second, so type 1 opens
        // page 0 and type 2 opens page 1; other types stay on the first page.
        switch (couponType) {
            case 1:
                pager.setCurrentItem(0);
                break;
            case 2:
                pager.setCurrentItem(1);
                break;
        }
        setRightText("使用说明", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleWebViewActivity.start(UseCouponActivity.this, "http://mall.example/help/coupon");
            }
        });
    }
}
