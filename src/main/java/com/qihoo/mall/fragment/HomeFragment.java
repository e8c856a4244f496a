/*
 * Builds the shop home screen on top of NetworkFragment's loading, error and content states.
 * onCreateView binds the views, sets the default entry icons and starts loading their replacements
 * from image URLs kept in preferences. onViewCreated calls loadHomeData, which fetches the index
 * data and fills the banner carousel, up to seven promo images and three product grids.
 * EntryImageListener scales each fetched icon and puts it on its entry label. EntryClickListener
 * handles taps on the three entries. Banner autoplay is stopped when the view is destroyed.
 */
package com.qihoo.mall.fragment;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qihoo.mall.MyOrderActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SingleWebViewActivity;
import com.qihoo.mall.adapter.HomeSaleAdapter;
import com.qihoo.mall.adapter.HotProductAdapter;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.IndexRequest;
import com.qihoo.mall.helper.PrefsHelper;
import com.qihoo.mall.helper.UrlRouter;
import com.qihoo.mall.model.GoodsItem2;
import com.qihoo.mall.model.HomeData;
import com.qihoo.mall.model.ImageLink;
import com.qihoo.mall.model.ImageLink2;
import com.qihoo.mall.model.LoopBanner;
import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.util.ImageLoaderUtil;
import com.qihoo.mall.view.ImageCycleView;

import java.util.ArrayList;

public class HomeFragment extends NetworkFragment {

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    private ImageCycleView bannerView;
    private LinearLayout orderEntry, couponEntry, expressEntry;
    private TextView orderText, couponText, expressText;
    private ImageView leftImage1, rightImage1, rightImage2, bottomImage1, bottomImage2, bottomImage3, bottomImage4;
    private LinearLayout bottomLine1, bottomLine2;
    private GridView hotProductGrid, newProductGrid, saleProductGrid;
    private HomeSaleAdapter saleProductAdapter;
    private HotProductAdapter hotProductAdapter, newProductAdapter;

    /**
     * One listener serves the entries and the promo images, but it only has cases for the three
     * entry ids; promo images do nothing on tap until loadHomeData gives them their own listeners.
     */
    private EntryClickListener entryClickListener = new EntryClickListener();
    /**
     * Replaced by each successful load, and read by the banner click listener by position.
     */
    public LoopBanner[] banners;

    /**
     * Reused across loads and cleared before refilling, so a reload does not stack old banner
     * images.
     */
    private ArrayList<String> bannerUrls = new ArrayList<>();

    /**
     * Default icons in entry order (0 order, 1 coupon, 2 express); EntryImageListener falls back
     * to them by the same index.
     */
    private Drawable[] entryIcons;

    /**
     * Scaled fetched icons, stored by the same index as entryIcons.
     */
    private Drawable[] entryBitmaps = new BitmapDrawable[3];

