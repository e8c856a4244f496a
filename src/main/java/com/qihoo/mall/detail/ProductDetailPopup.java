/*
 * Shows a bottom popup where the user picks one of a product's sub-items by tag, sets a count and
 * adds that item to the cart. setProduct must run before show, because it inflates the layout,
 * builds the PopupWindow and fills the views that the other methods read. Tapping a tag stores its
 * item id in categoryId, reloads the detail for that id and refreshes the name, price, image and
 * buy button. The cart buttons then post an add-to-cart request for categoryId and the count.
 * While a tag is selected, the host Handler gets a what=1 message after each reload and a what=0
 * message when the popup closes; both carry the tag text and the count.
 */
package com.qihoo.mall.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.CartActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SingleWebViewActivity;
import com.qihoo.mall.api.AddToCartRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.ShopItemRequest;
import com.qihoo.mall.holder.CartNumHolder;
import com.qihoo.mall.model.ProductDetail;
import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.user.UCActivity;
import com.qihoo.mall.util.ImageLoaderUtil;
import com.qihoo.mall.util.StringUtils;
import com.qihoo.mall.view.AddOrSubCountView;
import com.qihoo.mall.view.FlowLayout;

import de.greenrobot.event.EventBus;

/**
 * Acts as the click listener for both cart buttons and as the dismiss listener of its own
 * PopupWindow.
 */
public final class ProductDetailPopup implements View.OnClickListener, PopupWindow.OnDismissListener {

    /**
     * Called first when the popup closes, before any Handler message is sent.
     */
    public interface DismissCallback {
        void onDismissed();
    }

    private PopupWindow popupWindow;
    private DismissCallback dismissCallback;
    /**
     * Item id of the last tapped tag; it stays null until a tag is tapped, and addToCart shows a
     * toast instead of sending while it is blank.
     */
    private String categoryId;
    Context context;
    ProductDetail productInfo;
    TextView nameText;
    TextView priceText;
    ImageView productImage;
    private FlowLayout tagLayout;
    AddOrSubCountView countView;
    private TextView addToCartText;
    TextView buyNowText;
    /**
     * Fixed at construction. When false, setProduct hides the add-to-cart button and marks the buy
     * button sold out, and tag reloads leave the buy button unchanged.
     */
    boolean canBuy;
    /**
     * Text of the last tapped tag; the Handler messages are sent only while this is non-blank.
     */
    String selectedTag;
    /**
     * Receives messages whose payload Bundle is put in obj, not set through setData.
     */
    Handler handler;

    /**
     * Only stores its arguments; the views and the PopupWindow are created later by setProduct.
     */
    public ProductDetailPopup(Context context, boolean canBuy, Handler handler) {
        this.context = context;
        this.canBuy = canBuy;
        this.handler = handler;
    }

    private void addToCart() {
        if (StringUtils.isBlankOrNull(this.categoryId)) {
            Toast.makeText(this.context, "请选择商品分类", Toast.LENGTH_SHORT).show();
        } else {
            // The count view returns its value as a string, so it is parsed to an int here.
            int count = Integer.parseInt(this.countView.getCount());
            AddToCartRequest request = new AddToCartRequest(this.context, this.categoryId, count);
            request.setListener(new HttpRequestTask.ResultListener() {
                @Override
                public void onResult(HttpRequestTask task, Object result) {
                    // A non-zero resultCode means the request itself failed, so only a toast is
                    // shown and the popup stays open.
                    if (task.resultCode != 0) {
                        Toast.makeText(ProductDetailPopup.this.context, R.string.cart_add_toast_add_fail,
                                Toast.LENGTH_SHORT).show();
                    } else if (result != null) {
                        // The result is a Pair whose first element is a status code; 0 also opens
                        // the cart screen. For any status the popup closes and a CartNumHolder
                        // event is posted on the default EventBus.
                        if (((Integer) ((Pair) result).first).intValue() == 0) {
                            CartActivity.start(ProductDetailPopup.this.context);
                        }
                        ProductDetailPopup.this.popupWindow.dismiss();
                        EventBus.getDefault().post(new CartNumHolder());
                    }
                }
            });
            request.execute();
        }
    }

