/*
 * Resolves the chat service's server addresses and drives the connection steps that follow.
 * requestServers installs a new static Handler and queues a GET to the config service. On message
 * code 10 the handler cuts each server address out of the XML-like reply and saves it in
 * LocalCache and SessionInfo. It then either shows a failure dialog once or loads the goods panel,
 * sets initialized and may start the heartbeat. Other message codes update ChatActivity tips and
 * lights or move on to status, login and polling. Failures re-run requestServers up to three times
 * per counter.
 */
package com.mitenia.chatnet;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mitenia.activity.ChatActivity;
import com.mitenia.chat.ChatManager;
import com.mitenia.res.R;
import com.mitenia.model.ResultInfo;
import com.mitenia.view.FailDialog;
import com.mitenia.voice.BusyFlag;
import com.mitenia.voice.HeartbeatMonitor;
import com.mitenia.voice.LocalCache;
import com.mitenia.voice.SessionInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取各个server的地址，并处理连接相关的消息
 *
 */
public final class ServerLoader {
    /**
     * Created on the first getInstance call and returned unchanged after that.
     */
    private static ServerLoader instance = null;
    /**
     * Counts retries after message code 20 and after an exception while building the request; both
     * paths share it.
     */
    int retryCount = 0;
    /**
     * Counts retries after an exception while reading the server list under message code 10.
     */
    int serverRetryCount = 0;
    /**
     * Taken from the reply's result text, with 1 used when that text is missing, empty or not a
     * number. 0 and 1 let setup continue, with 0 also adding the trial label; any other value
     * shows the failure dialog.
     */
    public int errorCode = 0;
    /**
     * Set true once the server list is stored and setup continues; set false when either retry
     * counter reaches three.
     */
    public boolean initialized = false;
    public boolean loginReady = false;
    public boolean sessionReady = false;
    public boolean connected = false;
    public boolean paused = false;
    public int requestState = 0;
    /**
     * Replaced by every requestServers call, so only the latest handler stays reachable here.
     */
    public static Handler handler = null;

    FailDialog failDialog = null;
    /**
     * Incremented before the dialog is first shown, which keeps the dialog to one per instance.
     */
    public int failDialogShown = 0;

    public static ServerLoader getInstance() {
        if (instance == null) {
            instance = new ServerLoader();
        }
        return instance;
    }

    /**
     * When the string holds any space, each pass removes every space, not just the edges, until
     * neither end is a space: " a b" becomes "ab", while "a b" is returned as is. s must not be
     * null.
     */
    public static String trimSpaces(final String s) {
        String result;
        if (s.contains(" ")) {
            result = s;
            while (result.startsWith(" ") || result.endsWith(" ")) {
                result = result.replace(" ", "");
            }
        } else {
            result = s;
        }
        return result;
    }

    /**
     * 读取商品信息并显示
     */

