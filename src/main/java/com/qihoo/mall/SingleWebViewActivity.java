/*
 * Shows the page at a URL in a SingleWebViewFragment. Once the fragment reports the page ready,
 * the share icon is shown and wired to onClick. onClick builds a SharePopup from the URL and the
 * current title text and shows a background layer until the popup is dismissed. Two static
 * launchers, start and launch, differ only in start's null-context check. Back presses are passed
 * to the fragment's goBack.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo.mall.detail.SharePopup;
import com.qihoo.mall.fragment.SingleWebViewFragment;

public class SingleWebViewActivity extends SingleFragmentActivity implements
        View.OnClickListener {
    private String url;
    ImageView shareView;
    private LinearLayout transparentLayout;
    private SingleWebViewFragment webFragment;


    /**
     * With a null context, start does nothing; launch has no such check.
     */
    public static void start(Context context, String url) {
        if (null != context) {
            final Intent intent = new Intent(context, SingleWebViewActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // The title is read when the user clicks, so it reflects whatever the top bar shows at
        // that moment.
        String title = getTitleText();
        SharePopup sharePopup;
        sharePopup = new SharePopup(this, url, title);
        sharePopup
                .setDismissCallback(new SharePopup.ShareDismissCallback() {
                    @Override
                    public void onDismissed() {
                        // Value 1 hides the background layer after the popup closes.
                        setViewVisible(transparentLayout, 1);
                    }
                });
        // Value 0 shows the layer before the popup appears.
        setViewVisible(transparentLayout, 0);
        sharePopup.show(view);
    }

    // 0 shows the view, 1 hides it
    public static void setViewVisible(View view, int visible) {
        // Values other than 0 and 1 leave the view unchanged.
        switch (visible) {
            case 0: {
                view.setVisibility(View.VISIBLE);
                break;
            }
            case 1: {
                view.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        if (intent != null) {
            // The url is read before super.onCreate because createFragment passes it to the new
            // fragment during that call.
            url = intent.getStringExtra("url");
        }
        super.onCreate(savedInstanceState);

        shareView = (ImageView) findViewById(R.id.share_iv);
        transparentLayout = (LinearLayout) findViewById(R.id.transparent_background_ll);

        if (webFragment == null) {
            // The field is null on each new instance, so it takes the fragment the base class
            // created or restored.
            webFragment = (SingleWebViewFragment) currentFragment;
        }

        // The share icon is only made clickable from this callback, so sharing is not possible
        // before the fragment reports the page ready.
        webFragment.setPageFinishedListener(new SingleWebViewFragment.PageFinishedListener() {

            @Override
            public void onPageReady() {
                shareView.setVisibility(View.VISIBLE);
                shareView.setOnClickListener(SingleWebViewActivity.this);
            }
        });
    }

    public static void launch(Context context, String url) {
        Intent intent = new Intent(context, SingleWebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected final Fragment createFragment() {
        return SingleWebViewFragment.newInstance(url);
    }

    @Override
    public void onBackPressed() {
        // Because createFragment is final and returns a SingleWebViewFragment, the fragment in the
        // container is of that type and back presses go to its goBack.
        if (currentFragment instanceof SingleWebViewFragment) {
            ((SingleWebViewFragment) currentFragment).goBack();
        } else {
            super.onBackPressed();
        }
    }
}
