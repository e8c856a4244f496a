/*
 * Hosts the mall's four main tabs (home, category, cart, mine) as fragments in a ViewPager kept in
 * step with a RadioGroup of tab buttons, and drives the title bar, tab icons, cart badge and
 * red-bag prompt around them. Swiping a page checks its button, and checking a button moves the
 * pager; both paths set currentTab and call refreshTab. Tab icons start as bundled drawables and
 * are swapped for scaled bitmaps downloaded from URLs kept in preferences. SDK setup, update
 * checks, EventBus registration and the first badge request run 10 ms after onCreate, after which
 * the EventBus handlers react to events posted by onSessionChanged.
 */
package com.qihoo.mall;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.iapppay.sdk.main.IAppPay;
import com.qihoo.antivirus.update.UpdateCommand;
import com.qihoo.mall.adapter.FragmentListAdapter;
import com.qihoo.mall.api.CartNumRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.fragment.CartFragment;
import com.qihoo.mall.fragment.CategoryFragment;
import com.qihoo.mall.fragment.HomeFragment;
import com.qihoo.mall.fragment.MineFragment;
import com.qihoo.mall.holder.CartNumHolder;
import com.qihoo.mall.holder.CartRefreshHolder;
import com.qihoo.mall.holder.FlagHolder;
import com.qihoo.mall.model.ItemCount;
import com.qihoo.mall.helper.PrefsHelper;
import com.qihoo.mall.redbag.RedBagManager;
import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.update.UpdateManager;
import com.qihoo.mall.update.UpdateParams;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.util.ImageLoaderUtil;
import com.qihoo.sdk.report.StatAgent;
import com.qihoo.startup.StartupHelper;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

/**
 * @brief MainActivity.
 * @details
 */
