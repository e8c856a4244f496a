/*
 * Shows one product's detail page and drives its buying controls. After the view is built,
 * onViewCreated reads the "id" argument and starts two requests: the detail request and a separate
 * recommendation request. A successful detail response fills the price, title, banner, stock state
 * and detail tabs, and it creates the SKU popup, which is handed the message handler that updates
 * the variant text, title, price and banner. Tab clicks switch the lower area between the WebView
 * for HTML content and the ListView for parameter or question lists. The cart badge is refreshed
 * on every resume and whenever the popup closes.
 */
package com.qihoo.mall.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qihoo.mall.BigImageShowActivity;
import com.qihoo.mall.CartActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SingleWebViewActivity;
import com.qihoo.mall.adapter.AlsoBuyAdapter;
import com.qihoo.mall.adapter.CommonQuestionAdapter;
import com.qihoo.mall.adapter.ProductParamAdapter;
import com.qihoo.mall.api.CartNumRequest;
import com.qihoo.mall.api.ChoiceListRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.ShopItemRequest;
import com.qihoo.mall.detail.ProductDetailPopup;
import com.qihoo.mall.model.ItemCount;
import com.qihoo.mall.model.ItemListResponse;
import com.qihoo.mall.model.ProductDetail;
import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.user.UCActivity;
import com.qihoo.mall.util.StringUtils;
import com.qihoo.mall.view.ImageCycleView;
import com.qihoo.mall.view.ProductDetailView;

import java.util.ArrayList;

/**
 * Acts as its own click listener and as the retry and scroll-state callback of the
 * ProductDetailView, so that view asks this fragment whether its content is scrolled to the bottom
 * or the top.
 */
