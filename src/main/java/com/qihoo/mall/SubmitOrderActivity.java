/*
 * Hosts the order-submission fragment under the shared title bar and asks for confirmation before
 * leaving the page. The system back key and the title-bar back button both go through
 * onBackPressed, so either one asks before finishing.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.qihoo.mall.fragment.SubmitOrderFragment;
import com.qihoo.mall.view.CommonDialog;

/**
 * 提交订单页面
 */

public class SubmitOrderActivity extends SingleFragmentActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, SubmitOrderActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected final Fragment createFragment() {
        return SubmitOrderFragment.initViews();
    }

    @Override
    public void onBackPressed() {
        // The dialog never calls super.onBackPressed. Only the negative button, labelled as the
        // confirm choice, finishes the activity; the positive cancel button just dismisses the
        // dialog and keeps the user on the page.
        new CommonDialog.CommonDialogBuilder(this).setTitle("温馨提示")
                .setMessage("您还没有完成结算，好货不等人哦，您确定要放弃吗？")
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.submit_order_title);
        // An empty listener replaces whatever click handler the right-hand button had, so tapping
        // it does nothing here.
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