public class MainActivity extends TopBarActivity implements
        LoginSession.SessionListener {
    /**
     * @brief start the Activity.
     * @details
     * @param context
     * @param tab
     */
    public static void start(Context context, int tab) {
        // The "tab" extra is read only in onNewIntent, so it takes effect when an existing
        // instance receives this intent, and onResume then moves the pager to it.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tab", tab);
        context.startActivity(intent);
    }

    /**
     * @brief pager changed listener.
     * @details
     */
    private final class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public final void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public final void onPageSelected(int position) {
            currentTab = position;
            // Child index in tabGroup must equal page index; checking the button fires
            // TabCheckedListener, which redraws every tab icon for the new selection.
            RadioButton button = (RadioButton) tabGroup.getChildAt(position);
            button.setChecked(true);
            refreshTab();
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * @brief tab checked changed listener.
     * @details
     */
    private final class TabCheckedListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(RadioGroup group,
                int checkedRadioButtonId) {
            // Maps the checked button id to its page index; an unknown id leaves currentTab
            // unchanged.
            switch (checkedRadioButtonId) {
            case R.id.rbt_home:
                currentTab = 0;
                break;
            case R.id.rbt_category:
                currentTab = 1;
                break;
            case R.id.rbt_cart:
                currentTab = 2;
                break;
            case R.id.rbt_mine:
                currentTab = 3;
                break;
            default:
                break;
            }
            // Assumes the first four children of tabGroup are the tab buttons in page order, e.g.
            // checking rbt_cart gives child 2 its checked icon and the other three their normal
            // icons, each using the downloaded drawable when its cache slot is filled and the
            // bundled one otherwise.
            for (int i = 0; i < 4; i++) {
                RadioButton button = (RadioButton) tabGroup.getChildAt(i);
                int id = button.getId();
                if (id == checkedRadioButtonId)
                    button.setCompoundDrawablesWithIntrinsicBounds(
                            null, checkedIconCache[i] == null ? checkedIcons[i]
                                    : checkedIconCache[i], null, null);
                else
                    button.setCompoundDrawablesWithIntrinsicBounds(
                            null, normalIconCache[i] == null ? normalIcons[i]
                                    : normalIconCache[i], null, null);
            }
            // false switches pages without the scroll animation.
            viewPager.setCurrentItem(currentTab, false);
            refreshTab();
        }
    }

    /**
     * @brief tab icon load listener.
     * @details
     */
    @TargetApi(17)
    private final class TabIconLoadListener extends SimpleImageLoadingListener {
        /**
         * Tab position 0 to 3, used both for the cache slot and for the tabGroup child to redraw.
         */
        private int index;
        // 0 = normal icon, otherwise checked icon
        private int state;

        public TabIconLoadListener(int index, int state) {
            this.index = index;
            this.state = state;
        }

        @Override
        public final void onLoadingComplete(String imageUri, View view,
                Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            // A failed or empty load leaves the cache slot and button alone, so the bundled icon
            // stays.
            if (loadedImage != null) {
                String s = "width:" + loadedImage.getWidth() + ", height:"
                        + loadedImage.getHeight();
                // The download is scaled to a square of this dimension, e.g. a 96x96 image with a
                // 48-pixel dimension becomes a 48x48 drawable.
                int size = (int) getResources().getDimension(
                        R.dimen.main_tab_drawable_top_size);
                Bitmap normalB = Bitmap.createScaledBitmap(loadedImage,
                        size, size, true);
                Bitmap checkedB = Bitmap.createScaledBitmap(loadedImage, size,
                        size, true);
                // state 0 fills the normal cache slot; any other value fills the checked slot.
                if (state == 0)
                    normalIconCache[index] = loadedImage == null ? null
                            : new BitmapDrawable(getResources(), normalB);
                else
                    checkedIconCache[index] = loadedImage == null ? null
                            : new BitmapDrawable(getResources(), checkedB);
                RadioButton button = (RadioButton) tabGroup.getChildAt(index);
                // Redraws using the button's current check state, so an icon that arrives after
                // the user has switched tabs still shows the right variant; this relative-bounds
                // method needs API 17, which @TargetApi marks.
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                        button.isChecked() ? checkedIconCache[index] == null ? checkedIcons[index]
                                : checkedIconCache[index]
                                : normalIconCache[index] == null ? normalIcons[index]
                                        : normalIconCache[index], null, null);
            }
        }
    }

    /**
     * @brief load images.
     * @details
     */
    private void loadTabIcons() {
        // Bundled icons serve as fallbacks wherever a cache slot is still null.
        normalIcons = new Drawable[] {
                getResources().getDrawable(R.drawable.rbtn_home_normal),
                getResources().getDrawable(R.drawable.rbtn_category_normal),
                getResources().getDrawable(R.drawable.rbtn_cart_normal),
                getResources().getDrawable(R.drawable.rbtn_mine_normal) };
        checkedIcons = new Drawable[] {
                getResources().getDrawable(R.drawable.rbtn_home_checked),
                getResources().getDrawable(R.drawable.rbtn_category_checked),
                getResources().getDrawable(R.drawable.rbtn_cart_checked),
                getResources().getDrawable(R.drawable.rbtn_mine_checked) };
        // Preference keys carry the tab index, e.g. "main_tab_normal2" and "main_tab_checked2" for
        // the cart tab, and a missing key gives a null URL; each tab starts two independent async
        // loads whose listeners fill the caches later.
        for (int i = 0; i < 4; i++) {
            String urlNormal = PrefsHelper.getInstance(this,
                    "qihoo_mall_settings").getString(
                    "main_tab_normal" + i, null);
            String urlChecked = PrefsHelper.getInstance(this,
                    "qihoo_mall_settings").getString(
                    "main_tab_checked" + i, null);
            ImageLoader.getInstance().loadImage(urlNormal,
                    ImageLoaderUtil.createDisplayOptions(),
                    new TabIconLoadListener(i, 0));
            ImageLoader.getInstance().loadImage(urlChecked,
                    ImageLoaderUtil.createDisplayOptions(),
                    new TabIconLoadListener(i, 1));
        }
    }

    /**
     * @brief refresh title bar for the current tab.
     * @details
     */
    private void refreshTab() {
        // Tab 0 shows the logo, tabs 1 and 2 a text title, tab 3 hides the bar; any other value
        // leaves the bar as it is.
        switch (currentTab) {
        case 0:
            showTitleBar();
            showTitleLogo();
            break;
        case 1:
            showTitleBar();
            showTitle(R.string.tab_category);
            break;
        case 2:
            showTitleBar();
            showTitle(R.string.tab_cart);
            break;
        case 3:
            hideTitleBar();
            break;
        default:
            break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //////////////////////////////data & views//////////////////////////////////
    private TextView backView, titleView;
    private ViewPager viewPager;
    private FragmentListAdapter pagerAdapter;
    private RadioGroup tabGroup;
    private TextView cartBadgeView;
    // 4 fragments
    private Fragment homeFragment, categoryFragment, cartFragment,
            mineFragment;
    private FragmentManager fragmentManager;
    /**
     * One listener instance each, attached to the pager and the radio group in onCreate.
     */
    private PageChangeListener pageListener = new PageChangeListener();
    private TabCheckedListener checkedListener = new TabCheckedListener();
    private Drawable[] normalIcons, checkedIcons;
    /**
     * Shared by both listeners, onNewIntent and onResume; it indexes pages in the order the
     * fragments are added in onCreate.
     */
    private int currentTab = 0;
    /**
     * One slot per tab, null until that tab's download finishes; TabIconLoadListener writes the
     * slots and TabCheckedListener reads them.
     */
    private Drawable[] normalIconCache = new BitmapDrawable[4];
    private Drawable[] checkedIconCache = new BitmapDrawable[4];
    /**
     * Assigned only inside the delayed runnable, so it stays null until that runs, which onDestroy
     * checks for.
     */
    private UpdateManager updateManager;
    // share APIs
    private IWeiboShareAPI weiboApi;
    private IWXAPI wxApi;
    /**
     * Package-private fields read from the anonymous click and red-bag listeners in onCreate.
     */
    RedBagManager redBagManager;
    ImageView redBagIcon;
    
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added before anything else and removed in onDestroy; redBagManager is created further
        // down, which is why onSessionChanged checks it for null.
        LoginSession.addListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("update_cart_num");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        backView = (TextView) findViewById(R.id.txt_back);
        titleView = (TextView) findViewById(R.id.txt_title);
        viewPager = (ViewPager) findViewById(R.id.vpg_container);
        fragmentManager = getSupportFragmentManager();
        pagerAdapter = new FragmentListAdapter(fragmentManager);
        tabGroup = (RadioGroup) findViewById(R.id.rgp_tabs);
        // Runs after tabGroup is found because the load listeners index into its children.
        loadTabIcons();
        cartBadgeView = (TextView) findViewById(R.id.txt_cart_num);
        backView.setVisibility(View.GONE);
        homeFragment = HomeFragment.newInstance();
        categoryFragment = CategoryFragment.initViews();
        cartFragment = CartFragment.initViews();
        mineFragment = MineFragment.newInstance();
        // Adding order fixes page indices 0 to 3, which TabCheckedListener, refreshTab and the
        // "tab" extra all rely on.
        pagerAdapter.addFragment(homeFragment);
        pagerAdapter.addFragment(categoryFragment);
        pagerAdapter.addFragment(cartFragment);
        pagerAdapter.addFragment(mineFragment);
        viewPager.setAdapter(pagerAdapter);

        // With four pages, a limit of 3 keeps every other page attached whichever one is shown.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(pageListener);
        tabGroup.setOnCheckedChangeListener(checkedListener);
        redBagManager = new RedBagManager(this);
        redBagIcon = (ImageView) findViewById(R.id.red_bag_little_icon_img);
        // Tapping the small red-bag icon opens the receive dialog, hides the icon and reports the
        // tap.
        redBagIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				redBagManager.showReceiveDialog();
				redBagIcon.setVisibility(View.GONE);
				redBagManager.reportEvent("index_lingqu_mini",
						"index");
			}
		});
		// A received reward's icon is loaded into redBagIcon, and onFinished makes the icon
		// visible.
		redBagManager.setListener(new RedBagManager.RedBagListener() {
			
			@Override
			public void onReceived(String iconUrl) {
				ImageLoaderUtil.displayImage(redBagIcon, iconUrl);
				
			}
			
			@Override
			public void onFinished() {
				redBagIcon.setVisibility(View.VISIBLE);
			}
		});
        // A Handler built on the main thread posts this 10 ms later, so the SDK, update and
        // EventBus setup runs after onCreate has returned.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                StatAgent.init(MainActivity.this);
                weiboApi = WeiboShareSDK.createWeiboAPI(MainActivity.this,
                        "YOUR_WEIBO_APP_KEY");
                wxApi = WXAPIFactory.createWXAPI(MainActivity.this,
                        "YOUR_WECHAT_APP_ID", true);
                weiboApi.registerApp();
                wxApi.registerApp("YOUR_WECHAT_APP_ID");
                StartupHelper.init(MainActivity.this);
                // /< check update;
                UpdateCommand.startUpdate(MainActivity.this,
                        3,
                        AppUtils.getVersionName(MainActivity.this),
                        (new UpdateParams(MainActivity.this)).buildParams());
                IAppPay.init(MainActivity.this, 1, "YOUR_IAPPPAY_APP_ID");
                updateManager = new UpdateManager(MainActivity.this);
                updateManager.checkUpdate(true);
                // updateManager is assigned just above, so the FlagHolder handler, which can only
                // fire after this registration, finds it set.
                EventBus.getDefault().register(MainActivity.this);
                updateCartBadge();
                redBagManager.requestReward(false, false);
            }
        }, 10);
    }
    
    
    /**
     * @brief update cart badge.
     * @details
     */
    private void updateCartBadge() {
        // When logged out the badge is cleared with no request; when logged in, the count comes
        // from the server.
        if (!LoginSession.isLoggedIn(MainActivity.this)) {
            cartBadgeView.setVisibility(View.GONE);
            cartBadgeView.setText("0");
        } else {
            CartNumRequest request = new CartNumRequest(MainActivity.this);
            request.setListener(new HttpRequestTask.ResultListener() {
                @Override
                public void onResult(HttpRequestTask httpTask, Object result) {
                    ItemCount count = (ItemCount) result;
                    // A missing result, an empty count or "0" hides the badge; e.g. num "3" shows
                    // it with the text 3.
                    if (count == null || TextUtils.isEmpty(count.num)
                            || count.num.equals("0")) {
                        cartBadgeView.setVisibility(View.GONE);
                        cartBadgeView.setText("0");
                    } else {
                        cartBadgeView.setVisibility(View.VISIBLE);
                        cartBadgeView.setText(count.num);
                    }
                }
            });
            request.execute();
        }
    }

    @Override
    public void onSessionChanged() {
        // Both events reach this activity's handlers below: one refreshes the badge, the other
        // reloads the cart fragment.
        EventBus.getDefault().post(new CartNumHolder());
        EventBus.getDefault().post(new CartRefreshHolder());
        // Here a reward request is re-issued only after logout.
        if (redBagManager != null && !LoginSession.isLoggedIn(this))
        	redBagManager.requestReward(false, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoginSession.removeListener(MainActivity.this);
        EventBus.getDefault().unregister(MainActivity.this);
        // Null when the activity is destroyed before the delayed setup has run.
        if (updateManager != null)
            updateManager.unregister();
    }

    /**
     * Observer for update manager.
     * 
     * 
     * @param object
     */
    public void onEventMainThread(FlagHolder object) {
        updateManager.checkUpdate(false);
    }

    /**
     * Observer for cart badge refresh.
     * 
     * 
     * @param holder
     */
    public void onEventMainThread(CartNumHolder holder) {
        updateCartBadge();
    }

    /**
     * Observer for cart fragment refresh.
     * 
     * 
     * @param nh
     */
    public void onEventMainThread(CartRefreshHolder nh) {
        ((CartFragment) cartFragment).loadCart(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Keeps the current tab when the extra is absent; the pager moves only in onResume,
            // which follows delivery of the new intent.
            currentTab = intent.getIntExtra("tab", currentTab);
            String msg = "need switch " + currentTab + " tab";
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applying currentTab here lets a tab chosen through onNewIntent take effect when the
        // activity returns to the front.
        viewPager.setCurrentItem(currentTab, false);
        refreshTab();
    }

    private long lastBackPressTime;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // Only the key-down of Back is intercepted; its key-up and all other keys fall through to
        // super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            long current = System.currentTimeMillis();
            // Two presses within 2000 ms exit, e.g. presses at 10000 and 11500 ms end the process,
            // while at 12500 ms the gap is 2500, so the toast shows again and the timer restarts.
            if (current - lastBackPressTime < 2000) {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            } else {
                Toast.makeText(this, R.string.toast_press_back_again,
                        Toast.LENGTH_SHORT).show();
                lastBackPressTime = current;
                // Returns false without passing the event on, so the first press never reaches the
                // default Back handling.
                return result;
            }
        }
        result = super.dispatchKeyEvent(event);
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The red-bag manager sees every result first, before the superclass handles it.
    	redBagManager.onLoginResult(requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
