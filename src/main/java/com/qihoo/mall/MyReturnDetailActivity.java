/*
 * Hosts a MyReturnDetailFragment for a return id that start passes as the "id" string extra.
 * onCreate reads the id before super.onCreate because the base class calls createFragment during
 * that call.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qihoo.mall.fragment.MyReturnDetailFragment;

public class MyReturnDetailActivity extends SingleFragmentActivity {
    private String returnId;

    public static void start(Context context, String id) {
        final Intent intent = new Intent(context, MyReturnDetailActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    @Override
    protected final Fragment createFragment() {
        return MyReturnDetailFragment.newInstance(returnId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            returnId = intent.getStringExtra("id");
        }
        // When the activity is restored, the base class reuses the existing fragment and does not
        // call createFragment, so the id read here is not passed on.
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_return_detail_title);
    }
}
