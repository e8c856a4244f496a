/*
 * Shows a bottom popup for one product with buttons for WeChat chat, WeChat Moments, Weibo and
 * cancel. A tap on a share button turns the product's first image URL into a thumbnail URL and
 * hands it to the image loader. When the bitmap arrives, the matching SDK message is built from
 * the product's title, sale price and page URL and sent. The popup is then dismissed, and it is
 * also dismissed when loading fails or is cancelled. Every dismissal reaches the DismissCallback
 * the caller set, and all wiring happens in the constructor, so show4 can follow construction
 * directly.
 */
package com.qihoo.mall.detail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qihoo.mall.R;
import com.qihoo.mall.model.ProductDetail;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.util.ImageLoaderUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Serves as the click listener for all four buttons and as the popup's dismiss listener, so every
 * user action and every close runs through this object's fields.
 */
public final class SharePopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {

    private final Context context;
    private final PopupWindow popupWindow;
    private final ProductDetail product;
    private final ImageView weixinButton;
    private final ImageView weixinFriendButton;
    private final ImageView sinaButton;
    private final TextView cancelButton;
    /**
     * onDismiss calls this on every dismissal, so setDismissListener must be called before the
     * popup is shown.
     */
    private DismissCallback dismissListener;
    /**
     * First product image URL. Each share rewrites it into a thumbnail URL sized for the chosen
     * target.
     */
    private String shareImageUrl;
    private  IWXAPI weixinApi;
    private IWeiboShareAPI weiboApi;
    private static final String SINA_APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    /**
     * Creates both SDK clients once and inflates the share layout as a full-width, content-high
     * popup. Requires product.mainItem.imgContent to hold at least one entry, since index 0 is
     * read here.
     */
    public SharePopupWindow(Context context, ProductDetail product) {
        this.context = context;
        this.product = product;
        weiboApi = WeiboShareSDK.createWeiboAPI(context, SINA_APP_KEY);
        weixinApi = WXAPIFactory.createWXAPI(context, WEIXIN_APP_ID, true);
        View view = LayoutInflater.from(context).inflate(R.layout.popwindow_share_sdk, null);
        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        weixinButton = (ImageView) view.findViewById(R.id.weixin_iv);
        weixinFriendButton = (ImageView) view.findViewById(R.id.weixin_friend_iv);
        sinaButton = (ImageView) view.findViewById(R.id.sina_iv);
        cancelButton = (TextView) view.findViewById(R.id.cancel_share);

        weixinButton.setOnClickListener(this);
        weixinFriendButton.setOnClickListener(this);
        sinaButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        shareImageUrl = this.product.mainItem.imgContent[0];

        popupWindow.setAnimationStyle(R.style.popWindow_anim_style);
        // A non-null background, here the fully transparent color 0, lets the popup handle outside
        // touches and the back key and dismiss itself.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Routes every dismissal, whatever triggered it, to onDismiss.
        popupWindow.setOnDismissListener(this);
    }
    
    /**
     * Builds the Weibo text body from a fixed tagline around the product title, followed by a yuan
     * sign and the sale price.
     */
    private TextObject createTextObject() {
        TextObject object = new TextObject();
        object.text = "我在#示例商店#发现了一个好东东，" + product.mainItem.title + "￥" + product.mainItem.priceSale
                + "，示例商店智能硬件体验平台";
        return object;
    }

