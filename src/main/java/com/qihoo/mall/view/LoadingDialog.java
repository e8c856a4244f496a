/*
 * A ProgressDialog with the loading_dialog style that, once created, replaces its standard content
 * with the common_view_loadingdailog layout.
 */
package com.qihoo.mall.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.qihoo.mall.R;

/**
 * 进度等待显示框<br>
 */
public final class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 容器内无内容可添加XML直接定制
        setContentView(R.layout.common_view_loadingdailog);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

}
