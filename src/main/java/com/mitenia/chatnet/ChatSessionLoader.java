/*
 * Asks the server for the visitor's session status and turns the reply into shared ServerLoader
 * flags and an AccountInfo record. requestStatus takes the setting and user identifiers from the
 * given ResultInfo and posts them with the t2dstatus callback name. A Handler on the main looper
 * gets the result: what 10 carries the response text and what 20 a failure. A reply with a user id
 * marks login ready, and status 1 or 2 also passes the account and config to ConnectionManager and
 * marks the session ready. Other statuses show tip 3 and clear the session flags, while a missing,
 * malformed or failed reply clears all four flags and sets the comet light to 100.
 */
package com.mitenia.chatnet;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mitenia.activity.ChatActivity;
import com.mitenia.chat.ChatManager;
import com.mitenia.model.AccountInfo;
import com.mitenia.model.ResultInfo;
import com.mitenia.voice.BusyFlag;
import com.mitenia.voice.LocalCache;
import com.mitenia.voice.SessionInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 查询用户状态，获取用户信息，设置提示信息
 * 
 */
public final class ChatSessionLoader {
	/**
	 * Public and static so other classes can read the last parsed status. It falls back to 0 when
	 * the reply has no numeric status.
	 */
	public static int statusCode = 0;
	/**
	 * Overwritten on each parsed reply and set to null when the reply has no userid. Whether it is
	 * null decides between the ready branch and the reset branch below.
	 */
	public static String userId;
	public static String userName;
	private static ChatSessionLoader instance = null;
	private String uid = null;
	private String settingId = null;
	private String uids;	
	private String sex;
	private String nickname;
	private String age;
	private AccountInfo userInfo;
	/**
	 * Holds the last parsed status reply and is replaced on each what-10 message.
	 */
	JSONObject sessionJson = null;

	public static ChatSessionLoader getInstance() {
		if (instance == null)
			instance = new ChatSessionLoader();
		return instance;
	}

	public final void requestStatus(final Context context, final ResultInfo config) {
		// Cache opened under the name XNSP. Below, the value stored under the key t2dstatus is
		// used as the request URL.
		LocalCache localCache = LocalCache.getInstance(context, "XNSP");
		// 处理查询用户状态的回调信息
		Handler statusProc = new Handler(context.getMainLooper()) {
			private String userIcon;
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				int id = msg.what;

				switch (id) {
				case 10:
					// A reply counts only if it starts with the t2dstatus( wrapper named in the
					// request below. An empty or differently wrapped body resets the flags just as
					// what 20 does.
					if (msg.obj.toString().length() == 0
							|| !msg.obj.toString().startsWith("t2dstatus(")) {
						ChatActivity.updateCometLight(100);
						ServerLoader.getInstance().loginReady = false;
						ServerLoader.getInstance().sessionReady = false;
						ServerLoader.getInstance().connected = false;
						ServerLoader.getInstance().paused = false;
					} else {
						msg.obj.toString();
						
						try {
							sessionJson = MessageParser
									.parseStatus(msg.obj.toString());
							// A null from parseStatus also counts as a failure. The break leaves
							// the switch, so the userId check below is skipped.
							if (sessionJson == null) {
								ChatActivity.updateCometLight(100);
								ServerLoader.getInstance().loginReady = false;
								ServerLoader.getInstance().sessionReady = false;
								ServerLoader.getInstance().connected = false;
								ServerLoader.getInstance().paused = false;
								break;
							}
							// Each field is read on its own, so one missing key only blanks that
							// field. The status falls back to 0, text fields to empty strings and
							// userid to null.
							try {
								statusCode = Integer.parseInt(sessionJson
										.getString("status"));
							} catch (Exception e) {
								statusCode = 0;
							}
							try {
								userIcon=sessionJson.getString("usericon");
							} catch (Exception e) {
								userIcon = "";
							}					
							try {
								sex=sessionJson.getString("sex");
							} catch (Exception e) {
								sex = "";
							}
							try {
								userName = sessionJson.getString("username");
							}catch (Exception e) {
								userName = "";
							}							
							try {
								nickname=sessionJson.getString("nickname");
							} catch (Exception e) {
								nickname = "";
							}		
							try {
								age=sessionJson.getString("age");
							} catch (Exception e) {
								age = "";
							}
							try {
								userId = sessionJson.getString("userid");

							} catch (Exception e) {
								userId = null;
							}
							userInfo=new AccountInfo();
							userInfo.setStatus(statusCode);
							userInfo.setUserId(sex);
							userInfo.setRemark(userIcon);
							userInfo.setNickname(userName);
							userInfo.setAvatar(nickname);
							userInfo.setPhone(age);
							userInfo.setEmail(userId);
						} catch (Exception e) {
							e.toString();
							BusyFlag.waitWhileBusy();
						}

						// For example, status 3 with a user id leaves loginReady true and the
						// light at 0, but clears the session flags and shows tip 3.
						if (userId != null) {
							ChatActivity.updateCometLight(0);
							ServerLoader.getInstance().loginReady = true;
							if (statusCode == 1 || statusCode == 2) {
								ConnectionManager.getInstance().setVisitorInfo(userInfo);
								ConnectionManager.getInstance().setConfig(config);
								ServerLoader.getInstance().sessionReady = true;
							} else {
								ChatActivity.showTip(true, 3);
								ServerLoader.getInstance().sessionReady = false;
								ServerLoader.getInstance().connected = false;
								ServerLoader.getInstance().paused = false;
							}
						} else {
							ChatActivity.updateCometLight(100);
							ServerLoader.getInstance().loginReady = false;
							ServerLoader.getInstance().sessionReady = false;
							ServerLoader.getInstance().connected = false;
							ServerLoader.getInstance().paused = false;
						}
					}

					break;

				// HttpTaskRunner sends what 20 for a non-200 reply or an exception, so this case
				// resets the same flags as a malformed reply.
				case 20:
					ChatActivity.updateCometLight(100);
					ServerLoader.getInstance().loginReady = false;
					ServerLoader.getInstance().sessionReady = false;
					ServerLoader.getInstance().connected = false;
					ServerLoader.getInstance().paused = false;
					break;
				}
			}
		};
		// The config supplies the request fields: extra becomes the setting id, message becomes
		// uid and code becomes uids.
		settingId = config.getExtra();
		uid = config.getMessage();
		uids = config.getCode();
	
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("query", "requestchat"));
		params.add(new BasicNameValuePair("sitid", ChatManager.settings.getMobile()));
		params.add(new BasicNameValuePair("settingid", settingId));
		params.add(new BasicNameValuePair("uids", uids));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("issingle", String.valueOf(-1)));
		params.add(new BasicNameValuePair("cid", ChatManager.settings.getName()));
		params.add(new BasicNameValuePair("callbackname", "t2dstatus"));
		// With no URL in SessionInfo.phone, a cached one is copied in and used. With neither,
		// ServerLoader.requestServers is called and this status request is not sent.
		if (SessionInfo.phone == null) {
			if (localCache.get("t2dstatus") != null) {
				SessionInfo.phone = localCache.get("t2dstatus");
				HttpTaskRunner.getInstance().enqueuePost(
						new ProgressTicker(statusProc), SessionInfo.phone,
						statusProc, params);
			} else {
				ServerLoader.getInstance().requestServers(context,
						config.getMessage(), config);
			}
		} else {
			HttpTaskRunner.getInstance().enqueuePost(
					new ProgressTicker(statusProc), SessionInfo.phone,
					statusProc, params);
		}

	}
}
