/*
 * Shows a bottom popup offering to share a text to a Weixin chat, Weixin Moments or Weibo, or to
 * cancel. The constructor creates both SDK clients, inflates the layout and routes every button to
 * onClick. Share buttons go through shareTo, which sends a text message through the matching SDK
 * and then dismisses the popup. Any dismissal, including cancel, reaches onDismiss, which notifies
 * the callback set with setDismissCallback.
 */
package com.qihoo.mall.detail;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.R;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.util.StringUtils;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Listens to its own buttons and to its PopupWindow's dismissal.
 */
public final class SharePopup implements View.OnClickListener, PopupWindow.OnDismissListener {

    public interface ShareDismissCallback {
        void onDismissed();
    }

    /**
     * Message body; it is appended after the title or after a default lead-in.
     */
    private String shareText;
    /**
     * Optional title; when blank, each target prepends its own fixed lead-in text instead.
     */
    private String shareTitle;
    private Context context;
    private ImageView weixinIcon;
    private ImageView weixinFriendIcon;
    private ImageView sinaIcon;
    private PopupWindow popupWindow;
    private TextView cancelText;
    private ShareDismissCallback dismissCallback;
    /**
     * Both SDK clients are created once in the constructor; registerApp is called again on each
     * share.
     */
    private IWXAPI wxApi;
    private IWeiboShareAPI weiboApi;

    /**
     * Everything show needs is built here, so show can be called right after construction.
     */
    public SharePopup(Context context, String text, String title) {
        this.context = context;
        this.shareText = text;
        this.shareTitle = title;
        String weixinAppId = "YOUR_WEIXIN_APP_ID";
        this.weiboApi = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        this.wxApi = WXAPIFactory.createWXAPI(context, weixinAppId, true);
        View mMenuView = LayoutInflater.from(context).inflate(R.layout.popwindow_share_sdk, null);
        // Full width (-1) and content height (-2).
        this.popupWindow = new PopupWindow(mMenuView, -1, -2);
        this.weixinIcon = (ImageView) mMenuView.findViewById(R.id.weixin_iv);
        this.weixinFriendIcon = (ImageView) mMenuView.findViewById(R.id.weixin_friend_iv);
        this.sinaIcon = (ImageView) mMenuView.findViewById(R.id.sina_iv);
        this.cancelText = (TextView) mMenuView.findViewById(R.id.cancel_share);
        this.weixinIcon.setOnClickListener(this);
        this.weixinFriendIcon.setOnClickListener(this);
        this.sinaIcon.setOnClickListener(this);
        this.cancelText.setOnClickListener(this);
        this.popupWindow.setAnimationStyle(R.style.popWindow_anim_style);
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        this.popupWindow.setOnDismissListener(this);
    }

    /**
     * With a title, the text is the title, a full-width exclamation mark, then the body, e.g.
     * title "Hat" and body "link" give "Hat！link"; with a blank title a fixed hashtag lead-in
     * precedes the body.
     */
    private TextObject buildWeiboText() {
        TextObject textObject = new TextObject();
        if (StringUtils.isBlankOrNull(this.shareTitle)) {
            textObject.text = "我在#示例小铺#发现了一个好东东!" + this.shareText;
        } else {
            textObject.text = new StringBuilder(String.valueOf(this.shareTitle)).append("！").append(this.shareText).toString();
        }
        return textObject;
    }

