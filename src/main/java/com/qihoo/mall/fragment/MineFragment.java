/*
 * Builds the account tab: onCreateView inflates the layout, attaches one shared ClickListener to
 * every tappable row, and shows either the profile or the login prompt through refreshUserInfo,
 * which runs again whenever LoginSession reports a change. onResume fetches pending-order counts
 * with OrderNumRequest and shows a badge only for counts that are non-empty and not "0". Changing
 * the avatar is a chain of activity results: a dialog starts the camera (1000) or the gallery
 * (1001), either result goes to cropImage (1002), and the cropped bitmap is saved and uploaded
 * with HeadShotUploader. The fragment registers with LoginSession and EventBus in onCreateView and
 * unregisters from both in onDestroyView, so those calls must stay paired.
 */
package com.qihoo.mall.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qihoo.mall.FeedbackActivity;
import com.qihoo.mall.MyAddressListActivity;
import com.qihoo.mall.MyAppointmentActivity;
import com.qihoo.mall.MyDiscountTicketActivity;
import com.qihoo.mall.MyOrderActivity;
import com.qihoo.mall.MyReturnListActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SettingActivity;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.OrderNumRequest;
import com.qihoo.mall.helper.CacheDirs;
import com.qihoo.mall.holder.FlagHolder;
import com.qihoo.mall.model.OrderCount;
import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.update.UpdateEvent;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.util.ImageFileUtil;
import com.qihoo.mall.view.CommonDialog;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.core.login.listener.ErrorCallback;
import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.login.HeadShotUploader;
import com.mitenia.chat.ChatManager;
import com.mitenia.activity.ChatActivity;

import de.greenrobot.event.EventBus;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Calendar;

/**
 * Implements LoginSession.SessionListener so the session can push login and logout changes; it is
 * registered only between onCreateView and onDestroyView, the same span in which the views touched
 * by refreshUserInfo exist.
 */
public class MineFragment extends Fragment implements LoginSession.SessionListener {

    private ImageView settingImage;

    private RelativeLayout profileLayout;
    private RelativeLayout notLoginLayout;
    private ImageView avatarImage;
    private TextView usernameText;
    private Button loginButton;

    private RelativeLayout toPayLayout;
    private RelativeLayout toSendLayout;
    private RelativeLayout toReceiveLayout;
    /**
     * These three badges are hidden by refreshUserInfo when logged out, and are shown again only
     * when a later count request in onResume succeeds with a non-zero value.
     */
    TextView payCountText;//代付款计数
    TextView sendCountText;//代发货计数
    TextView receiveCountText;//代收货计数
    private RelativeLayout orderLayout;
    private RelativeLayout discountTicketLayout;
    private RelativeLayout appointmentLayout;
    private RelativeLayout addressLayout;
    private RelativeLayout returnLayout;
    private RelativeLayout serviceLayout;
    private RelativeLayout feedbackLayout;

    private RelativeLayout updateLayout;//版本更新
    private TextView versionText;//版本号
    private LinearLayout updateTipLayout;//版本更新提示
    private RelativeLayout hotlineLayout;//联系客服
    /**
     * A single instance serves every clickable view, and its onClick chooses the action by view
     * id.
     */
    private ClickListener clickListener = new ClickListener();

    /**
     * Set by refreshUserInfo. The upload success callback edits and saves this same object, so it
     * must be loaded before an avatar upload finishes.
     */
    QihooAccount account;
    //设头像的拍照或选择图片的intent，回调，图片等信息相关的变量
    File captureFile;
    /**
     * Assigned only in the 1002 result branch. Each successful crop creates a new file, because
     * the name is the current time in milliseconds.
     */
    private File cropFile;

    //裁剪图片
    private void cropImage(Uri uri) {

        // Asks a crop activity for a square 1:1 crop scaled to 160x160 pixels, returned inline as
        // a bitmap because return-data is set. The result comes back to onActivityResult with
        // request code 1002.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 160);
        intent.putExtra("outputY", 160);
        intent.putExtra("return-data", true);

        startActivityForResult(intent, 1002);
    }