    public final void loadGoodsInfo(Context context) {
        // Stays null if reading the setting throws; the JSON parse below then handles it.
        String itemparam = null;
        try {
            itemparam = ChatManager.settings.getStreet();
        } catch (Exception e) {}
        try {
            ChatManager.configJson = new JSONObject(itemparam);
            String goodsLog = "goodsjson：" + ChatManager.configJson.toString();
            BusyFlag.waitWhileBusy();
            // appgoodsinfo_type selects the panel mode: 0 hides it, 1 and 2 show a web page, 3
            // shows native image, name and price. Other values leave the views as they were.
            ChatManager.unreadCount = Integer.parseInt(ChatManager.configJson.getString("appgoodsinfo_type"));
            ChatManager.pageIndex = Integer.parseInt(ChatManager.configJson.getString("clientgoodsinfo_type"));
        } catch (JSONException e) {
            String paramLog = "itemparam：" + itemparam;
            BusyFlag.waitWhileBusy();
            ChatManager.unreadCount = 0;
            ChatManager.pageIndex = 0;
            Toast.makeText(context, R.string.xn_toast_formaterror, Toast.LENGTH_SHORT).show();
        }
        if (ChatManager.unreadCount == 0) {
            ChatActivity.goodsLayout.setVisibility(View.GONE);
        } else if (ChatManager.unreadCount == 1) {
            ChatActivity.goodsLayout.setVisibility(View.VISIBLE);
            ChatActivity.goodsWebView.setVisibility(View.VISIBLE);
            ChatActivity.goodsImageView.setVisibility(View.GONE);
            ChatActivity.goodsNameView.setVisibility(View.GONE);
            ChatActivity.goodsPriceView.setVisibility(View.GONE);
            ChatActivity.goodsWebView.getSettings().setJavaScriptEnabled(true);
            ChatActivity.goodsWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // Links are loaded back into the same web view instead of being handed to another app.
            ChatActivity.goodsWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            String url = null;
            try {
                // Built from the manage server address that requestServers stores in
                // SessionInfo.nickName, so that must run first. A missing goods_id leaves url null
                // and nothing loads.
                url = SessionInfo.nickName + "/goodsinfo/api.php?siteid=" + ChatManager.settings.getMobile() + "&itemid=" + ChatManager.configJson.getString("goods_id") + "&itemparam=null&sellerid=" + ChatManager.settings.getAddress() + "&user_id=" + ChatManager.settings.getDistrict() + "&type=4";
            } catch (JSONException e) {}
            if (url != null) ChatActivity.goodsWebView.loadUrl(url);

        } else if (ChatManager.unreadCount == 2) {
            ChatActivity.goodsLayout.setVisibility(View.VISIBLE);
            ChatActivity.goodsWebView.setVisibility(View.VISIBLE);
            ChatActivity.goodsImageView.setVisibility(View.GONE);
            ChatActivity.goodsNameView.setVisibility(View.GONE);
            ChatActivity.goodsPriceView.setVisibility(View.GONE);
            ChatActivity.goodsWebView.getSettings().setJavaScriptEnabled(true);
            ChatActivity.goodsWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            ChatActivity.goodsWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            String url = null;
            try {
                // Mode 2 loads the page address given directly in the config JSON.
                url = ChatManager.configJson.getString("goods_showurl");
            } catch (JSONException e) {}
            if (url != null) ChatActivity.goodsWebView.loadUrl(url);

        } else if (ChatManager.unreadCount == 3) {

            ChatActivity.goodsLayout.setVisibility(View.VISIBLE);
            ChatActivity.goodsWebView.setVisibility(View.GONE);

            // A missing key blanks the name and price text; an image load already started is not
            // undone.
            try {
                ChatManager.loadImage(context, ChatManager.configJson.getString("goods_image"), ChatActivity.goodsImageView);
                ChatActivity.goodsNameView.setText(ChatManager.configJson.getString("goods_name"));
                ChatActivity.goodsPriceView.setText(ChatManager.configJson.getString("goods_price"));
            } catch (JSONException e) {
                ChatActivity.goodsNameView.setText("");
                ChatActivity.goodsPriceView.setText("");
            }

        }
    }

