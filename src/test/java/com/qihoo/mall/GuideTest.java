/*
 * Walks through the four-page first-run guide: Skip jumps to the last page, and Start there only
 * goes on to the main screen once the agreement box is ticked. It also checks that starting clears
 * the "need_show_guide" setting. reset() runs first so that the settings singleton belongs to this
 * test's application.
 */
package com.qihoo.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.qihoo.mall.helper.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * The shown page is the child whose left edge equals the pager's scroll offset. Children are
     * laid out side by side, so only the page in view lines up with it.
     */
    private View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        // Reached when no child lines up, for example before layout has placed the pages.
        throw new AssertionError("no page shown");
    }

    @After
    public void tearDown() {
        TestState.close();
    }

    @Test
    public void skipLeadsToTheLastPageWhereStartNeedsTheAgreement() {
        // Drops the settings singleton left by earlier tests, so the guide flag is read from this
        // application's fresh settings.
        TestState.reset();
        GuideActivity guide = TestState.setupActivity(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.vpg_guide);
        LinearLayout dots = guide.findViewById(R.id.llt_dots);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());

        currentPage(pager).findViewById(R.id.btn_skip).performClick();
        // The page change after Skip is posted to the main looper, so the queue is run before the
        // current item is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());

        // Defaults to the last child, then prefers the page whose Start button is visible, because
        // the pager keeps neighbouring pages as children in no guaranteed order.
        View last = pager.getChildAt(pager.getChildCount() - 1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.btn_start).getVisibility() == View.VISIBLE) {
                last = pager.getChildAt(i);
            }
        }
        ((CheckBox) last.findViewById(R.id.cbx_agreement)).setChecked(false);
        last.findViewById(R.id.btn_start).performClick();
        assertEquals(guide.getString(R.string.guide_toast_agreement), ShadowToast.getTextOfLatestToast());
        // With the box unticked, only the toast appears: no screen is started and the guide stays
        // open.
        assertNull(shadowOf(guide).getNextStartedActivity());
        assertFalse(guide.isFinishing());

        ((CheckBox) last.findViewById(R.id.cbx_agreement)).setChecked(true);
        last.findViewById(R.id.btn_start).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // Starting the app from the guide records that the guide must not be shown again.
        assertFalse(PrefsHelper.getInstance(guide, "qihoo_mall_settings").getBoolean("need_show_guide"));
    }
}