    /**
     * Dispatches on the tapped view id; every branch ends by dismissing the popup, whether or not
     * a message was sent.
     */
    private void shareTo(int id) {
        switch (id) {
            case R.id.weixin_friend_iv:
                shareToWeixin(R.id.weixin_friend_iv);
                break;
            case R.id.weixin_iv:
                shareToWeixin(R.id.weixin_iv);
                break;
            case R.id.sina_iv:
                String text = this.shareTitle;
                // Registers before checking client support, on every Weibo share.
                this.weiboApi.registerApp();
                if (this.weiboApi.isWeiboAppSupportAPI()) {
                    // Newer Weibo clients accept multi-part messages
                    if (this.weiboApi.getWeiboAppSupportAPI() >= 10351) {
                        WeiboMultiMessage message = new WeiboMultiMessage();
                        message.textObject = buildWeiboText();
                        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                        // The current time in milliseconds tags the request as its transaction id.
                        request.transaction = String.valueOf(System.currentTimeMillis());
                        request.multiMessage = message;
                        // sendRequest needs an Activity, so context must be one for Weibo sharing.
                        this.weiboApi.sendRequest((Activity) this.context, request);
                        break;
                    }
                    // Clients below that API level get a single-object WeiboMessage carrying the
                    // same text.
                    WeiboMessage weiboMessage = new WeiboMessage();
                    weiboMessage.mediaObject = buildWeiboText();
                    SendMessageToWeiboRequest request2 = new SendMessageToWeiboRequest();
                    request2.transaction = String.valueOf(System.currentTimeMillis());
                    request2.message = weiboMessage;
                    this.weiboApi.sendRequest((Activity) this.context, request2);
                } else {
                    Toast.makeText(this.context, "微博客户端不支持分享或微博客户端未安装或微博客户端是非官方版本", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        this.popupWindow.dismiss();
    }

    /**
     * Sends a text-only message; the Moments icon sets scene 1, while the chat icon leaves the
     * request's default scene.
     */
    private void shareToWeixin(int id) {
        if (AppUtils.isWeixinInstalled(this.context)) {
            this.wxApi.registerApp("YOUR_WEIXIN_APP_ID");
            WXTextObject textObj = new WXTextObject();
            if (StringUtils.isBlankOrNull(this.shareTitle)) {
                textObj.text = "我在示例小铺发现了一个好东东!" + this.shareText;
            } else {
                // Unlike the Weibo text, title and body are joined here with no separator.
                textObj.text = new StringBuilder(String.valueOf(this.shareTitle)).append(this.shareText).toString();
            }
            WXMediaMessage wxMediaMessage = new WXMediaMessage();
            wxMediaMessage.mediaObject = textObj;
            // The description is the title, or the fixed lead-in when the title is blank.
            if (StringUtils.isBlankOrNull(this.shareTitle)) {
                wxMediaMessage.description = "我在示例小铺发现了一个好东东!";
            } else {
                wxMediaMessage.description = this.shareTitle;
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction id is the word "text" followed by the current milliseconds.
            req.transaction = new StringBuilder(String.valueOf("text")).append(System.currentTimeMillis()).toString();
            req.message = wxMediaMessage;
            // Scene 1 posts to the friends timeline instead of a chat
            if (id == R.id.weixin_friend_iv) {
                req.scene = 1;
            }
            this.wxApi.sendReq(req);
        } else {
            Toast.makeText(this.context, "抱歉，您未安装微信客户端！", Toast.LENGTH_SHORT).show();
        }
    }

    public final void show(View parent) {
        // 80 is Gravity.BOTTOM; focus and outside-touch are set after showing, so update() applies
        // them.
        this.popupWindow.showAtLocation(parent, 80, 0, 0);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.update();
    }

    public final void setDismissCallback(ShareDismissCallback callback) {
        this.dismissCallback = callback;
    }

    @Override
    public final void onClick(View view) {
        // Cancel only dismisses; the three share icons go through shareTo, which dismisses after
        // sending.
        switch (view.getId()) {
            case R.id.cancel_share:
                this.popupWindow.dismiss();
                return;
            case R.id.weixin_friend_iv:
                shareTo(view.getId());
                return;
            case R.id.sina_iv:
                shareTo(view.getId());
                return;
            case R.id.weixin_iv:
                shareTo(view.getId());
                return;
            default:
                return;
        }
    }

    @Override
    public final void onDismiss() {
        // setDismissCallback must have been called first, because the callback is invoked
        // unconditionally.
        this.dismissCallback.onDismissed();
    }
}