    /**
     * 根据siteid及appkey得到本次chat的server：
     * immqttserver<br>
     * t2dstatus<br>
     * tchatgourl<br>
     * .<br>
     * .<br>
     * .
     */
    public final void requestServers(final Context context, final String manageserver, final ResultInfo resultInfo) {
        // Cache shared by the address puts below, keyed by tag name.
        final LocalCache localCache = LocalCache.getInstance(context, "XNSP");
        try {

            // siteid prefers the address setting over the mobile one. eid stays null when the id
            // is blank, and string concatenation then writes it into the request as the text null.
            String siteid = (ChatManager.settings.getAddress() != null && !ChatManager.settings.getAddress().trim().isEmpty()) ? ChatManager.settings.getAddress() : ChatManager.settings.getMobile();
            String eid = (ChatManager.settings.getId() != null && !ChatManager.settings.getId().trim().isEmpty()) ? ChatManager.settings.getId() : null;

            // Each call builds a new handler and overwrites the static one, so retries replace the
            // earlier handler.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                    case 10: {
                             // A blank reply is ignored, with no retry and no state change.
                             if (!msg.obj.toString().trim().isEmpty()) {
                                try {
                                    final String res = msg.obj.toString();
                                    // errorCode becomes 1 whenever the text between the result
                                    // tags cannot be found, is empty or does not parse as a
                                    // number.
                                    String resultCode = "<result></result>";
                                    try {
                                        resultCode = resultCode.substring(resultCode.indexOf("<result>"), resultCode.indexOf("</result>"));
                                        resultCode = resultCode.substring("<result>".length());
                                        if (!resultCode.trim().isEmpty()) {
                                            try {
                                                errorCode = Integer.parseInt(resultCode);
                                            } catch (Exception e) {
                                                // result无法解析时默认为1
                                                errorCode = 1;
                                            }
                                        } else {
                                            // result为空时默认为1
                                            errorCode = 1;
                                        }
                                    } catch (Exception e) {
                                        // result丢失时默认为1
                                        errorCode = 1;
                                    }
                                    // history
                                    String input = res.substring(res.indexOf("<history><![CDATA["), res.indexOf("]]></history>"));
                                    // Each address is cut from its opening tag to its closing tag,
                                    // then taken from the first http onward. A missing tag or http
                                    // makes substring throw, which leads to the retry catch at the
                                    // end of this case.
                                    String temp = input.substring(input.indexOf("http") );
                                    final String historyserver = trimSpaces(temp);
                                    // t2dstatus
                                    input = res.substring(res.indexOf("<t2dstatus>"), res.indexOf("</t2dstatus>"));
                                    temp = input.substring(input.indexOf("http"));
                                    final String t2dstatusserver = trimSpaces(temp);
                                    // tchatgourl
                                    input = res.substring(res.indexOf("<tchatgourl>"), res.indexOf("</tchatgourl>"));
                                    temp = input.substring(input.indexOf("http"));
                                    final String tchatgourlserver = trimSpaces(temp);
                                    // file
                                    input = res.substring(res.indexOf("<fileserver>"), res.indexOf("</fileserver>"));
                                    temp = input.substring(input.indexOf("http"), input.length());
                                    final String fileserver = trimSpaces(temp);
                                    // manage
                                    input = res.substring(res.indexOf("<manageserver>"), res.indexOf("</manageserver>"));
                                    // This slice still ends in ]]>, so the address is cut at the
                                    // first ] instead of running to the end.
                                    temp = input.substring(input.indexOf("http"), input.indexOf("]"));
                                    final String manageserver = trimSpaces(temp);
                                    // trail
                                    final String trailserver = trimSpaces(res.substring(res.indexOf("<trailserver>"), res.indexOf("</trailserver>")).replace("<trailserver><![CDATA[", "").replace("]]>", ""));
                                    // agent
                                    final String agentserver = trimSpaces(res.substring(res.indexOf("<agentserver>"), res.indexOf("</agentserver>")).replace("<agentserver><![CDATA[", "").replace("]]>", ""));

                                    try {
                                        input = res.substring(res.indexOf("<immqttserver>"), res.indexOf("</immqttserver>")).replace("<immqttserver><![CDATA[", "").replace("]]>", "");
                                        // Only the first ;-separated entry is kept, so "A;B"
                                        // yields "A". If any MQTT tag is missing, the fallback
                                        // below is used.
                                        String immqttserver = trimSpaces(input).split(";")[0];
                                        input = res.substring(res.indexOf("<t2dmqttserver>"), res.indexOf("</t2dmqttserver>")).replace("<t2dmqttserver><![CDATA[", "").replace("]]>", "");
                                        String t2dmqttserver = trimSpaces(input).split(";")[0];
                                        input = res.substring(res.indexOf("<tchatmqttserver>"), res.indexOf("</tchatmqttserver>")).replace("<tchatmqttserver><![CDATA[", "").replace("]]>", "");
                                        String tchatmqttserver = trimSpaces(input).split(";")[0];

                                        localCache.put("immqttserver", immqttserver);
                                        localCache.put("t2dmqttserver", t2dmqttserver);
                                        localCache.put("tchatmqttserver", tchatmqttserver);

                                        //sessionInfo里面同步各个mqtt的serverhost变量
                                        SessionInfo.imMqttServer = immqttserver;
                                        SessionInfo.t2dMqttServer = t2dmqttserver;
                                        SessionInfo.tchatMqttServer = tchatmqttserver;

                                    } catch (Exception e) {
                                        // 没有mqtt标签时改用imserver2、t2dserver2的tcp地址
                                        try {
                                            // Fallback takes the text from tcp up to the first ;
                                            // in imserver2, t2dserver2 and tchatmqttserver. If
                                            // that also fails, the previous cache and SessionInfo
                                            // values are left unchanged.
                                            input = res.substring(res.indexOf("<imserver2>"), res.indexOf("</imserver2>"));
                                            String immqttserver = trimSpaces(input.substring(input.indexOf("tcp"), input.indexOf(";")));
                                            input = res.substring(res.indexOf("<t2dserver2>"), res.indexOf("</t2dserver2>"));
                                            String t2dmqttserver = trimSpaces(input.substring(input.indexOf("tcp"), input.indexOf(";")));
                                            input = res.substring(res.indexOf("<tchatmqttserver>"), res.indexOf("</tchatmqttserver>"));
                                            String tchatmqttserver = trimSpaces(input.substring(input.indexOf("tcp"), input.indexOf(";")));

                                            localCache.put("immqttserver", immqttserver);
                                            localCache.put("t2dmqttserver", t2dmqttserver);
                                            localCache.put("tchatmqttserver", tchatmqttserver);

                                            SessionInfo.imMqttServer = immqttserver;
                                            SessionInfo.t2dMqttServer = t2dmqttserver;
                                            SessionInfo.tchatMqttServer = tchatmqttserver;
                                        } catch (Exception e1) {
                                        }
                                    }

                                    // Non-MQTT addresses are stored under their tag names, and
                                    // history is stored under the key history.
                                    localCache.put("agentserver", agentserver);
                                    localCache.put("fileserver", fileserver);
                                    localCache.put("manageserver", manageserver);
                                    localCache.put("trailserver", trailserver);
                                    localCache.put("history", historyserver);
                                    localCache.put("t2dstatus", t2dstatusserver);
                                    localCache.put("tchatgourl", tchatgourlserver);
                                    SessionInfo.agentServer = agentserver;
                                    SessionInfo.serverHost = fileserver;
                                    // The manage server address goes into nickName, which
                                    // loadGoodsInfo mode 1 reads. It must be assigned before
                                    // loadGoodsInfo is called below.
                                    SessionInfo.nickName = manageserver;
                                    SessionInfo.trailServer = trailserver;
                                    // phone receives the t2dstatus address, and the setup check
                                    // below tests it.
                                    SessionInfo.phone = t2dstatusserver;
                                    SessionInfo.serviceHandle = tchatgourlserver;
                                    SessionInfo.historyServer = historyserver;

                                    // Any result code other than 0 or 1 stops setup here: nothing
                                    // is marked initialized and no heartbeat starts.
                                    if (errorCode != 0 && errorCode != 1) {
                                        // 只显示一次失败提示框
                                        if (failDialogShown == 0) {
                                            failDialogShown++;
                                            failDialog = new FailDialog(context, R.style.MyFailDialog);
                                            failDialog.show();
                                        }
                                    } else {
                                        if (errorCode == 0) {
                                            // Code 0 appends the trial suffix to the title, after
                                            // the province setting when one is set.
                                            if (ChatManager.settings.getProvince() != null && !ChatManager.settings.getProvince().trim().isEmpty()) {
                                                ChatActivity.chatUserName.setText(ChatManager.settings.getProvince() + "（试用）");
                                            } else {
                                                ChatActivity.chatUserName.setText("（试用）");
                                            }
                                        }
                                        if (SessionInfo.phone != null) {
                                            loadGoodsInfo(context);
                                            initialized = true;
                                            // The heartbeat starts only when NetworkTypeUtil
                                            // reports type 1 or 2.
                                            int networkType = NetworkTypeUtil.getNetworkType(context);
                                            if (networkType == 1 || networkType == 2) {
                                                HeartbeatMonitor.getInstance().start();
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    // The counter is raised after the new request is queued:
                                    // values 0, 1 and 2 retry, and at 3 the loader gives up,
                                    // clears initialized and shows a toast.
                                    if (serverRetryCount < 3) {
                                        requestServers(context, manageserver, resultInfo);
                                        serverRetryCount++;
                                    } else {
                                        initialized = false;
                                        Toast.makeText(context, R.string.xn_toast_getservicefail, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    case 20 :
                        // 多重试几次
                        if (retryCount < 3) {
                            requestServers(context, manageserver, resultInfo);
                            retryCount++;
                        } else {
                            initialized = false;
                        }
                        break;
                    // Shows tip 0, sets the comet light to 100 and asks ChatSessionLoader for
                    // status using ChatManager.sessionConfig.
                    case 40 :
                        ChatActivity.showTip(true, 0);
                        ChatActivity.updateCometLight(100);
                        ChatSessionLoader.getInstance().requestStatus(context, ChatManager.sessionConfig);
                        break;
                    // Shows tip 1, sets the comet light to 100 and starts the ConnectionManager
                    // login.
                    case 50 :
                        ChatActivity.showTip(true, 1);
                        ChatActivity.updateCometLight(100);
                        ConnectionManager.getInstance().login(context);
                        break;
                    // Hides the tip and hands off to ConnectionManager polling.
                    case 60 :
                        ChatActivity.showTip(false, 0);
                        ConnectionManager.getInstance().startPolling(context);
                        break;
                    // Codes 70 and 80 set the MQTT light to 0 and 100; codes 90 to 110 only show
                    // or hide tips.
                    case 70 :
                        ChatActivity.updateMqttLight(0);
                        break;
                    case 80 :
                        ChatActivity.updateMqttLight(100);
                        break;
                    case 90 :
                        ChatActivity.showTip(true, 5);
                        break;
                    case 100 :
                        ChatActivity.showTip(true, 6);
                        break;
                    case 110 :
                        ChatActivity.showTip(false, 0);
                        break;
                    default :
                        break;
                    }
                }
            };

            // The base address comes from the chat.config system property when set. The handler is
            // passed both to ProgressTicker and to the task runner.
            HttpTaskRunner.getInstance().enqueueGet(new ProgressTicker(handler), System.getProperty("chat.config", "http://config.example") + "/t2d/func/getflashserver.php?siteid=" + siteid + "&from=AndroidSDK&version=1.1.0&appkey=" + eid, handler);

        } catch (Exception e) {

            // 多重试几次
            if (retryCount < 3) {
                // An exception while building the request retries with retryCount. Unlike the
                // handler's paths, it does not clear initialized once three retries are used.
                requestServers(context, manageserver, resultInfo);
                retryCount++;
            }

        }
    }

}
