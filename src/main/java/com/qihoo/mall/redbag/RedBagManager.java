/*
 * Drives the red-bag coupon flow on one Activity. requestReward asks the server whether a bag is
 * available and keeps the reply in bagInfo. Depending on its arguments, it then claims at once or
 * opens the claim dialog. A claim is sent with bagInfo's token, and its reply goes through
 * ReceiveCallback. That callback fills ticket and opens the success, already-claimed or failure
 * dialog. A logged-out user who taps claim is sent to login, and onLoginResult resumes the flow
 * afterwards. From the success dialog the user can share to WeChat or Weibo. Most buttons send a
 * tracking event through reportEvent. The claim and failure dialogs call the listener without a
 * null check, so setListener must be called before those dialogs can be closed.
 */
package com.qihoo.mall.redbag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.MyDiscountTicketActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SingleWebViewActivity;
import com.qihoo.mall.api.CanShowCpRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.SignedCpRequest;
import com.qihoo.mall.api.TrackingRequest;
import com.qihoo.mall.model.CouponBatchResponse;
import com.qihoo.mall.model.DiscountResponse;
import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.util.AppUtils;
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

public final class RedBagManager {
    /**
     * Used as the context for every request, dialog, toast and resource lookup, and as the host
     * for started activities.
     */
    private Activity activity;
    /**
     * Replaced by each successful requestReward reply. The claim dialog reads its minusAmount,
     * claims send its token, and its picUrl is passed to the listener.
     */
    private DiscountResponse bagInfo; //发送红包信息
    /**
     * Package-private so ReceiveCallback can store the claim reply here before it calls
     * showReceiveSuccess, which reads it.
     */
    CouponBatchResponse ticket; //请求领取到的优惠券

    /**
     * Recreated on every showShareDialog call; the share buttons' click handlers read whichever
     * instance is current.
     */
    private IWXAPI weixinApi;

    private IWeiboShareAPI weiboApi;

    private RedBagListener listener;

    /**
     * onReceived is always followed by onFinished. Both fire when the claim dialog is closed or
     * cancelled, and when either button of the failure dialog is tapped.
     */
    public interface RedBagListener {
        void onReceived(String pictureUrl); //传入红包图片地址
        void onFinished();
    }

    public RedBagManager(Activity activity) {
        this.activity = activity;
    }

    public void setListener(RedBagListener listener) {
        this.listener = listener;
    }