public class ProductDetailHotFragment extends NetworkFragment
        implements View.OnClickListener, ProductDetailView.OnRetryListener, ProductDetailView.ScrollStateListener {
    private ImageView backTopIv;
    private ProductDetailView productView;
    private ScrollView scrollView;
    private LinearLayout contentLayout, footerLayout;

    /**
     * Bottom bar holding the buy buttons; its click listener is set to null when no SKU is
     * buyable.
     */
    private LinearLayout addOrBuyLayout;

    private ImageCycleView imageCycleView;
    private TextView marketPriceTv, priceTv, nameTv;
    private RelativeLayout selectModeLayout;
    private TextView modeOrCountTv;

    //推荐
    ItemListResponse recommendResponse;
    RecyclerView recommendRecycler;
    //细节
    private TextView picTextTab, paramsTab, questionTab, afterSaleTab;
    private WebView webView;
    private LinearLayout tabLayout;
    private ListView listView;
    private ProductParamAdapter paramsAdapter;
    private CommonQuestionAdapter questionAdapter;
    TextView peopleAlsoBuyTv;

    private TextView buyNowTv, addCartTv;
    private RelativeLayout shopCartEnterLayout;
    private TextView cartNumTv;
    LinearLayout maskLayout;


    /**
     * Stays null until a detail response with errno 0 arrives while the fragment is attached, so
     * the click cases that call show() depend on that load having completed first.
     */
    private ProductDetailPopup skuSelector;
    /**
     * Latest cart-count response, replaced on every refresh.
     */
    private ItemCount cartInfo;

    private String productId;
    private ProductDetail detailResult;
    private ProductDetail.Param[] paramList;
    private ProductDetail.QaItem[] questionList;
    /**
     * detailHtml is preferred for the picture-and-text tab and fallbackHtml is used when it is
     * blank; afterSaleHtml feeds its own tab, and a blank value hides that tab.
     */
    private String detailHtml, fallbackHtml, afterSaleHtml;
    private String marketPrice, price;
    private ProductDetail.SubItem[] skuList;
    /**
     * True when at least one SKU has buyable equal to "1"; it decides the button text and is
     * passed to the popup when the popup is built.
     */
    private boolean inStock;


    /**
     * Request codes for the two login-screen launches, so onActivityResult can tell which one
     * returned.
     */
    private final int shopCartRequestCode = 1;
    private final int buyRequestCode = 2;

    /**
     * Reads a Bundle from message.obj: what 0 changes only the variant text, while what 1 also
     * replaces the title (parsed as HTML), the price and the banner images. This handler is passed
     * to the SKU popup when that popup is created.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    Bundle bundle1 = (Bundle) message.obj;
                    String classify = bundle1.getString("classify");
                    modeOrCountTv.setText(classify);
                    break;
                case 1:
                    Bundle bundle = (Bundle) message.obj;
                    String classify1 = bundle.getString("classify");
                    String title = bundle.getString("title");
                    String price = bundle.getString("price");
                    // The char-sequence array is cast straight to String[], so the array stored
                    // under "img_content" must itself be a String[].
                    String[] imgContent = (String[]) bundle.getCharSequenceArray("img_content");
                    modeOrCountTv.setText(classify1);
                    nameTv.setText(Html.fromHtml(title));
                    priceTv.setText(price);
                    showBanner(imgContent);
                    break;
            }
        }
    };


    /**
     * Shared list that backs the banner and is passed to the full-screen viewer; showBanner clears
     * and refills this same list instead of replacing it.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private ImageCycleView.OnItemClickListener imageClickListener = new ImageCycleView.OnItemClickListener() {
        @Override
        public final void onItemClick(int i) {
            // Opens the image viewer with the tapped index and the current banner URL list.
            Intent intent = new Intent(getActivity(), BigImageShowActivity.class);
            intent.putExtra("position", i);
            intent.putStringArrayListExtra("imageCycleViewImgUrls",
                    imageUrls);
            getActivity().startActivity(intent);
        }
    };


    /**
     * onViewCreated reads this "id" argument back, so instances should come from this factory.
     */
    public static ProductDetailHotFragment newInstance(String param) {
        ProductDetailHotFragment fragment = new ProductDetailHotFragment();
        Bundle args = new Bundle();
        args.putString("id", param);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Index 0 shows the WebView and index 1 the ListView; any other value, including an unexpected
     * defaultTab from the server, leaves both visibilities unchanged.
     */
    private void showTab(int index) {
        switch (index) {
            case 0:
                webView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                break;
            case 1:
                webView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                break;
        }
    }

    // visibleype 0 shows the view, 1 hides it
    public static void setViewVisible(View v, int visibleype) {
        // Callers that pass View.VISIBLE land in case 0 because that constant is 0; any other
        // value changes nothing.
        switch (visibleype) {
            case 0:
                v.setVisibility(View.VISIBLE);
                break;
            case 1:
                v.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A null or empty array keeps the previous banner, so a variant without images keeps the old
     * pictures. Auto-play is enabled before the URLs are set and resumed afterwards.
     */
    private void showBanner(String[] imgUrls) {
        if (imgUrls == null || imgUrls.length == 0) {
            return;
        }
        imageUrls.clear();
        for (String url : imgUrls) {
            imageUrls.add(url);
        }
        imageCycleView.enableAutoPlay();
        imageCycleView.setImageUrlsWithScaleType(imageUrls, imageClickListener, ImageView.ScaleType.FIT_CENTER);
        imageCycleView.resumeAutoPlay();
    }

    /**
     * Shows the loading state and requests the product. A transport failure, a null result or an
     * errno other than 0 or 13 ends in showError, and retry() restarts from here.
     */
    private void loadDetail(String id) {
        showLoading();

        ShopItemRequest request = new ShopItemRequest(getActivity(), id);
        request.setListener(new HttpRequestTask.ResultListener() {
            @Override
            public final void onResult(HttpRequestTask task, Object result) {
                if (task.resultCode != 0) {
                    showError();
                } else {
                    if (result == null) {
                        showError();
                    } else {
                        detailResult = (ProductDetail) result;
                        // errno 0 is the success path; the mainItem fields are copied into the
                        // fragment's fields before any view is touched.
                        if (detailResult.errno == 0) {
                            showContent();
                            questionList = detailResult.mainItem.qaItems;
                            paramList = detailResult.mainItem.params;
                            detailHtml = detailResult.mainItem.h5Content;
                            fallbackHtml = detailResult.mainItem.content;
                            afterSaleHtml = detailResult.mainItem.serviceItem;
                            marketPrice = detailResult.mainItem.priceMarket;
                            price = detailResult.mainItem.priceSale;
                            skuList = detailResult.subItems;
                            // Reset before the scan so a retried load does not keep a stale value.
                            // The first SKU with buyable "1" ends the scan: for example, buyable
                            // values {"0","1","0"} stop at index 1 with inStock true.
                            inStock = false;
                            if (skuList != null && skuList.length > 0) {
                                for (int i = 0; i < skuList.length; i++) {
                                    if (skuList[i].buyable.equals("1")) {
                                        inStock = true;
                                        break;
                                    }
                                }
                            }
                            if (inStock) {
                                buyNowTv.setText("加入购物车");
                                buyNowTv.setBackgroundResource(R.drawable.selector_btn_add_to_cart);
                            } else {
                                buyNowTv.setText("已售罄");
                                buyNowTv.setBackgroundResource(R.color.grey22);
                                addCartTv.setVisibility(View.GONE);
                                buyNowTv.setOnClickListener(null);
                                addOrBuyLayout.setOnClickListener(null);
                            }
                            if (StringUtils.isBlankOrNull(afterSaleHtml)) {
                                afterSaleTab.setVisibility(View.GONE);
                            }
                            // The popup needs an Activity, so it is built only while the fragment
                            // is attached; closing the popup hides the mask and refreshes the cart
                            // badge.
                            if (getActivity() != null) {
                                skuSelector = new ProductDetailPopup(getActivity(), inStock, handler);
                                skuSelector.setProduct(detailResult);
                                skuSelector.setDismissCallback(new ProductDetailPopup.DismissCallback() {
                                    @Override
                                    public final void onDismissed() {
                                        setViewVisible(maskLayout, 1);
                                        refreshCartCount();
                                    }
                                });
                            }
                            showTab(detailResult.mainItem.defaultTab);
                            // A struck-through market price appears only when it is above the sale
                            // price. For example, market "99.00" with sale "79.00" shows
                            // "市场价：99.00", while market "79.00" with sale "79.00" hides it because
                            // pr >= ma.
                            if (StringUtils.isBlankOrNull(marketPrice)) {
                                marketPriceTv.setVisibility(View.GONE);
                            } else {
                                double ma = Double.valueOf(marketPrice).doubleValue();
                                double pr = Double.valueOf(price).doubleValue();
                                if (pr >= ma) {
                                    marketPriceTv.setVisibility(View.GONE);
                                } else {
                                    marketPriceTv.setText("市场价：" + marketPrice);
                                    marketPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                                }
                            }
                            priceTv.setText(detailResult.mainItem.priceSale);
                            nameTv.setText(Html.fromHtml(detailResult.mainItem.title));
                            showBanner(detailResult.mainItem.imgContent);
                            // Same choice the picture-and-text tab click makes: h5Content when it
                            // is not blank, otherwise content.
                            if (!StringUtils.isBlankOrNull(detailResult.mainItem.h5Content)) {
                                loadHtml(detailHtml);
                            } else {
                                loadHtml(fallbackHtml);
                            }
                            // The listener is notified last, after all views have been filled.
                            if (detailLoadedListener != null) {
                                detailLoadedListener.onDetailLoaded(detailResult);
                            }
                        } else if (detailResult.errno == 13) {
                            if (getActivity() != null) {
                                SingleWebViewActivity.start(getActivity(), detailResult.h5Url);
                                getActivity().finish();
                            }
                        } else {
                            showError();
                        }
                    }

                }
            }
        });
        request.execute();
    }


    /**
     * Loads raw HTML against an about:blank base, with no cache and a default font size of 13,
     * then scrolls to the top so each tab switch starts at the beginning.
     */
    private void loadHtml(String html) {
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDefaultFontSize(13);
        webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", "about:blank");
        webView.scrollTo(0, 0);
    }

    /**
     * When logged out or detached, the badge is hidden and reset to "0" without a request.
     * Otherwise the response's num hides the badge when it is null, empty or "0", and shows it for
     * a value such as "3"; the result is cast without checking task.resultCode.
     */
    final void refreshCartCount() {
        boolean isLoggedIn;
        if (getActivity() == null) {
            isLoggedIn = false;
        } else {
            isLoggedIn = LoginSession.isLoggedIn(getActivity());
        }
        if (!isLoggedIn) {
            cartNumTv.setVisibility(View.GONE);
            cartNumTv.setText("0");
            return;
        }

        CartNumRequest request = new CartNumRequest(getActivity());
        request.setListener(new HttpRequestTask.ResultListener() {
            @Override
            public final void onResult(HttpRequestTask task, Object result) {
                cartInfo = (ItemCount) result;
                if (cartInfo == null || TextUtils.isEmpty(cartInfo.num) || cartInfo.num.equals("0")) {
                    cartNumTv.setVisibility(View.GONE);
                } else {
                    cartNumTv.setVisibility(View.VISIBLE);
                    cartNumTv.setText(cartInfo.num);
                }
            }
        });
        request.execute();

    }

    @Override
    public final void retry() {
        loadDetail(productId);
    }

    @Override
    public final boolean initViews() {
        // True when the header scroll view's bottom edge reaches the content's bottom. For
        // example, scrollY 600 plus height 1200 against a content height of 1800 gives 1800 >=
        // 1800, so the result is true.
        return scrollView.getScrollY() + scrollView.getHeight() >= contentLayout.getHeight();
    }

    @Override
    public final boolean isTopReached() {
        // With the WebView shown, the top means scrollY 0. Otherwise the list counts as at the top
        // only when item 0 is first visible and its view's top is exactly 0, so an empty list
        // reports false.
        if (webView.getVisibility() == View.VISIBLE) {
            return webView.getScrollY() == 0;
        }
        boolean topReached = false;
        int firstPos = listView.getFirstVisiblePosition();
        if (firstPos == 0) {
            View fv = listView.getChildAt(0);
            topReached = fv != null && fv.getTop() == 0;
        }
        return topReached;
    }

    @Override
    public final void updateBackTopVisibility() {
        // Shows the back-to-top button only in scroll state 12; INVISIBLE is used so the button
        // keeps its layout space.
        if (productView.scrollState == 12) {
            backTopIv.setVisibility(View.VISIBLE);
        } else {
            backTopIv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 99 from the login screen launched for the cart opens the cart; every result
        // is also passed on to the superclass.
        switch (resultCode) {
            case 99:
                if (requestCode == shopCartRequestCode) {
                    CartActivity.start(getActivity());
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.add_shop_cart_tv:
                // View.VISIBLE is 0, so this shows the dim mask; the popup's dismiss callback
                // hides it again.
                setViewVisible(maskLayout, View.VISIBLE);
                skuSelector.show(v);
                break;
            case R.id.buy_product_now_tv:
                // Logged-in users get the SKU popup; everyone else is sent to the login screen
                // with buyRequestCode.
                if (getActivity() != null && LoginSession.isLoggedIn(getActivity())) {
                    setViewVisible(maskLayout, View.VISIBLE);
                    skuSelector.show(v);
                    break;
                }
                startActivityForResult(new Intent(getActivity(), UCActivity.class), buyRequestCode);
                break;
            case R.id.select_mode_or_count_rl:
                setViewVisible(maskLayout, View.VISIBLE);
                skuSelector.show(v);
                break;
            case R.id.shop_cart_enter_rl:
                // Logged-out users go to login first; a 99 result then opens the cart from
                // onActivityResult.
                if (getActivity() != null && LoginSession.isLoggedIn(getActivity())) {
                    CartActivity.start(getActivity());
                    break;
                }
                startActivityForResult(new Intent(getActivity(), UCActivity.class), shopCartRequestCode);
                break;
            case R.id.back_top_iv:
                // Asks the detail view to smooth-scroll to a large negative offset, then moves the
                // header scroll view to the detail view's height minus its headerOffset.
                productView.smoothScrollTo(-10000000);
                scrollView.scrollTo(0, productView.getHeight() - productView.headerOffset);
                break;
            case R.id.pic_and_text_tv:
                showTab(0);
                picTextTab.setSelected(true);
                paramsTab.setSelected(false);
                questionTab.setSelected(false);
                afterSaleTab.setSelected(false);
                // Reads detailResult directly, so this tab click relies on a completed detail
                // load.
                if (!StringUtils.isBlankOrNull(detailResult.mainItem.h5Content)) {
                    loadHtml(detailHtml);
                } else {
                    loadHtml(fallbackHtml);
                }
                break;
            case R.id.params_tv:
                picTextTab.setSelected(false);
                paramsTab.setSelected(true);
                questionTab.setSelected(false);
                afterSaleTab.setSelected(false);
                showTab(1);
                // Each adapter is built once from the list held at that moment and reused on later
                // clicks.
                if (paramsAdapter == null) {
                    paramsAdapter = new ProductParamAdapter(getActivity());
                    paramsAdapter.addAll(paramList);
                }
                listView.setAdapter(paramsAdapter);
                break;
            case R.id.common_question_tv:
                picTextTab.setSelected(false);
                paramsTab.setSelected(false);
                questionTab.setSelected(true);
                afterSaleTab.setSelected(false);
                showTab(1);
                if (questionAdapter == null) {
                    questionAdapter = new CommonQuestionAdapter(getActivity());
                    questionAdapter.addAll(questionList);
                }
                listView.setAdapter(questionAdapter);
                break;
            case R.id.after_sale_service_tv:
                picTextTab.setSelected(false);
                paramsTab.setSelected(false);
                questionTab.setSelected(false);
                afterSaleTab.setSelected(true);
                showTab(0);
                // The after-sale tab reuses the WebView with its own HTML.
                loadHtml(afterSaleHtml);
                break;

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views and wires listeners; the data arrives later from the requests
        // started in onViewCreated.
        View v = inflater.inflate(R.layout.fragment_product_detail_hot, container, false);

        backTopIv = (ImageView) v.findViewById(R.id.back_top_iv);
        productView = (ProductDetailView) v.findViewById(R.id.pdvlayout);
        productView.setScrollStateListener(this);
        productView.setOnRetryListener(this);
        scrollView = (ScrollView) v.findViewById(R.id.header);
        footerLayout = (LinearLayout) v.findViewById(R.id.footer);
        buyNowTv = (TextView) v.findViewById(R.id.buy_product_now_tv);
        addCartTv = (TextView) v.findViewById(R.id.add_shop_cart_tv);
        shopCartEnterLayout = (RelativeLayout) v.findViewById(R.id.shop_cart_enter_rl);
        cartNumTv = (TextView) v.findViewById(R.id.txt_cart_num);
        maskLayout = (LinearLayout) v.findViewById(R.id.transparent_background_ll);
        // The scroll view's first child, whose height initViews compares against.
        contentLayout = (LinearLayout) scrollView.getChildAt(0);
        addOrBuyLayout = (LinearLayout) v.findViewById(R.id.add_or_buy_under_ll);

        imageCycleView = (ImageCycleView) v.findViewById(R.id.product_detail_hot_imagecycleview);
        marketPriceTv = (TextView) v.findViewById(R.id.product_price_market_tv);
        priceTv = (TextView) v.findViewById(R.id.product_price2_tv);
        nameTv = (TextView) v.findViewById(R.id.product_name_tv);
        selectModeLayout = (RelativeLayout) v.findViewById(R.id.select_mode_or_count_rl);
        modeOrCountTv = (TextView) v.findViewById(R.id.mode_or_count_tv);

        recommendRecycler = (RecyclerView) v.findViewById(R.id.recyclerview_horizontal);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recommendRecycler.setLayoutManager(layoutManager);
        peopleAlsoBuyTv = (TextView) v.findViewById(R.id.people_also_buy_tv);

        picTextTab = (TextView) v.findViewById(R.id.pic_and_text_tv);
        // The picture-and-text tab starts selected, matching showTab's WebView case.
        picTextTab.setSelected(true);
        paramsTab = (TextView) v.findViewById(R.id.params_tv);
        questionTab = (TextView) v.findViewById(R.id.common_question_tv);
        afterSaleTab = (TextView) v.findViewById(R.id.after_sale_service_tv);
        webView = (WebView) v.findViewById(R.id.web_view);
        tabLayout = (LinearLayout) v.findViewById(R.id.tab);
        listView = (ListView) v.findViewById(R.id.product_listview);


        addCartTv.setOnClickListener(this);
        buyNowTv.setOnClickListener(this);
        selectModeLayout.setOnClickListener(this);
        shopCartEnterLayout.setOnClickListener(this);
        backTopIv.setOnClickListener(this);
        picTextTab.setOnClickListener(this);
        paramsTab.setOnClickListener(this);
        questionTab.setOnClickListener(this);
        afterSaleTab.setOnClickListener(this);


        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the banner rotation once its view is gone.
        imageCycleView.stopAutoPlay();
    }

    @Override
    public void onResume() {
        // Refreshing on every resume makes the badge reflect changes made in the cart or login
        // screens.
        refreshCartCount();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both requests below use this same id.
        productId = getArguments().getString("id");
        loadDetail(productId);
        ChoiceListRequest choiceRequest = new ChoiceListRequest(getActivity(), productId);
        choiceRequest.setListener(new HttpRequestTask.ResultListener() {
            @Override
            public final void onResult(HttpRequestTask task, Object result) {
                // A failed or null recommendation response also calls showError, in the same way
                // as the detail request.
                if (task.resultCode != 0) {
                    showError();
                } else {
                    if (result == null) {
                        showError();
                    } else {
                        recommendResponse = (ItemListResponse) result;
                        ItemListResponse.ItemDetail[] items = recommendResponse.items;
                        // The list and its title are made visible only when items exist; otherwise
                        // they keep their layout visibility.
                        if (items != null && items.length > 0) {
                            recommendRecycler.setVisibility(View.VISIBLE);
                            peopleAlsoBuyTv.setVisibility(View.VISIBLE);
                            AlsoBuyAdapter alsoBuyAdapter = new AlsoBuyAdapter(items, getActivity());
                            recommendRecycler.setAdapter(alsoBuyAdapter);
                        }
                    }

                }
            }
        });
        choiceRequest.execute();

    }

    /**
     * Optional listener, called only after a successful detail load.
     */
    private OnDetailLoadedListener detailLoadedListener;

    public final void setOnDetailLoadedListener(OnDetailLoadedListener listener) {
        this.detailLoadedListener = listener;
    }

    public interface OnDetailLoadedListener {
        void onDetailLoaded(ProductDetail result);
    }
}
