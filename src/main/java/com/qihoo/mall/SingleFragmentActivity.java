/*
 * Base class for screens made of one fragment in the flt_container view. onCreate inflates the
 * layout, then either reuses a fragment the FragmentManager restored or calls createFragment and
 * adds the result. Subclasses must set the fields that createFragment needs before calling
 * super.onCreate, and can read currentFragment once that call returns.
 */
package com.qihoo.mall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public abstract class SingleFragmentActivity extends TopBarActivity {
	private FragmentManager fragmentManager;
	protected Fragment currentFragment;
	private FragmentTransaction transaction;

	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_single_fragment);
		fragmentManager = getSupportFragmentManager();
		currentFragment = fragmentManager.findFragmentById(R.id.flt_container);
		// After a configuration change the restored fragment is found here, so createFragment is
		// skipped and new field values do not reach it.
		if (currentFragment == null) {
			currentFragment = createFragment();
			transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.flt_container, currentFragment);
			transaction.commit();
		}
	}

}
