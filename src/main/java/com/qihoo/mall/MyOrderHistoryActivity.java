/*
 * Hosts a MyOrderHistoryFragment for one order item that arrives as a Parcelable extra. onCreate
 * reads the extra before calling super.onCreate, because SingleFragmentActivity calls
 * createFragment from inside its own onCreate and that call needs orderItem to be set already.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.qihoo.mall.fragment.MyOrderHistoryFragment;
import com.qihoo.mall.model.CommonOrderItem;

public class MyOrderHistoryActivity extends SingleFragmentActivity {
    private CommonOrderItem orderItem;

    public static void start(Context context, Parcelable orderItem) {
        final Intent intent = new Intent(context, MyOrderHistoryActivity.class);
        intent.putExtra("order_item", orderItem);
        context.startActivity(intent);
    }

    @Override
    protected final Fragment createFragment() {
        return MyOrderHistoryFragment.newInstance(orderItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            // The generic getParcelableExtra is inferred as CommonOrderItem here, so an extra of
            // another Parcelable type fails with a ClassCastException at this assignment.
            orderItem = intent.getParcelableExtra("order_item");
            orderItem.toString();
        }
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_order_history_title);
    }
}