    /**
     * 登陆界面回调
     */
    public void onLoginResult(int requestCode, int resultCode){
        // Only request code 100 is handled, and any other code is ignored. A result of 99
        // re-queries and claims straight away, with the already-claimed dialog enabled. A result
        // of 0 reopens the claim dialog, and any other result reopens it with a toast.
        switch (requestCode) {
            case 100:
                switch (resultCode){
                    case 0:
                        showReceiveDialog();
                        break;
                    case 99:
                        requestReward(true, true);
                        break;
                    default:
                        showReceiveDialog();
                        Toast.makeText(activity, "登录失败，请重试", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * 请求红包状态，按结果领取或显示对话框
     */
    public void requestReward(final boolean receive,final boolean showReceived) {
        // receive chooses between claiming at once and showing the claim dialog when errno is 0.
        // showReceived decides whether errno 13 opens the already-claimed dialog. A failed
        // request, a null reply or any other errno ends with no UI at all.
        CanShowCpRequest task;
        task = new CanShowCpRequest(activity);
        task.setListener(new HttpRequestTask.ResultListener() {
            @Override
            public void onResult(HttpRequestTask request, Object result) {
                if (request.resultCode != 0) {
                    return;
                }
                if (result == null) {
                    return;
                }
                // Stored before the switch so that dialogs opened later, and the claim request
                // below, see this reply.
                bagInfo = (DiscountResponse) result;
                switch (bagInfo.errno) {
                    case 0: {
                        String s  = "显示领取对话框: full:" + bagInfo.fullAmount + " minus:" + bagInfo.minusAmount + " pic:" + bagInfo.picUrl;
                        if (receive) {//直接领取
                            SignedCpRequest task = new SignedCpRequest(activity, bagInfo != null ? bagInfo.token : "");
                            // A new ReceiveCallback is created per claim; it writes ticket on this
                            // manager and picks the result dialog.
                            task.setListener(new ReceiveCallback(RedBagManager.this));
                            task.execute();
                        } else {
                            showReceiveDialog();
                        }

                        break;
                    }
                    case 13://已经领过此红包
                        if (showReceived) {//显示已经领过的对话框
                            showAlreadyReceived(bagInfo.errmsg);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        task.execute();
    }

    /**
     * 领取红包对话框
     */
    @SuppressLint("NewApi")
    public void showReceiveDialog() {
        // show() is called before setContentView because AlertDialog installs its own layout when
        // first shown, which would otherwise replace the custom one. Touches outside the dialog do
        // not close it.
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.red_bag_dialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // A cancel, such as the back key, notifies the listener the same way as the close button
        // but sends no tracking event.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onReceived(bagInfo.picUrl);
                listener.onFinished();
            }
        });
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.red_bag_receive);

        TextView miusTv = (TextView) dialogWindow.findViewById(R.id.txt_minus);
        // Falls back to "0" only when no availability reply has been stored yet.
        miusTv.setText(bagInfo != null ? bagInfo.minusAmount + "" : "0");

        dialogWindow.findViewById(R.id.red_bag_close_tv).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReceived(bagInfo.picUrl);
                listener.onFinished();
                dialog.dismiss();
                reportEvent("index_lingqu_close", "index");
            }
        });

        //领取
        dialogWindow.findViewById(R.id.red_bag_want_receive_tv).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                // The dialog is dismissed in both branches. A logged-out user is sent to login
                // instead of claiming, and onLoginResult decides afterwards whether to reopen the
                // dialog or claim.
                if (!LoginSession.isLoggedIn(activity)) {//未登录，先登录
                    LoginSession.startLogin(activity);
                    reportEvent("index_lingqu_lingqu", "login");
                } else {//领取
                    // Same claim path as requestReward with receive set to true, with the result
                    // routed through ReceiveCallback.
                    SignedCpRequest task = new SignedCpRequest(activity, bagInfo != null ? bagInfo.token : "");
                    task.setListener(new ReceiveCallback(RedBagManager.this));
                    task.execute();

                    reportEvent("index_lingqu_lingqu", "index");
                }
            }
        });

