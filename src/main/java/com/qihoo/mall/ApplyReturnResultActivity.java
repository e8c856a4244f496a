/*
 * Shows the apply-return result layout and title, and its btn_start button opens
 * MyReturnListActivity.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ApplyReturnResultActivity extends TopBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_return_result);
        setTitle(R.string.apply_return_result_title);

        // The click does not call finish, so pressing back from the return list comes back to this
        // screen.
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyReturnListActivity.start(ApplyReturnResultActivity.this);
            }
        });
    }

    public static void start(Context cxt) {
        cxt.startActivity(new Intent(cxt, ApplyReturnResultActivity.class));
    }
}
