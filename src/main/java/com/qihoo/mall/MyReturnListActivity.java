/*
 * Opens a screen holding a single MyReturnListFragment. It takes no extras, so onCreate can call
 * super first, and SingleFragmentActivity calls createFragment only when the container is still
 * empty.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qihoo.mall.fragment.MyReturnListFragment;

public class MyReturnListActivity extends SingleFragmentActivity {
    public static void start(Context context) {
        final Intent intent = new Intent(context, MyReturnListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected final Fragment createFragment() {
        return MyReturnListFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_return_list_title);
    }
}
