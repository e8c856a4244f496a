/*
 * Reuses SingleWebViewActivity unchanged, and onCreate only delegates to the superclass.
 */
package com.qihoo.mall;

import android.os.Bundle;

public class ProductDetailActivity extends SingleWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

}