	/**
	 * 将位图压缩为 PNG 字节数组，并回收该位图
	 */
	private static byte[] bitmapToBytes(Bitmap bmp) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // After this the bitmap can no longer be drawn or compressed, so callers must convert it
        // last.
        bmp.recycle();
		byte[] result = output.toByteArray();
		try {
              // The bytes were already copied by toByteArray, so a failure while closing is only
              // logged and the result is still returned.
              output.close();
		} catch (Exception e) {
              e.printStackTrace();
		}
		return result;
	}
    
    private static ImageObject createImageObject(Bitmap thumbBmp) {
        ImageObject object = new ImageObject();
        object.setImageObject(thumbBmp);
        return object;
    }
    
    /**
     * Builds a Weibo webpage card linking to the product page, with the loaded bitmap as its
     * thumbnail. A fresh GUID identifies each card, and the title, description and default text
     * are fixed strings.
     */
    private WebpageObject createWebpageObject(Bitmap thumbBmp) {
        WebpageObject object = new WebpageObject();
        object.identify = Utility.generateGUID();
        object.title = "我的分享";
        object.description = "这是一款非常好的商品，你还可以在示例商店发现其他更好的商品";
        object.setThumbImage(thumbBmp);
        object.actionUrl = product.productUrl;
        object.defaultText = "示例商店有很多好的商品";
        return object;
    }
    
    /**
     * target is the id of the tapped button and selects both the thumbnail size and the SDK.
     * Loading is asynchronous: this method returns at once, and the listener completes the share
     * and closes the popup.
     */
    private void shareWithImage(String imageUrl, final int target) {
    	String thumbnailUrl = null;
    	// WeChat gets an 80x80 thumbnail, which is sent as thumbData. Weibo gets 480x480, and that
    	// same bitmap is used as both the image attachment and the card thumbnail.
    	if(target==R.id.weixin_iv||target==R.id.weixin_friend_iv){
    		thumbnailUrl = ImageLoaderUtil.buildThumbnailUrl(imageUrl, 80, 80);
    	}else{
    		thumbnailUrl = ImageLoaderUtil.buildThumbnailUrl(imageUrl, 480, 480);
    	}
            // On failure or cancellation nothing is sent. The popup just closes, which still fires
            // the dismiss callback.
            ImageLoader.getInstance().loadImage(thumbnailUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    popupWindow.dismiss();
                }

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					popupWindow.dismiss();
				}

				@Override
				public void onLoadingComplete(String paramAnonymousString,View view,Bitmap bitmap) {
	                switch (target) {
	                	case R.id.weixin_iv://微信
	                		if(!AppUtils.isWeixinInstalled(context)){
		                		Toast.makeText(context, "抱歉，您未安装微信客户端！", Toast.LENGTH_SHORT).show();
		                	}else{
		                		// Registers the app id with the WeChat client before every send,
		                		// not once at construction.
		                		weixinApi.registerApp(WEIXIN_APP_ID);
		                		WXWebpageObject webpage= new WXWebpageObject();
		                		webpage.webpageUrl = product.productUrl;
		                		WXMediaMessage msg= new WXMediaMessage(webpage);
		                		msg.title = "我在示例商店发现了一个好东东";
		                		msg.description = product.mainItem.title+" ￥"+product.mainItem.priceSale;
		                		// The thumbnail bytes come from the loaded bitmap, which
		                		// bitmapToBytes recycles.
		                		msg.thumbData = bitmapToBytes(bitmap);//设置缩略图
		                		SendMessageToWX.Req req =new SendMessageToWX.Req();
		                		// Appends the current millisecond count to "webpage" so that each
		                		// request has its own transaction id.
		                		req.transaction= "webpage" + System.currentTimeMillis();
		                		req.message= msg;
		                		if(target==R.id.weixin_friend_iv){
		                			 req.scene=SendMessageToWX.Req.WXSceneTimeline;
		                		}
		                		weixinApi.sendReq(req);
		                	}
	                		break;
	                	case R.id.weixin_friend_iv://朋友圈
	                		if(!AppUtils.isWeixinInstalled(context)){
		                		Toast.makeText(context, "抱歉，您未安装微信客户端！", Toast.LENGTH_SHORT).show();
		                	}else{
		                		weixinApi.registerApp(WEIXIN_APP_ID);
		                		WXWebpageObject webpage= new WXWebpageObject();
		                		webpage.webpageUrl = product.productUrl;
		                		WXMediaMessage msg= new WXMediaMessage(webpage);
		                		msg.title = "我在示例商店发现了一个好东东";
		                		msg.description = product.mainItem.title+" ￥"+product.mainItem.priceSale;
		                		msg.thumbData = bitmapToBytes(bitmap);//设置缩略图
		                		SendMessageToWX.Req req =new SendMessageToWX.Req();
		                		req.transaction= "webpage" + System.currentTimeMillis();
		                		req.message= msg;
		                		// Only the Moments button gets the timeline scene; otherwise the
		                		// request keeps the SDK's default scene.
		                		if(target==R.id.weixin_friend_iv){
		                			 req.scene=SendMessageToWX.Req.WXSceneTimeline;
		                		}
		                		weixinApi.sendReq(req);
		                	}
	                		break;
	                	case R.id.sina_iv://微博
	                		// 注册到微博
	                		weiboApi.registerApp();
	                		// 判断当前微博客户端是否支持分享，不支持则提示用户
	                		if (weiboApi.isWeiboAppSupportAPI()) {
	                		    // 获取当前微博客户端版本所支持的 API 的版本号
	                		    int supportApi = weiboApi.getWeiboAppSupportAPI();
	                		    if (supportApi >= 10351) {
	                		        // 支持多媒体消息时，同时分享文本、图片和网页
	                		        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
	                		        weiboMessage.textObject = createTextObject();
	                		        weiboMessage.imageObject = createImageObject(bitmap);
	                		        weiboMessage.mediaObject = createWebpageObject(bitmap);
	                		        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
	                		        // Uses the millisecond timestamp as the transaction id.
	                		        request.transaction = String.valueOf(System.currentTimeMillis());
	                		        request.multiMessage = weiboMessage;
	                		        // The Weibo send needs an Activity, so this popup must be
	                		        // constructed with an Activity context or this cast throws.
	                		        weiboApi.sendRequest((Activity) context, request);
	                		    } else {
	                		        // 客户端 API 版本低于 10351 时，只能发送单条消息
	                		        WeiboMessage weiboMessage = new WeiboMessage();
	                		        // Step2.2-1:设置用于分享的文本
	                		        TextObject textObject = createTextObject();
	                		        weiboMessage.mediaObject = textObject;
	                		        // Step2.2-2:设置用于分享的图片
	                		        ImageObject imageObject = createImageObject(bitmap);
	                		        weiboMessage.mediaObject = imageObject;
	                		        WebpageObject webpageObject = createWebpageObject(bitmap);
                        		   weiboMessage.mediaObject = webpageObject;
	                		        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
	                		        request.transaction = String.valueOf(System.currentTimeMillis());
	                		        request.message = weiboMessage;
	                		        weiboApi.sendRequest((Activity) context, request);
	                		    }
	                		} else {
	                		    // Reached when the Weibo client is missing or cannot share. The
	                		    // popup still closes below.
	                		    Toast.makeText(context, "微博客户端不支持分享或微博客户端未安装或微博客户端是非官方版本", Toast.LENGTH_SHORT).show();
	                		}
	                		break;
	                }
	                // Runs after every completed load, including the toast paths, so a share
	                // attempt always ends with the popup closed.
	                popupWindow.dismiss();
				}
            });
    }
    
    /**
     * Docks the popup to the bottom of the anchor's window. Focus and outside-touch settings are
     * changed after it is already showing, so update() pushes them to the live window.
     */
    public void show4(View anchor) {
    	 popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    	 popupWindow.setFocusable(true);
         popupWindow.setOutsideTouchable(true);
         popupWindow.update();
    }
    
    public void setDismissListener(DismissCallback dismissListener) {
        this.dismissListener = dismissListener;
    }
    
    @Override
    public void onClick(View view) {
        // Each share button passes its own id as the target. Cancel only dismisses, which still
        // fires the dismiss callback.
        switch (view.getId()) {
            case R.id.weixin_iv:
                shareWithImage(shareImageUrl, R.id.weixin_iv);
                break;
            case R.id.weixin_friend_iv:
                shareWithImage(shareImageUrl, R.id.weixin_friend_iv);
                break;
            case R.id.sina_iv:
                shareWithImage(shareImageUrl,R.id.sina_iv);
                break;
            case R.id.cancel_share:
                  popupWindow.dismiss();
                break;
        }
    }

    @Override
    public void onDismiss() {
        // Fires on every close path: a finished share, a failed or cancelled load, the cancel
        // button, or an outside touch or back press.
        dismissListener.onDismissed();
    }

    /**
     * Implemented by the host to react when the share popup closes.
     */
    public static interface DismissCallback {
        void onDismissed();
    }

}
