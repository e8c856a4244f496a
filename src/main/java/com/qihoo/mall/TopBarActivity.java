/*
 * Gives activities a common top bar. setContentView wraps each screen's layout inside a base
 * layout that holds a status-bar spacer and a title bar with a back button, title text or logo,
 * and a right-hand button. Every public setter works on view fields that are assigned only in
 * setContentView, so subclasses must set their content view before calling any of them. On KitKat
 * and later the spacer is sized to the measured status bar height; on older versions it is hidden.
 */
package com.qihoo.mall;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

public abstract class TopBarActivity extends BaseActivity {

    /**
     * One shared listener serves both the back and right buttons until a subclass replaces them;
     * it reacts only to the back button's id.
     */
    private BackClickListener backListener = new BackClickListener();
    private View statusBarArea;
    private TextView backButton;
    private TextView titleText;
    private ImageView titleImage;
    private TextView rightButton;
    private LinearLayout titleBar;

    /**
     * Tries three sources in turn and returns 0 only if all fail. First it reads the platform's
     * internal dimension id by reflection. On any exception it uses the top of the window's
     * visible display frame. Last, it looks up the public status_bar_height resource by name in
     * the android package.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int SystemBarHeight = (Integer) field.get(obj);
            statusBarHeight = getResources().getDimensionPixelSize(SystemBarHeight);
        } catch (Exception e) {
            e.printStackTrace();
            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // A frame top of 0 falls through to the name lookup below.
            statusBarHeight = rectangle.top;
        }
        if (statusBarHeight == 0) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    public final void showTitle(int resid) {
        titleText.setVisibility(View.VISIBLE);
        titleImage.setVisibility(View.GONE);
        titleText.setText(resid);
    }

    /**
     * A null listener keeps the button's current click handler, which by default is the back
     * listener that ignores right-button taps.
     */
    public final void setRightText(int resid, View.OnClickListener listener) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(resid);
        if (listener != null) {
            rightButton.setOnClickListener(listener);
        }
    }

    public final void setRightClickListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public final void setRightText(String title, View.OnClickListener listener) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(title);
        if (listener != null) {
            rightButton.setOnClickListener(listener);
        }
    }

    /**
     * Places the drawable to the left of the button's text; the zeros leave the other three sides
     * without a drawable.
     */
    public final void setRightIcon(int resid) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(resid, 0, 0, 0);
    }

    public final void setBackClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public final void hideTitleBar() {
        titleBar.setVisibility(View.GONE);
    }

    public final void showTitleBar() {
        titleBar.setVisibility(View.VISIBLE);
    }

    public final String getTitleText() {
        return titleText.getText().toString();
    }

    public final void showTitleLogo() {
        titleText.setVisibility(View.GONE);
        titleImage.setVisibility(View.VISIBLE);
        titleImage.setImageResource(R.drawable.home_logo);
    }

    @Override
    public void setContentView(int layoutId) {
        // Swaps in the base layout, then inflates the requested layout into its linearlayout_base
        // container, so the title bar views exist before they are looked up.
        super.setContentView(R.layout.activity_base_layout);
        getLayoutInflater().inflate(layoutId, (ViewGroup) findViewById(R.id.linearlayout_base));
        titleBar = (LinearLayout) findViewById(R.id.title_bar);
        statusBarArea = findViewById(R.id.statusBarArea);
        backButton = (TextView) findViewById(R.id.txt_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        titleImage = (ImageView) findViewById(R.id.img_title);
        rightButton = (TextView) findViewById(R.id.txt_right_btn);
        backButton.setOnClickListener(backListener);
        rightButton.setOnClickListener(backListener);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            statusBarArea.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarArea.getLayoutParams();
            int statusBarHeight;
            // When the helper reports 0, the public resource lookup is tried once more, leaving 0
            // if that also fails; otherwise the helper runs a second time to supply the height.
            if (getStatusBarHeight() == 0) {
                statusBarHeight = 0;
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            } else {
                statusBarHeight = getStatusBarHeight();
            }
            layoutParams.height = statusBarHeight;
            statusBarArea.setLayoutParams(layoutParams);
        }
    }


    private final class BackClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.txt_back:
                    onBackPressed();
                    break;
            }
        }
    }

    /**
     * Overriding both setTitle variants routes activity titles into the custom title text and
     * hides the logo image.
     */
    @Override
    public void setTitle(int titleId) {
        showTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleText.setVisibility(View.VISIBLE);
        titleImage.setVisibility(View.GONE);
        titleText.setText(title);
    }
}
