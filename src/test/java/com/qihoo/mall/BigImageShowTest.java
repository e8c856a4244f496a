/*
 * Checks the full-screen picture viewer, opened on the second of two picture URLs: its pager, its
 * page dots, its back button, and how a pinch that shrinks the picture closes the screen. Each
 * test builds the screen through TestState so that tearDown can destroy it.
 */
package com.qihoo.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.qihoo.mall.ScaleView.HackyViewPager;
import com.qihoo.mall.ScaleView.ScaleView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BigImageShowTest {

    private BigImageShowActivity open() {
        // The screen reads the start page from "position" and the pictures from
        // "imageCycleViewImgUrls"; with position 1 the pager should open on the second URL.
        Intent intent = new Intent().putExtra("position", 1)
                .putStringArrayListExtra("imageCycleViewImgUrls", new ArrayList<>(Arrays.asList("http://127.0.0.1:9/a.png", "http://127.0.0.1:9/b.png")));
        // setup() takes the screen through create, start and resume, and TestState keeps the
        // controller so that close() can destroy the screen after the test.
        return TestState.buildActivity(BigImageShowActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        TestState.close();
    }

    @Test
    public void picturesPageWithDotsAndBackCloses() {
        BigImageShowActivity viewer = open();
        HackyViewPager pager = viewer.findViewById(R.id.viewPager_show_bigPic);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // One dot per picture, so two URLs give two dots.
        assertEquals(2, ((ViewGroup) viewer.findViewById(R.id.dot_container_ll)).getChildCount());
        viewer.findViewById(R.id.back_iv).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void pinchingBelowTheFittedSizeCloses() {
        BigImageShowActivity viewer = open();
        HackyViewPager pager = viewer.findViewById(R.id.viewPager_show_bigPic);
        // The first pager child's first child is taken to be the picture view. A drawable is given
        // to it so that there is a size to scale against.
        ScaleView picture = (ScaleView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
        picture.setImageDrawable(new android.graphics.drawable.ColorDrawable(0xFF888888));
        // What a pinch gesture hands the picture, step by step.
        uk.co.senab.photoview.PhotoViewAttacher pinch = (uk.co.senab.photoview.PhotoViewAttacher) picture.getIPhotoViewImplementation();
        // If each factor is applied in turn, the scale goes 1.5, then 1.2 after the 0.8 step,
        // which should not close the screen.
        pinch.onScale(1.5f, 0, 0);
        pinch.onScale(0.8f, 0, 0);
        assertFalse(viewer.isFinishing());
        // Two halvings take the scale from 1.2 to 0.6 and then to 0.3, below the fitted size, and
        // the screen is expected to finish.
        pinch.onScale(0.5f, 0, 0);
        pinch.onScale(0.5f, 0, 0);
        assertTrue(viewer.isFinishing());
    }
}
