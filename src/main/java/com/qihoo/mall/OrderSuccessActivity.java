/*
 * Shows an OrderSuccessFragment for an order id and an amount passed as string extras. Both are
 * read before super.onCreate so createFragment can use them. Pressing back lets the superclass
 * handle it, which finishes this screen, and then opens the order list.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qihoo.mall.fragment.OrderSuccessFragment;

public class OrderSuccessActivity extends SingleFragmentActivity {
    private String orderId;
    private String amount;

    public static void start(Context context, String orderId, String amount) {
        final Intent intent = new Intent(context, OrderSuccessActivity.class);
        intent.putExtra("order_id", orderId);
        intent.putExtra("amount", amount);
        context.startActivity(intent);
    }

    @Override
    protected final Fragment createFragment() {
        return OrderSuccessFragment.newInstance(orderId, amount);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Tab index 1 opens the second page of MyOrderActivity, the fragment built with argument
        // 0.
        MyOrderActivity.start(OrderSuccessActivity.this, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        if (intent != null) {
            orderId = intent.getStringExtra("order_id");
            amount = intent.getStringExtra("amount");
            String info = "orderId:" + orderId + ", amount:" + amount;
        }
        super.onCreate(savedInstanceState);
        setTitle(R.string.order_success_title);
    }
}