        //规则
        dialogWindow.findViewById(R.id.red_bag_rules_tv).setOnClickListener(new RuleClickListener("index_lingqu_guize", "guize"));
    }

    /**
     * 已经领取
     */
    @SuppressLint("NewApi")
    public void showAlreadyReceived(String message) {
        // Shows the given message in the shared status layout. Unlike the failure dialog, neither
        // button here calls the listener, so the host is not told the flow finished.
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.red_bag_dialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.red_bag_already_receive);

        TextView receiveDesTv = (TextView) dialogWindow.findViewById(R.id.receive_state_des_tv);
        receiveDesTv.setText(message);

        dialogWindow.findViewById(R.id.red_bag_close_tv).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                reportEvent("index_lingguo_close", "index");
            }
        });

        dialogWindow.findViewById(R.id.red_bag_already_known_tv).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                reportEvent("index_lingguo_know", "index");
            }
        });

        dialogWindow.findViewById(R.id.red_bag_rules_tv).setOnClickListener(new RuleClickListener("index_lingguo_guize", "guize"));
    }

    /**
     * 领取失败
     */
    @SuppressLint("NewApi")
    public void showLoseDialog(String message) {
        // Reuses the already-claimed layout. Here, though, both the close and the acknowledge
        // buttons report picUrl and onFinished to the listener before dismissing, and they use
        // their own event keys.
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.red_bag_dialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.red_bag_already_receive);
        TextView receiveDesTv = (TextView) dialogWindow.findViewById(R.id.receive_state_des_tv);
        receiveDesTv.setText(message);

        dialogWindow.findViewById(R.id.red_bag_close_tv).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Reads bagInfo.picUrl, so it expects requestReward to have stored a reply before
                // any claim.
                listener.onReceived(bagInfo.picUrl);
                listener.onFinished();
                dialog.dismiss();
                reportEvent("index_lose_close", "index");
            }
        });

        dialogWindow.findViewById(R.id.red_bag_already_known_tv).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                listener.onReceived(bagInfo.picUrl);
                listener.onFinished();
                dialog.dismiss();
                reportEvent("index_lose_know", "index");
            }
        });

        dialogWindow.findViewById(R.id.red_bag_rules_tv).setOnClickListener(new RuleClickListener("index_lose_guize", "guize"));
    }

    /**
     * 领取成功
     */
    @SuppressLint("NewApi")
    public void showReceiveSuccess() {
        // Opened by ReceiveCallback after errno 0, by which point ticket holds the claim reply.
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.red_bag_dialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.red_bag_receive_success);
        TextView minusView = (TextView) dialogWindow.findViewById(R.id.txt_minus);
        TextView timeView = (TextView) dialogWindow.findViewById(R.id.txt_use_time);
        // When ticket is null, the layout's own texts remain in place.
        if (ticket != null) {
            minusView.setText(ticket.minusRule + "");
            // Both times are scaled by 1000 before formatting. The L suffix keeps the product in
            // long arithmetic, so 1500000000 becomes 1500000000000 rather than wrapping as an int
            // product would.
            timeView.setText("使用时间："+ AppUtils.formatDate(ticket.startTime *1000L) + "-" + AppUtils.formatDate(ticket.endTime*1000L));
        }

        dialogWindow.findViewById(R.id.red_bag_close_tv).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                reportEvent("index_success_close", "index");
            }
        });

        dialogWindow.findViewById(R.id.red_bag_watch_ticket_tv).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The dialog stays open behind the coupon list, so the user can return to it.
                MyDiscountTicketActivity.start(activity);
                reportEvent("index_success_youhui", "mycoupon");
            }
        });

        dialogWindow.findViewById(R.id.red_bag_share_tv).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The share dialog opens on top, and this dialog is not dismissed.
                showShareDialog();
                reportEvent("index_success_fenxiang", "share");
            }
        });

        dialogWindow.findViewById(R.id.red_bag_rules_tv).setOnClickListener(new RuleClickListener("index_success_guize", "guize"));
    }

    @SuppressLint("NewApi")
    public void showShareDialog() {
        // Both API handles are rebuilt each time the dialog opens and overwrite the fields the
        // click handlers read.
        weiboApi = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY");
        weixinApi = WXAPIFactory.createWXAPI(activity, "YOUR_WEIXIN_APP_ID",true);

        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.red_bag_dialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.red_bag_share_dialog);

        dialogWindow.findViewById(R.id.red_bag_close_tv).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });

        dialogWindow.findViewById(R.id.weixin_iv).setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The app registration happens on each tap, just before sending. The transaction
                // id is made unique per send with the current time, and the thumbnail is the
                // drawable encoded as PNG bytes.
                if(AppUtils.isWeixinInstalled(activity)) {
                    weixinApi.registerApp("YOUR_WEIXIN_APP_ID");
                    WXWebpageObject webpageObj = new WXWebpageObject();
                    webpageObj.webpageUrl = "http://shop.example/xia/";
                    WXMediaMessage msg = new WXMediaMessage(webpageObj);
                    msg.title = "屌炸啦！示例商城送现金券啦！";
                    msg.description = "首次登录示例商城安卓端送5元现金券";
                    Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.red_bag_weixin_share);
                    msg.thumbData = toPngBytes(bmp);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = "webpage" + System.currentTimeMillis();
                    req.message = msg;
                    // The scene stays at the request's default unless the tapped view is the
                    // timeline icon.
                    if(v.getId() == R.id.weixin_friend_iv) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    }
                    weixinApi.sendReq(req);
                }else{
                    Toast.makeText(activity, "抱歉，您未安装微信客户端！", Toast.LENGTH_SHORT).show();
                }

                // The event is reported whether or not WeChat is installed.
                reportEvent("index_fenxiang_haoyou", "weixin");
            }
        });

        // Builds the same message as the handler above. Since v is this view here, the scene is
        // set to the timeline.
        dialogWindow.findViewById(R.id.weixin_friend_iv).setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(AppUtils.isWeixinInstalled(activity)) {
                    weixinApi.registerApp("YOUR_WEIXIN_APP_ID");
                    WXWebpageObject webpageObj = new WXWebpageObject();
                    webpageObj.webpageUrl = "http://shop.example/xia/";
                    WXMediaMessage msg = new WXMediaMessage(webpageObj);
                    msg.title = "屌炸啦！示例商城送现金券啦！";
                    msg.description = "首次登录示例商城安卓端送5元现金券";
                    Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.red_bag_weixin_share);
                    msg.thumbData = toPngBytes(bmp);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = "webpage" + System.currentTimeMillis();
                    req.message = msg;
                    if(v.getId() == R.id.weixin_friend_iv) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    }
                    weixinApi.sendReq(req);
                }else{
                    Toast.makeText(activity, "抱歉，您未安装微信客户端！", Toast.LENGTH_SHORT).show();
                }

                reportEvent("index_fenxiang_pengyou", "weixin");
            }
        });

        dialogWindow.findViewById(R.id.sina_iv).setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The app is registered before the support check, on every tap.
                weiboApi.registerApp();

                if(weiboApi.isWeiboAppSupportAPI()) {
                    // Clients reporting API level 10351 or higher get one multi-message carrying
                    // text, image and webpage objects. Older clients get the single-object request
                    // form.
                    if(weiboApi.getWeiboAppSupportAPI() >= 10351) {
                        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

                        weiboMessage.textObject = buildTextObject();
                        weiboMessage.imageObject = buildImageObject();
                        weiboMessage.mediaObject = buildWebpageObject();

                        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                        request.transaction = String.valueOf(System.currentTimeMillis());
                        request.multiMessage = weiboMessage;

                        weiboApi.sendRequest(activity, request);
                    } else {
                        WeiboMessage weiboMessage = new WeiboMessage();
                        weiboMessage.mediaObject = buildTextObject();
                        weiboMessage.mediaObject = buildImageObject();
                        weiboMessage.mediaObject = buildWebpageObject();

                        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                        request.transaction = String.valueOf(System.currentTimeMillis());
                        request.message = weiboMessage;
                        weiboApi.sendRequest(activity, request);
                    }
                } else {
                    Toast.makeText(activity, "微博客户端不支持分享或微博客户端未安装或微博客户端是非官方版本", Toast.LENGTH_SHORT).show();
                }

                // Reported even when the Weibo client is missing or unsupported.
                reportEvent("index_fenxiang_sina", "sina");
            }
        });
    }

    /**
     * Static because it needs no activity resources, unlike the two builders below.
     */
    private static TextObject buildTextObject() {
        TextObject textObject = new TextObject();
        textObject.text = "屌炸啦！#示例商城#送现金券啦！首次登录安卓端即送5元现金券，快来啊！";
        return textObject;
    }

    private ImageObject buildImageObject() {
        ImageObject imageObject = new ImageObject();
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.red_bag_sina_share);
        imageObject.setImageObject(bitmap);

        return imageObject;
    }

    /**
     * identify gets a fresh GUID on each call, so every share carries a new id. The thumbnail uses
     * the same drawable as buildImageObject.
     */
    private WebpageObject buildWebpageObject() {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = "我的分享";
        mediaObject.description = "示例商场有很多好的商品";

        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.red_bag_sina_share);
        mediaObject.setThumbImage(bitmap);
        mediaObject.actionUrl = "http://shop.example/xia/zai";
        mediaObject.defaultText = "示例商场有很多好的商品";

        return mediaObject;
    }

    /**
     * Recycles the bitmap it is given, so callers must not use that bitmap afterwards. PNG is
     * lossless, so the quality argument of 100 has no effect. Closing a ByteArrayOutputStream does
     * nothing, so the result is already complete before the close call.
     */
    private static byte[] toPngBytes(Bitmap bmp){
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        bmp.recycle();

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Every event is sent with "index" as its third argument. No listener is set on the request,
     * so any reply is ignored.
     */
    public void reportEvent(String statKey, String page) {
        new TrackingRequest(activity, statKey, "index", page).execute();
    }

    /**
     * An inner class, not a static one, because it opens the rules page on the manager's activity
     * and reports through reportEvent. An empty statKey opens the page without sending an event.
     */
    private final class RuleClickListener implements View.OnClickListener {

        private String statKey;
        private String page;

        public RuleClickListener(String statKey, String page) {
            this.statKey = statKey;
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            SingleWebViewActivity.start(activity, "http://shop.example/activity/kuafurule");
            if (!TextUtils.isEmpty(statKey))
                reportEvent(statKey, page);
        }

    }

}
