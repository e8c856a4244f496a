/*
 * Shows a PaySuccessFragment for an order id and an amount passed as string extras, which are read
 * before super.onCreate so createFragment can use them. Back finishes the screen and opens the
 * order list at another tab. A right-hand top-bar icon opens MainActivity.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.qihoo.mall.fragment.PaySuccessFragment;

public class PaySuccessActivity extends SingleFragmentActivity {
    private String orderId;
    private String amount;

    public static void start(Context context, String orderId, String amount) {
        final Intent intent = new Intent(context, PaySuccessActivity.class);
        intent.putExtra("order_id", orderId);
        intent.putExtra("amount", amount);
        context.startActivity(intent);
    }

    @Override
    protected final Fragment createFragment() {
        return PaySuccessFragment.newInstance(orderId, amount);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Tab index 2 opens the third page of MyOrderActivity, the fragment built with argument 1.
        MyOrderActivity.start(PaySuccessActivity.this, 2);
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
        setTitle(R.string.pay_success_title);
        // The icon is set in the same onCreate pass that attaches the click listener below.
        setRightIcon(R.drawable.top_bar_start_home);
        setRightClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // MainActivity.start is called with 0; this class gives that value no meaning of
                // its own.
                MainActivity.start(PaySuccessActivity.this, 0);
            }
        });
    }
}