    /**
     * Adds one tappable tag view to the flow layout for each sub-item, in list order.
     */
    private void addTags(ProductDetail item) {
        for (final ProductDetail.SubItem subItem : item.subItems) {
            TextView tagTextView;
            // Tag titles carry a prefix up to the first underscore
            String name = subItem.title.substring(subItem.title.indexOf("_") + 1, subItem.title.length());
            // Inflated with no parent, so its layout params come from the addView call at the end
            // of the loop.
            tagTextView = (TextView) ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.component_product_detail_tag, null);
            tagTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears every tag's selected state so only the tapped one ends up selected.
                    for (int i = 0; i < ProductDetailPopup.this.tagLayout.getChildCount(); i++) {
                        ProductDetailPopup.this.tagLayout.getChildAt(i).setSelected(false);
                    }
                    ProductDetailPopup.this.categoryId = subItem.itemId;
                    // Reloads the detail for the chosen sub-item; the listener below updates the
                    // shared views when the response arrives.
                    ShopItemRequest request = new ShopItemRequest(ProductDetailPopup.this.context, ProductDetailPopup.this.categoryId, true);
                    request.setListener(new HttpRequestTask.ResultListener() {
                        @Override
                        public void onResult(HttpRequestTask task, Object result) {
                            if (task.resultCode != 0) {
                                Toast.makeText(ProductDetailPopup.this.context, R.string.cart_add_toast_add_fail,
                                        Toast.LENGTH_SHORT).show();
                            } else if (result != null) {
                                // productInfo is replaced by the sub-item's detail, so later reads
                                // see the selected item rather than the product passed to
                                // setProduct.
                                ProductDetailPopup.this.productInfo = (ProductDetail) result;
                                if (ProductDetailPopup.this.productInfo.errno == 0) {
                                    ProductDetailPopup.this.priceText.setText("￥" + ProductDetailPopup.this.productInfo.mainItem.priceSale);
                                    ProductDetailPopup.this.nameText.setText(Html.fromHtml(ProductDetailPopup.this.productInfo.mainItem.title));
                                    String[] images = ProductDetailPopup.this.productInfo.mainItem.imgContent;
                                    // The first image is used unless it is blank, in which case
                                    // the second is shown; the array needs at least two entries
                                    // for that fallback.
                                    String str = images[0];
                                    if (StringUtils.isBlankOrNull(str)) {
                                        ImageLoaderUtil.displayImage(ProductDetailPopup.this.productImage, images[1]);
                                    } else {
                                        ImageLoaderUtil.displayImage(ProductDetailPopup.this.productImage, str);
                                    }
                                    // Only when buying is allowed does the button follow the
                                    // sub-item's buyable flag: "1" turns it into an add-to-cart
                                    // button routed back to onClick, anything else marks it sold
                                    // out with no listener.
                                    if (ProductDetailPopup.this.canBuy) {
                                        if (subItem.buyable.equals("1")) {
                                            ProductDetailPopup.this.buyNowText.setText("加入购物车");
                                            ProductDetailPopup.this.buyNowText.setBackgroundResource(R.drawable.selector_btn_add_to_cart);
                                            ProductDetailPopup.this.buyNowText.setOnClickListener(ProductDetailPopup.this);
                                        } else {
                                            ProductDetailPopup.this.buyNowText.setText("已售罄");
                                            ProductDetailPopup.this.buyNowText.setBackgroundResource(R.color.grey22);
                                            ProductDetailPopup.this.buyNowText.setOnClickListener(null);
                                        }
                                    }
                                    // what = 1: the selected classification changed, report its details to the host
                                    Message message = new Message();
                                    Bundle data = new Bundle();
                                    if (!StringUtils.isBlankOrNull(ProductDetailPopup.this.selectedTag)) {
                                        // The classify value is the tag text and the count joined
                                        // by a comma, e.g. tag "Red" with count 2 gives "Red,2".
                                        data.putString("classify", new StringBuilder(String.valueOf(ProductDetailPopup.this.selectedTag)).append(",").append(ProductDetailPopup.this.countView.getCount()).toString());
                                        message.what = 1;
                                        data.putString("title", ProductDetailPopup.this.productInfo.mainItem.title);
                                        data.putString("price", ProductDetailPopup.this.productInfo.mainItem.priceSale);
                                        data.putCharSequenceArray("img_content", images);
                                        message.obj = data;
                                        ProductDetailPopup.this.handler.sendMessage(message);
                                    }
                                } else if (ProductDetailPopup.this.productInfo.errno == 13) {
                                    if (ProductDetailPopup.this.context != null) {
                                        SingleWebViewActivity.start(ProductDetailPopup.this.context, ProductDetailPopup.this.productInfo.h5Url);
                                        ((Activity) ProductDetailPopup.this.context).finish();
                                    }
                                }
                            }
                        }
                    });
                    request.execute();
                    // The selected state and selectedTag are set right after the request starts,
                    // not inside its callback.
                    view.setSelected(true);
                    ProductDetailPopup.this.selectedTag = ((TextView) view).getText().toString();
                }
            });
            // -2 is WRAP_CONTENT for both width and height; the margins are in pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.rightMargin = 10;
            layoutParams.topMargin = 5;
            tagTextView.setText(name);
            this.tagLayout.addView(tagTextView, layoutParams);
        }
    }

    public final void show(View parent) {
        // 80 is Gravity.BOTTOM, placing the popup at the bottom of the parent's window. Focus and
        // outside-touch are set after showing, so update() is needed to apply them to the open
        // window.
        this.popupWindow.showAtLocation(parent, 80, 0, 0);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.update();
    }

    public final void setDismissCallback(DismissCallback callback) {
        this.dismissCallback = callback;
    }

    public final void setProduct(ProductDetail item) {
        this.productInfo = item;
        View mMenuView = LayoutInflater.from(this.context).inflate(R.layout.product_detail_popwindow, null);
        // Full width (-1, MATCH_PARENT) and content height (-2, WRAP_CONTENT).
        this.popupWindow = new PopupWindow(mMenuView, -1, -2);
        this.countView = (AddOrSubCountView) mMenuView.findViewById(R.id.add_or_sub_view);
        this.nameText = (TextView) mMenuView.findViewById(R.id.product_name_tv);
        this.priceText = (TextView) mMenuView.findViewById(R.id.product_price_tv);
        this.productImage = (ImageView) mMenuView.findViewById(R.id.product_image_iv);
        this.tagLayout = (FlowLayout) mMenuView.findViewById(R.id.classify_flowlayout);
        this.addToCartText = (TextView) mMenuView.findViewById(R.id.add_shop_cart_tv);
        this.buyNowText = (TextView) mMenuView.findViewById(R.id.buy_product_now_tv);
        this.addToCartText.setOnClickListener(this);
        this.buyNowText.setOnClickListener(this);
        this.nameText.setText(Html.fromHtml(item.mainItem.title));
        this.priceText.setText("￥" + item.mainItem.priceSale);
        // Only the first image is tried here; tag reloads also fall back to the second.
        if (!TextUtils.isEmpty(item.mainItem.imgContent[0])) {
            ImageLoaderUtil.displayImage(this.productImage, item.mainItem.imgContent[0]);
        }
        addTags(item);
        // With buying disabled, the add-to-cart button is removed from use and the buy button
        // shows the sold-out state.
        if (!this.canBuy) {
            this.addToCartText.setOnClickListener(null);
            // 4 is View.INVISIBLE, so the button keeps its space in the layout.
            this.addToCartText.setVisibility(4);
            this.buyNowText.setText("已售罄");
            this.buyNowText.setBackgroundResource(R.color.grey22);
            this.buyNowText.setOnClickListener(null);
        }
        this.popupWindow.setAnimationStyle(R.style.popWindow_anim_style);
        // A fully transparent background drawable lets touches outside the window dismiss it.
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        this.popupWindow.setOnDismissListener(this);
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_shop_cart_tv:
                addToCart();
                return;
            case R.id.buy_product_now_tv:
                // Users who are not logged in are sent to UCActivity instead; the add-to-cart
                // button goes straight to addToCart without this check.
                if (this.context == null || !LoginSession.isLoggedIn(this.context)) {
                    this.context.startActivity(new Intent(this.context, UCActivity.class));
                    return;
                } else {
                    addToCart();
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public final void onDismiss() {
        // setDismissCallback must have been called before the popup closes, since the callback is
        // invoked unconditionally.
        this.dismissCallback.onDismissed();
        // what = 0: popup closed with a classification chosen
        if (!StringUtils.isBlankOrNull(this.selectedTag)) {
            Message message = new Message();
            message.what = 0;
            Bundle data = new Bundle();
            // Same "tag,count" format as the what=1 message, with the count read at the moment of
            // closing.
            data.putString("classify", new StringBuilder(String.valueOf(this.selectedTag)).append(",").append(this.countView.getCount()).toString());
            message.obj = data;
            this.handler.sendMessage(message);
        }
    }
}
