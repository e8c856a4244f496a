/*
 * Drives the main screen's four tabs and checks that the radio buttons, the pager, the title bar
 * and the start intent all keep in step. It also checks that each tab's fragment has built its
 * view, and that a single back press only warns. tearDown destroys every screen the tests built
 * through TestState.
 */
package com.qihoo.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qihoo.mall.fragment.CartFragment;
import com.qihoo.mall.fragment.CategoryFragment;
import com.qihoo.mall.fragment.HomeFragment;
import com.qihoo.mall.fragment.MineFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @After
    public void tearDown() {
        TestState.close();
    }

    @Test
    public void tabsSwitchByButtonsPagingAndStart() {
        ActivityController<MainActivity> controller = TestState.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Runs work that creation posted to the main looper, such as attaching fragments, before
        // the pager and fragments are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.vpg_container);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof HomeFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_title).getVisibility());

        ((RadioButton) main.findViewById(R.id.rbt_category)).setChecked(true);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getString(R.string.tab_category), ((TextView) main.findViewById(R.id.txt_title)).getText());

        // The link works the other way too: paging to 3 checks the Mine button, and that tab hides
        // the whole title bar.
        pager.setCurrentItem(3);
        assertTrue(((RadioButton) main.findViewById(R.id.rbt_mine)).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.title_bar).getVisibility());

        MainActivity.start(main, 2);
        // MainActivity.start fires an intent carrying tab 2. Delivering it to the same controller
        // with newIntent and resume exercises the path where the running screen switches tabs
        // instead of a new screen opening.
        controller.newIntent(shadowOf(main).getNextStartedActivity()).resume();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(((RadioButton) main.findViewById(R.id.rbt_cart)).isChecked());
        assertEquals(main.getString(R.string.tab_cart), ((TextView) main.findViewById(R.id.txt_title)).getText());

        // For each tab type, at least one attached fragment of that type must have a view, which
        // shows that every page was actually built.
        for (Class<?> type : new Class<?>[]{HomeFragment.class, CategoryFragment.class, CartFragment.class, MineFragment.class}) {
            boolean shown = false;
            for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                shown |= type.isInstance(fragment) && fragment.getView() != null;
            }
            assertTrue(type.getSimpleName(), shown);
        }
    }

    @Test
    public void firstBackOnlyWarns() {
        MainActivity main = TestState.setupActivity(MainActivity.class);
        // The back key is sent through dispatchKeyEvent, as a device would send it. A single press
        // should only show the "press again" toast and leave the screen open.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.toast_press_back_again), ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
    }
}
