/*
 * Screen for entering the return shipment. start packs the _HSTR value, return id, pre-order id
 * and express company list into a Bundle. onCreate copies the intent extras into args before
 * super.onCreate, and createFragment sets args as the fragment's arguments. onPause and onResume
 * also notify StatAgent.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qihoo.mall.fragment.InputReturnExpressFragment;
import com.qihoo.sdk.report.StatAgent;

public class InputReturnExpressActivity extends SingleFragmentActivity {

    /**
     * onCreate replaces this with getIntent().getExtras(), which returns null when the intent
     * carries no extras.
     */
    Bundle args = new Bundle();

    @Override
    protected final Fragment createFragment() {
        InputReturnExpressFragment f = InputReturnExpressFragment.newInstance();
        f.setArguments(args);
        return f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        args = getIntent().getExtras();
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_input_return_express);
    }

    public static void start(Context cxt, String hstr, String returnId, String preOrderId, String[] expressCompanyList) {
        Intent in = new Intent(cxt, InputReturnExpressActivity.class);
        Bundle b = new Bundle();
        b.putString("_HSTR", hstr);
        b.putString("return_id", returnId);
        b.putString("pre_order_id", preOrderId);
        // The company names are stored as a String array, so the fragment must read them with
        // getStringArray under the same key.
        b.putStringArray("express_company_list", expressCompanyList);
        in.putExtras(b);
        cxt.startActivity(in);
    }

    /**
     * StatAgent.onPause runs after super.onPause and StatAgent.onResume after super.onResume, once for each transition.
     */
    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(this);
    }
}
