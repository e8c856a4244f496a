/*
 * Hosts an OrderDetailFragment for an order id read from the "id" string extra. The id is read
 * before super.onCreate because the base class calls createFragment during that call.
 */
package com.qihoo.mall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qihoo.mall.fragment.OrderDetailFragment;

public class OrderDetailActivity extends SingleFragmentActivity {

    private String orderId;

    @Override
    protected final Fragment createFragment() {
        return OrderDetailFragment.newInstance(orderId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        if (intent != null) {
            orderId = intent.getStringExtra("id");
        }
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_order_detail);
    }
}