    private ImageCycleView.OnItemClickListener bannerClickListener = new ImageCycleView.OnItemClickListener() {

        @Override
        public void onItemClick(int position) {
            // The position indexes banners directly, which holds because bannerUrls is built from
            // that array in the same order.
            UrlRouter.openUrl(getActivity(), banners[position].url);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        bannerView = (ImageCycleView) view.findViewById(R.id.vpg_loop);

        orderEntry = (LinearLayout) view.findViewById(R.id.llt_order);
        couponEntry = (LinearLayout) view.findViewById(R.id.llt_coupon);
        expressEntry = (LinearLayout) view.findViewById(R.id.llt_express);
        orderText = (TextView) view.findViewById(R.id.txt_order);
        couponText = (TextView) view.findViewById(R.id.txt_coupon);
        expressText = (TextView) view.findViewById(R.id.txt_express);

        leftImage1 = (ImageView) view.findViewById(R.id.img_left1);
        rightImage1 = (ImageView) view.findViewById(R.id.img_right1);
        rightImage2 = (ImageView) view.findViewById(R.id.img_right2);
        bottomImage1 = (ImageView) view.findViewById(R.id.img_bottom1);
        bottomImage2 = (ImageView) view.findViewById(R.id.img_bottom2);

        bottomImage3 = (ImageView) view.findViewById(R.id.img_bottom3);
        bottomImage4 = (ImageView) view.findViewById(R.id.img_bottom4);

        bottomLine1 = (LinearLayout) view.findViewById(R.id.bottomImageLine1);
        bottomLine2 = (LinearLayout) view.findViewById(R.id.bottomImageLine2);

        hotProductGrid = (GridView) view.findViewById(R.id.gdv_hot_product);
        newProductGrid = (GridView) view.findViewById(R.id.gdvNewProduct);
        saleProductGrid = (GridView) view.findViewById(R.id.gdvSaleProduct);

        entryIcons = new Drawable[]{getResources().getDrawable(R.drawable.home_entry_order),
                getResources().getDrawable(R.drawable.home_entry_coupon),
                getResources().getDrawable(R.drawable.home_entry_express)
        };

        // Load the configurable icons of the three entries; the defaults above are the fallback
        for (int i = 0; i < 3; i++) {
            // Preference keys run home_entry0 to home_entry2, matching the index given to each
            // listener.
            PrefsHelper sp = PrefsHelper.getInstance(getActivity(), "qihoo_mall_settings");
            String url = sp.getString("home_entry" + i, null);

            // The load is asynchronous; the icon is only applied when the listener reports
            // completion.
            ImageLoader.getInstance().loadImage(url, ImageLoaderUtil.createDisplayOptions(), new EntryImageListener(i));
        }

        orderEntry.setOnClickListener(entryClickListener);
        couponEntry.setOnClickListener(entryClickListener);
        expressEntry.setOnClickListener(entryClickListener);

        leftImage1.setOnClickListener(entryClickListener);
        rightImage1.setOnClickListener(entryClickListener);
        rightImage2.setOnClickListener(entryClickListener);
        bottomImage1.setOnClickListener(entryClickListener);
        bottomImage2.setOnClickListener(entryClickListener);
        bottomImage3.setOnClickListener(entryClickListener);
        bottomImage4.setOnClickListener(entryClickListener);

        hotProductGrid.setFocusable(false);
        newProductGrid.setFocusable(false);
        saleProductGrid.setFocusable(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the carousel's auto scrolling so it does not keep running after its view is gone.
        bannerView.stopAutoPlay();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs each time the view is created, so coming back to a rebuilt view fetches the data
        // again.
        loadHomeData();

    }

    private void loadHomeData() {

        // The loading state stays on until the callback switches to the error or content state.
        showLoading();

        IndexRequest request = new IndexRequest(getActivity());
        request.setListener(new HttpRequestTask.ResultListener() {
            @Override
            public void onResult(HttpRequestTask task, Object result) {
                // A reply that comes after the user left the screen has no views to fill.
                if (!isAdded()) {
                    return;
                }
                // A non-zero code or a null payload shows the error state, from which retry calls
                // this method again.
                if (task.resultCode != 0) {
                    showError();
                    return;
                }

                if (result == null) {
                    showError();
                    return;
                }

                if (result != null) {
                    HomeData data = (HomeData) result;

                    // The field is updated so banner taps index the array that matches the images
                    // now shown.
                    banners = data.loops;
                    LoopBanner[] banners = data.loops;
                    // A null or empty banner list leaves the carousel unchanged, so images from an
                    // earlier load stay visible.
                    if (banners != null && banners.length != 0) {

                        bannerUrls.clear();
                        for (LoopBanner loopBanner : banners) {
                            bannerUrls.add(loopBanner.bigImg);
                        }

                        // The carousel is enabled, given its images, then resumed, so playback
                        // starts with the new images in place.
                        bannerView.enableAutoPlay();
                        bannerView.setImageUrls(bannerUrls, bannerClickListener);
                        bannerView.resumeAutoPlay();
                    }

                    final ImageLink[] buys = data.buys;
                    // With fewer than three entries no promo image is set, and all image taps stay
                    // on the shared entry listener.
                    if (buys != null && buys.length >= 3) {
                        // Each image is loaded at half the screen width; the left one uses the
                        // full star height and the others use half. For example, on a 1080 px
                        // screen the width is 540.
                        ImageLoaderUtil.displayThumbnail(leftImage1, buys[0].imageUrl, AppUtils.getScreenWidth(getActivity()) / 2,
                                AppUtils.dip2px(getActivity(),
                                        getResources().getDimension(R.dimen.home_star_product_height)));

                        ImageLoaderUtil.displayThumbnail(rightImage1, buys[1].imageUrl, AppUtils.getScreenWidth(getActivity()) / 2,
                                AppUtils.dip2px(getActivity(),
                                        getResources().getDimension(R.dimen.home_star_product_height)) / 2);

                        ImageLoaderUtil.displayThumbnail(rightImage2, buys[2].imageUrl, AppUtils.getScreenWidth(getActivity()) / 2,
                                AppUtils.dip2px(getActivity(),
                                        getResources().getDimension(R.dimen.home_star_product_height)) / 2);

                        if (buys.length >= 4) {
                            bottomLine1.setVisibility(View.VISIBLE);
                            ImageLoaderUtil.displayThumbnail(bottomImage1, buys[3].imageUrl, AppUtils.getScreenWidth(getActivity()) / 2,
                                    AppUtils.dip2px(getActivity(),
                                            getResources().getDimension(R.dimen.home_star_product_height)) / 2);

                            bottomImage1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // buys is final so these listeners can capture it, and each
                                    // one opens the link at its own fixed index.
                                    UrlRouter.openUrl(getActivity(), buys[3].linkUrl);
                                }
                            });
                        } else {
                            bottomLine1.setVisibility(View.GONE);
                        }

                        // There is no else here, so with exactly four entries bottomImage2 keeps
                        // whatever image and listener it had before.
                        if (buys.length >= 5) {
                            ImageLoaderUtil.displayThumbnail(bottomImage2, buys[4].imageUrl, AppUtils.getScreenWidth(getActivity()) / 2,
                                    AppUtils.dip2px(getActivity(),
                                            getResources().getDimension(R.dimen.home_star_product_height)) / 2);

                            bottomImage2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    UrlRouter.openUrl(getActivity(), buys[4].linkUrl);
                                }
                            });
                        }

                        if (buys.length >= 6) {
                            bottomLine2.setVisibility(View.VISIBLE);
                            ImageLoaderUtil.displayThumbnail(bottomImage3, buys[5].imageUrl, AppUtils.getScreenWidth(getActivity()) / 2,
                                    AppUtils.dip2px(getActivity(),
                                            getResources().getDimension(R.dimen.home_star_product_height)) / 2);

                            bottomImage3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    UrlRouter.openUrl(getActivity(), buys[5].linkUrl);
                                }
                            });

                        } else {
                            bottomLine2.setVisibility(View.GONE);
                        }

                        if (buys.length >= 7) {
                            ImageLoaderUtil.displayThumbnail(bottomImage4, buys[6].imageUrl, AppUtils.getScreenWidth(getActivity()) / 2,
                                    AppUtils.dip2px(getActivity(),
                                            getResources().getDimension(R.dimen.home_star_product_height)) / 2);

                            bottomImage4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    UrlRouter.openUrl(getActivity(), buys[6].linkUrl);
                                }
                            });
                        }

                        leftImage1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UrlRouter.openUrl(getActivity(), buys[0].linkUrl);
                            }
                        });

                        rightImage1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UrlRouter.openUrl(getActivity(), buys[1].linkUrl);
                            }
                        });

                        rightImage2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UrlRouter.openUrl(getActivity(), buys[2].linkUrl);
                            }
                        });
                    }

                    // New adapters are made on each load, so a reload replaces the grid items
                    // rather than adding to them.
                    GoodsItem2[] recommends = data.recommends;
                    hotProductAdapter = new HotProductAdapter(getActivity());
                    hotProductGrid.setAdapter(hotProductAdapter);

                    hotProductAdapter.addAll(recommends);

                    GoodsItem2[] newProducts = data.newArrivals;
                    newProductAdapter = new HotProductAdapter(getActivity());
                    newProductGrid.setAdapter(newProductAdapter);

                    newProductAdapter.addAll(newProducts);

                    ImageLink2[] saleProducts = data.flashSales;
                    saleProductAdapter = new HomeSaleAdapter(getActivity());
                    saleProductGrid.setAdapter(saleProductAdapter);

                    saleProductAdapter.addAll(saleProducts);
                }

                // Reached only after a successful load; every failure path returns earlier with
                // the error state.
                showContent();
            }
        });

        request.execute();
    }

    /**
     * Carries the entry index (0 to 2 from the loop in onCreateView) so a finished image reaches
     * the right label.
     */
    private final class EntryImageListener extends SimpleImageLoadingListener {

        private int index;

        public EntryImageListener(int index) {
            this.index = index;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            // getResources on a detached fragment throws, and the image can finish after the user
            // has left.
            if (loadedImage != null && isAdded()) {
                String format = "width:" + loadedImage.getWidth() + ", height:" + loadedImage.getHeight();

                // getDimension returns pixels, and the icon is scaled to a square of that size; a
                // 48 px dimension gives a 48 × 48 bitmap.
                int height = (int) getResources().getDimension(R.dimen.home_entry_drawable_top_size);
                int width = height;

                Bitmap b = Bitmap.createScaledBitmap(loadedImage, width, height, true);
                entryBitmaps[index] = loadedImage == null ? null : new BitmapDrawable(getResources(), b);

                TextView t = null;
                // Maps the index to its label in the same order as entryIcons.
                switch (this.index) {
                    case 0:
                        t = orderText;
                        break;
                    case 1:
                        t = couponText;
                        break;
                    case 2:
                        t = expressText;
                        break;
                    default:
                        t = new TextView(getActivity());
                        break;
                }
                // The icon goes in the top slot. The relative compound-drawable call needs API 17,
                // which is why the method carries the TargetApi annotation.
                t.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                        entryBitmaps[index] == null ? entryIcons[index] : entryBitmaps[index], null, null);

            }
        }

    }

    /**
     * A retry reruns the whole load, including the loading state and the rebuilding of every
     * section.
     */
    @Override
    public void retry() {
        loadHomeData();
    }

    private final class EntryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The order and coupon entries open fixed pages in a web view. The express entry
                // sends logged-out users to the user center and logged-in users to the order list
                // with argument 0.
                case R.id.llt_order:

                    SingleWebViewActivity.start(getActivity(), "http://store.example/preorder2/yuyueallwap");

                    break;
                case R.id.llt_coupon:

                    SingleWebViewActivity.start(getActivity(), "http://store.example/f");

                    break;
                case R.id.llt_express:

                    if (!LoginSession.isLoggedIn(getActivity())) {
                        LoginSession.startUserCenter(getActivity());
                    } else {
                        MyOrderActivity.start(getActivity(), 0);
                    }

                    break;
            }
        }
    }
}