    final void showAvatar(String type,String url){
        // Flag "1" selects the bundled default drawable. Any other flag loads the url with a
        // rounded displayer whose 68dp radius is converted to pixels, and shows the default while
        // loading. type must be non-null because equals is called on it.
        if(type.equals("1")){
            avatarImage.setImageResource(R.drawable.default_mine_avatar);
        }else{
            DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(AppUtils.dip2px(getActivity(), 68.0F))).showImageOnLoading(R.drawable.default_mine_avatar).build();
            ImageLoader.getInstance().displayImage(url, avatarImage, options);//加载图片
        }

    }

    /**
     * No argument bundle is set, so the fragment carries no state of its own at creation.
     */
    public static MineFragment newInstance() {
        MineFragment mineFragment = new MineFragment();
        return mineFragment;
    }

    private void refreshUserInfo() {
        // When logged in but loadAccount returns null, the profile layout is shown but the avatar
        // and name keep whatever they held before.
        if (LoginSession.isLoggedIn(getActivity())) {
            profileLayout.setVisibility(View.VISIBLE);
            notLoginLayout.setVisibility(View.GONE);
            //显示头像，从第三方登录拿到头像地址后
            account = LoginSession.loadAccount(getActivity());
            if (account != null) {
                showAvatar(account.getAvatarFlag(), account.getAvatarUrl());
                usernameText.setText(account.getUserName());
            }

        } else {
            profileLayout.setVisibility(View.GONE);
            notLoginLayout.setVisibility(View.VISIBLE);
            payCountText.setVisibility(View.GONE);
            sendCountText.setVisibility(View.GONE);
            receiveCountText.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onSessionChanged() {
        // Called by LoginSession after a login or logout, so the header switches without waiting
        // for onResume.
        refreshUserInfo();
    }

    //获取头像的回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. A cancelled camera, gallery or crop step ends the chain, and
        // the avatar stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                //拍照设置头像
                case 1000:
                    // The camera was told to write to captureFile through EXTRA_OUTPUT, so the Uri
                    // is built from that field rather than read from the result intent.
                    cropImage(Uri.fromFile(captureFile));
                    break;
                //选择图片设置头像
                case 1001:
                    // A gallery pick returns the chosen image's Uri as the intent data, and that
                    // Uri is passed straight to the crop step.
                    cropImage(data.getData());
                    break;
                //剪切图片返回
                case 1002:

                    // With return-data set, the cropped bitmap arrives in the "data" extra rather
                    // than as a file. When extras are missing, cropFile keeps whatever it held
                    // before and that is what gets uploaded, or nothing if it was never set.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        //压缩图片，并保存到文件
                        Bitmap bitmap = extras.getParcelable("data");
                        // The bitmap is written to the compressed-image directory under a
                        // millisecond-time name, so repeated crops do not overwrite each other.
                        String filePath = CacheDirs.getInstance().getCompressImageDir();
                        String fileName = System.currentTimeMillis() + "";
                        String message = "compress, filePath:" + filePath + ", fileName:" + fileName;

                        cropFile = new File(filePath, fileName);
                        ImageFileUtil.saveBitmap(bitmap, cropFile);

                    }
                    if (cropFile == null) {
                        break;
                    }

                    //上传图片
                    AccountApi accountApi = new AccountApi("YOUR_APP_FROM", "YOUR_APP_SIGN_KEY");

                    // Callbacks are delivered on the main looper, so the toasts and showAvatar can
                    // touch views directly. onFailure formats its three values into the failure
                    // string. onNotify treats its first argument as the new avatar url, stores it
                    // under "key_avatorurl" in the account's user data, saves the account so a
                    // later loadAccount sees it, and then redraws from the account.
                    HeadShotUploader headShotUploader = new HeadShotUploader(getActivity(), accountApi, getActivity().getMainLooper(), new ErrorCallback() {
                        @Override
                        public void onFailure(int arg0, int arg1, String arg2) {
                            String message = "onRpcError, arg0:" + arg0 + ", arg1:" + arg1 + ", arg2:" + arg2;


                            Toast.makeText(getActivity(), String.format(getString(R.string.mine_user_avatar_toast_modify_fail), arg0 + "", arg1 + "", arg2), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onNotify(String arg0, String arg1, String arg2) {

                            String message = "onRpcSuccess, arg0:" + arg0 + ", arg1:" + arg1 + ", arg2:" + arg2;
                            if (account != null && account.getUserData() != null) {
                                account.getUserData().putString("key_avatorurl", arg0);
                                LoginSession.saveAccount(getActivity(), account);
                            }
                            showAvatar(account.getAvatarFlag(), account.getAvatarUrl());
                            Toast.makeText(getActivity(), R.string.mine_user_avatar_toast_modify_success, Toast.LENGTH_SHORT).show();
                        }
                    });

                    // qid is filled from authToken and accessToken from authSecret of a freshly
                    // loaded account; both stay null when logged out.
                    String qid = null;
                    String accessToken = null;
                    if (LoginSession.isLoggedIn(getActivity())) {
                        qid =LoginSession.loadAccount(getActivity()).authToken;
                        accessToken =LoginSession.loadAccount(getActivity()).authSecret;
                    }
                    DataInputStream dataInputStream = null;
                    try {
                        // Opens the saved crop file as the stream handed to uploadHeadShot below.
                        dataInputStream = new DataInputStream(new FileInputStream(cropFile));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    headShotUploader.uploadHeadShot(qid, accessToken, "q", dataInputStream, "jpeg");
                    break;
            }
            // Passes the result code and intent on to the host activity. This happens for every
            // request code that returns RESULT_OK, not just the three handled above.
            getActivity().setResult(resultCode, data);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registered before refreshUserInfo, so any session change after the first draw also
        // reaches this fragment.
        LoginSession.addListener(this);
        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        profileLayout = (RelativeLayout) view.findViewById(R.id.rlt_profile);
        notLoginLayout = (RelativeLayout) view.findViewById(R.id.rlt_not_login);
        avatarImage = (ImageView) view.findViewById(R.id.img_avatar);
        usernameText = (TextView) view.findViewById(R.id.txt_username);
        loginButton = (Button) view.findViewById(R.id.btn_login);

        toPayLayout = (RelativeLayout) view.findViewById(R.id.rlt_to_pay);
        toSendLayout = (RelativeLayout) view.findViewById(R.id.rlt_to_send);
        toReceiveLayout = (RelativeLayout) view.findViewById(R.id.rlt_to_receive);
        payCountText = (TextView) view.findViewById(R.id.txt_to_pay_count);
        sendCountText = (TextView) view.findViewById(R.id.txt_to_send_count);
        receiveCountText = (TextView) view.findViewById(R.id.txt_to_receive_count);
        orderLayout = (RelativeLayout) view.findViewById(R.id.rlt_order);
        discountTicketLayout = (RelativeLayout) view.findViewById(R.id.rlt_my_discount_ticket);
        appointmentLayout = (RelativeLayout) view.findViewById(R.id.rlt_my_appointment);
        addressLayout = (RelativeLayout) view.findViewById(R.id.rlt_address);
        returnLayout = (RelativeLayout) view.findViewById(R.id.rlt_return);
        serviceLayout = (RelativeLayout) view.findViewById(R.id.rlt_contact_customer_service);
        feedbackLayout = (RelativeLayout) view.findViewById(R.id.rlt_feedback);
        updateLayout = (RelativeLayout) view.findViewById(R.id.rlt_update);
        versionText = (TextView) view.findViewById(R.id.txt_version);
        hotlineLayout = (RelativeLayout) view.findViewById(R.id.rlt_hotline);

        settingImage = (ImageView) view.findViewById(R.id.img_setting);
        updateTipLayout = (LinearLayout) view.findViewById(R.id.updateVersionTip);

        // Every view wired here must have a matching case in ClickListener.onClick; otherwise a
        // tap does nothing.
        settingImage.setOnClickListener(clickListener);
        avatarImage.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);

        toPayLayout.setOnClickListener(clickListener);
        toSendLayout.setOnClickListener(clickListener);
        toReceiveLayout.setOnClickListener(clickListener);
        orderLayout.setOnClickListener(clickListener);
        discountTicketLayout.setOnClickListener(clickListener);
        appointmentLayout.setOnClickListener(clickListener);
        addressLayout.setOnClickListener(clickListener);
        returnLayout.setOnClickListener(clickListener);
        serviceLayout.setOnClickListener(clickListener);
        feedbackLayout.setOnClickListener(clickListener);
        updateLayout.setOnClickListener(clickListener);
        hotlineLayout.setOnClickListener(clickListener);

        // Shows the version name with a "V" prefix; for example, a version name of 2.1 displays as
        // "V2.1".
        versionText.setText("V" + AppUtils.getVersionName(getActivity()));

        // Sets the header and badges to match the current session before the view is returned.
        refreshUserInfo();

        // Registered only after updateTipLayout is assigned, because onEventMainThread writes to
        // it.
        EventBus.getDefault().register(this);//注册订阅者
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both unregister calls are needed. Otherwise session changes and update events would keep
        // reaching views from a destroyed layout.
        LoginSession.removeListener(this);

        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread because of the method name. Type 0 hides the
     * update tip, and any other value shows it.
     */
    public void onEventMainThread(UpdateEvent event) {
        if (event.getType() == 0) {
            //版本是最新版
            updateTipLayout.setVisibility(View.GONE);
        } else {
            updateTipLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These values are passed in order to ChatManager.startChat. serviceUserId and visitorName are
     * reassigned on every tap of the customer-service row before the call.
     */
    String serviceUserId;//用户id
    String chatAccountId = "YOUR_CHAT_SITE_ID";
    String visitorName = "游客";//用户名
    String chatGroupId = "";
    String chatSettingId = "YOUR_CHAT_SETTING_ID";
    String serviceTitle = "示例商城在线客服";
    String goodsInfo = "{\"appgoodsinfo_type\":\"0\",\"clientgoodsinfo_type\":\"2\",\"goods_id\":\"2020831\",\"goods_name\":\"2015年最新潮流时尚T恤偶像同款一二线城市包邮 速度抢购有超级大礼包等你来拿\",\"goods_price\":\"￥：188\",\"goods_image\":\"http://img.shop.example/p/51/050010/h-050010-1.jpg\",\"goods_url\":\"http://goods.example/goods?id=1\",\"goods_showurl\":null}";
    String erpNote = "我是erp";
    String chatRemark = "";
    String pageName = "SingleWebViewActivity";
    String pageTitle = "女装/女士精品 - 服饰 - 搜索店铺 - ECMall演示站";
    String chatStatus = "0";
    String chatExtraOne = "";
    String chatExtraTwo = "";
    String chatExtraThree = "";
    String chatExtraFour = "";

    @Override
    public void onHiddenChanged(boolean hidden) {
        String message = "onHiddenChanged " + hidden;

        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        // Counts are fetched again on every resume while logged in. When logged out, no request is
        // made and the badges stay as refreshUserInfo left them.
        super.onResume();

        if (LoginSession.isLoggedIn(getActivity())) {
            OrderNumRequest request = new OrderNumRequest(getActivity());
            request.setListener(new HttpRequestTask.ResultListener() {

                @Override
                public void onResult(HttpRequestTask httpRequestTask, Object result) {
                    // Only a result code of 0 with a non-null result updates the badges; any other
                    // outcome leaves them unchanged. The result is cast to OrderCount.
                    if (httpRequestTask.resultCode == 0 && result != null) {
                        OrderCount orderCount = (OrderCount) result;
                        String toPayCountString = orderCount.countToPay;
                        String toSendCountString = orderCount.countToSend;
                        String toReceiveCountString = orderCount.countToReceive;
                        // For example, a count of "3" shows a badge reading 3. A null, empty or
                        // "0" count hides the badge and resets its text to "0". The check is a
                        // string comparison, so "00" would still show.
                        if (!TextUtils.isEmpty(toPayCountString) && !toPayCountString.equals("0")) {
                            payCountText.setVisibility(View.VISIBLE);
                            payCountText.setText(toPayCountString);
                        } else {
                            payCountText.setVisibility(View.GONE);
                            payCountText.setText("0");
                        }
                        if (!TextUtils.isEmpty(toSendCountString) && !toSendCountString.equals("0")) {
                            sendCountText.setVisibility(View.VISIBLE);
                            sendCountText.setText(toSendCountString);
                        } else {
                            sendCountText.setVisibility(View.GONE);
                            sendCountText.setText("0");
                        }
                        if (!TextUtils.isEmpty(toReceiveCountString) && !toReceiveCountString.equals("0")) {
                            receiveCountText.setVisibility(View.VISIBLE);
                            receiveCountText.setText(toReceiveCountString);
                        } else {
                            receiveCountText.setVisibility(View.GONE);
                            receiveCountText.setText("0");
                        }
                    }
                }
            });

            request.execute();

        }
    }

    private final class ClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            // The four order rows open MyOrderActivity with an index: 0 for the order row, 1 for
            // to-pay, 2 for to-send and 3 for to-receive.
            switch (v.getId()) {
                case R.id.img_setting:
                    SettingActivity.start(getActivity());
                    break;
                case R.id.btn_login:
                    LoginSession.startUserCenter(getActivity());
                    break;
                case R.id.rlt_to_pay:
                    // A logged-out tap on a members-only row opens the user center instead of the
                    // target screen. Settings, feedback, update, hotline and customer service skip
                    // this check.
                    if (!LoginSession.isLoggedIn(getActivity())) {
                        LoginSession.startUserCenter(getActivity());
                    } else {
                        MyOrderActivity.start(getActivity(), 1);
                    }
                    break;
                case R.id.rlt_to_send:
                    if (!LoginSession.isLoggedIn(getActivity())) {
                        LoginSession.startUserCenter(getActivity());
                    } else {
                        MyOrderActivity.start(getActivity(), 2);
                    }
                    break;
                case R.id.rlt_to_receive:
                    if (!LoginSession.isLoggedIn(getActivity())) {
                        LoginSession.startUserCenter(getActivity());
                    } else {
                        MyOrderActivity.start(getActivity(), 3);
                    }
                    break;
                case R.id.rlt_order:
                    if (!LoginSession.isLoggedIn(getActivity())) {
                        LoginSession.startUserCenter(getActivity());
                    } else {
                        MyOrderActivity.start(getActivity(), 0);
                    }
                    break;
                case R.id.rlt_my_discount_ticket:
                    if (!LoginSession.isLoggedIn(getActivity())) {
                        LoginSession.startUserCenter(getActivity());
                    } else {
                        MyDiscountTicketActivity.start(getActivity());
                    }
                    break;
                case R.id.rlt_my_appointment:
                    if (!LoginSession.isLoggedIn(getActivity())) {
                        LoginSession.startUserCenter(getActivity());
                    } else {
                        MyAppointmentActivity.start(getActivity());
                    }
                    break;
                case R.id.rlt_address:
                    if (!LoginSession.isLoggedIn(getActivity())) {
                        LoginSession.startUserCenter(getActivity());
                    } else {
                        MyAddressListActivity.start(getActivity());
                    }
                    break;
                case R.id.rlt_return:
                    if (!LoginSession.isLoggedIn(getActivity())) {
                        LoginSession.startUserCenter(getActivity());
                    } else {
                        MyReturnListActivity.start(getActivity());
                    }
                    break;
                case R.id.rlt_feedback:
                    FeedbackActivity.start(getActivity());
                    break;
                case R.id.rlt_update:
                    // Posts a FlagHolder on the default EventBus and does nothing else here.
                    EventBus.getDefault().post(new FlagHolder());
                    break;
                case R.id.rlt_hotline:
                    //拨打客服热线
                    Context context = getActivity();
                    // ACTION_DIAL only opens the dialer with the number filled in. If no activity
                    // can handle it, the exception is caught and a failure toast is shown.
                    if (!TextUtils.isEmpty("4001234567")) {
                        Intent dialIntent = new Intent();
                        dialIntent.setAction(Intent.ACTION_DIAL);
                        dialIntent.setData(Uri.parse("tel:" + "4001234567"));
                        try {
                            context.startActivity(dialIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.mine_toast_dial_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.rlt_contact_customer_service:
                    // HOUR_OF_DAY is 0 to 23 in local time, so chat opens for hours 8 through 21.
                    // For example, 21:59 is allowed and 22:00 shows the toast.
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    if (hour >= 8 && hour < 22) {
                        //直接进入聊天
                        serviceUserId = AppUtils.getDeviceId(getActivity());
                        visitorName = "游客";

                        QihooAccount account = LoginSession.loadAccount(getActivity());
                        if (account != null) {
                            visitorName = account.getUserName();
                            serviceUserId = account.qid;
                        }

                        // 在线客服
                        ChatManager.startChat(getActivity(), chatAccountId, serviceUserId, visitorName, chatGroupId,
                                chatSettingId, serviceTitle, goodsInfo, erpNote, chatRemark, pageName);
                        // ChatActivity is started explicitly, after startChat has been given the
                        // chat settings.
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "请您在8:00~22:00咨询在线客服", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.img_avatar:

                    //个人头像设置，选择拍照，或打开相册设置。
                    new CommonDialog.CommonDialogBuilder(getActivity())
                            .setTitle(R.string.mine_user_avatar_dialog_title)
                            .setItems(new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Item 0 starts the camera and item 1 the gallery; any other
                                    // index does nothing.
                                    switch (which) {
                                        case 0://拍照
                                            // External storage must be mounted before the capture
                                            // file is created. If it is not, a toast is shown and
                                            // the camera is not launched.
                                            if ((!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
                                                Toast.makeText(getActivity(), R.string.toast_sdcard_unmounted, Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            String filePath = CacheDirs.getInstance().getOriginalImageDir();
                                            String fileName = System.currentTimeMillis() + "";
                                            String message = "capture, filePath:" + filePath + ", fileName:" + fileName;

                                            // Stored in the field so that the 1000 result can find
                                            // the photo, since the camera returns no data Uri when
                                            // EXTRA_OUTPUT is set.
                                            captureFile = new File(filePath, fileName);
                                            Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
                                            startActivityForResult(captureIntent, 1000);
                                            break;
                                        case 1://选择图片
                                            // Picks an image from the external media store. The
                                            // result arrives under request code 1001, with the
                                            // image Uri as the intent data.
                                            Intent imageIntent = new Intent(Intent.ACTION_PICK, null);
                                            imageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                            startActivityForResult(imageIntent, 1001);
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(R.string.mine_user_avatar_dialog_negative, new DialogInterface.OnClickListener() {//取消

                                // Cancelling starts no activity, so the avatar chain never begins.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    break;
            }
        }
    }

}
