/*
 * Lets a fragment open the address-set screen and get a result back. start launches it through the
 * fragment's own startActivityForResult, so the result comes back to that fragment's
 * onActivityResult. onCreate sets the title after super.onCreate.
 */
package com.qihoo.mall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qihoo.mall.fragment.AddressSetFragment;

/**
 * Hosts the fragment returned by createFragment and shows the address-set title.
 */
public class AddressSetActivity extends SingleFragmentActivity {
    @Override
    protected final Fragment createFragment() {
        return AddressSetFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_address_set);
    }

    public static void start(Fragment targetFragment) {
        Intent intent = new Intent(targetFragment.getActivity(), AddressSetActivity.class);
        // The caller's onActivityResult must check for request code 1 to recognise this screen's
        // result.
        targetFragment.startActivityForResult(intent,
                1);
    }
}
