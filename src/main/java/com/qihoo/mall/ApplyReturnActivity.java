package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qihoo.mall.fragment.ApplyReturnFragment;

public class ApplyReturnActivity extends SingleFragmentActivity {
    private String orderId;

    @Override
    protected final Fragment createFragment() {
        return ApplyReturnFragment.newInstance(orderId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // orderId is set before super.onCreate, so it is already assigned if createFragment
        // runs during that call; it stays null without an intent extra.
        Intent intent = getIntent();

        if (intent != null) {
            orderId = intent.getStringExtra("order_id");
            String logText = "orderId:" + orderId;
        }

        super.onCreate(savedInstanceState);
        setTitle(R.string.title_apply_return);
    }

    /**
     * The id travels as the "order_id" extra that onCreate reads.
     */
    public static void start(Context context, String orderId) {
        Intent intent = new Intent(context, ApplyReturnActivity.class);
        intent.putExtra("order_id", orderId);
        context.startActivity(intent);
    }
}
