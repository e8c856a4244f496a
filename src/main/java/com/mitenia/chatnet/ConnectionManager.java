/*
 * Runs the chat client's long-poll connection to the chat server. login posts a "conn" request;
 * its handler reads the reply array, stores clientId, sessionId and connectable, starts
 * SessionInitTask on a new thread and calls startPolling. startPolling posts a "kalive" request to
 * one of four host variants in turn. Its handler reads MessageParser's notification and message
 * maps, updates ChatActivity and ServerLoader flags, passes messages to processEntries and then
 * calls startPolling again, so polling runs as a chain of requests. setVisitorInfo and setConfig
 * must be called before login or startPolling, because both build their params from those fields.
 */
package com.mitenia.chatnet;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mitenia.activity.ChatActivity;
import com.mitenia.activity.ValuationActivity;
import com.mitenia.chat.ChatHttpSender;
import com.mitenia.chat.ChatManager;
import com.mitenia.db.ChatDao;
import com.mitenia.db.DatabaseHelper;
import com.mitenia.model.AccountInfo;
import com.mitenia.model.ChatMessage;
import com.mitenia.model.ResultInfo;
import com.mitenia.voice.BusyFlag;
import com.mitenia.voice.LocalCache;
import com.mitenia.voice.MessageEncoder;
import com.mitenia.voice.SessionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectionManager {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static ConnectionManager instance = null;


	/**
	 * Replaced with a new helper on every startPolling call, together with messageDao.
	 */
	static DatabaseHelper dbHelper;


	/**
	 * Read by MessageSaveTask through its connectionManager reference to look up, insert and
	 * update message rows.
	 */
	public static ChatDao messageDao;
	
	private static int pendingCount = 0;
	
	/**
	 * Counts the non-remote entries seen by processEntries. When it reaches the size of the
	 * history map, the map is cleared and the count goes back to 0.
	 */
	private static int historyCount = 0;
	
	public int state = 1;


	/**
	 * Taken from index 4 of the login reply. It fills the session slot of the kalive params and is
	 * stored as messageId on each saved ChatMessage.
	 */
	public static String sessionId = null;

	/**
	 * Taken from index 2 of the login reply. It is sent as "clientid" by startPolling and as "cid"
	 * by keepAlive.
	 */
	public static String clientId = null;

	/**
	 * Stays null until a login reply gets past the login-flag check.
	 */
	public static Boolean connectable = null;	
		
	/**
	 * Supplies the email field of the params string. It must be set before login or startPolling
	 * runs, because both dereference it.
	 */
	AccountInfo visitorInfo = null;

	/**
	 * Supplies the message, data, version and extra fields of the params string. login and
	 * startPolling dereference it, so it must be set first.
	 */
	ResultInfo configInfo = null;
		
	// Index of the next polling host variant
	private int lodNum = 0;
	/**
	 * Time the evaluation screen was last opened. It limits that screen to one launch per 10
	 * seconds.
	 */
	private long lastEvaluateTime = 0l;
	
	public static ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}
	
	
	/**
	 * Sends the login request. The reply is handled by the handler below, which on success starts
	 * SessionInitTask and the polling chain.
	 */
	public final void login(final Context context) {
			// Message 10 carries the reply text in obj. Message 20 only resets the comet light and
			// the connected and paused flags.
			Handler handler = new Handler() {
			private boolean mIsLogin;

			public final void handleMessage(Message msg) {
				switch (msg.what) {
				case 10:
					// Only replies that start with the callback prefix named in the request are
					// parsed. Any other text ends the case with no change.
					if (msg.obj.toString().length() != 0
							&& msg.obj.toString().startsWith(
									"try{__NTKF_TCHAT__cometd_onSuccess(")) {
						JSONArray ajson = null;
						try {
							// A null parse result is treated like a failed connection.
							ajson = MessageParser.parseCometdResponse(msg.obj.toString());
							
							if (ajson == null) {
								ChatActivity.updateCometLight(100);
								ServerLoader.getInstance().connected = false;
								ServerLoader.getInstance().paused = false;

								break;
							}
							// Offset between server and local clock
							long goaldate = 0L;
							// Offset of server time at index 6 from local time. Example: server
							// 1,000,040,000 and local 1,000,000,000 give an offset of 40,000. That
							// is above 30,000, so lastUpdateTime becomes 40,000 and busy is set.
							// If index 6 is missing or not a number, the offset stays 0 and busy
							// is cleared.
							try {
								long servertime = Long.parseLong(ajson.get(6)
										.toString());
								goaldate = servertime
										- System.currentTimeMillis();
							} catch (Exception e) {
							}
							if (Math.abs(goaldate) > 30000L) {
								ChatManager.lastUpdateTime = goaldate;
								ChatManager.busy = true;
							} else {
								ChatManager.busy = false;
							}
							try {
								// Index 1 is the login result. If it is missing or not a Boolean,
								// the cast or lookup fails and login is treated as failed.
								mIsLogin = (Boolean) ajson.get(1);
							} catch (Exception e) {
								mIsLogin = false;
							}
							if (!mIsLogin) {
								if (!mIsLogin) {
									ChatActivity.updateCometLight(100);
									ServerLoader.getInstance().connected = false;
									ServerLoader.getInstance().paused = false;
								}
								break;
							}
							// Defaults to "false", so a missing object at index 3 or a missing key
							// leaves connectable false. parseBoolean yields true only for "true",
							// in any case.
							String connectStr = "false";
							try {
								connectStr = ajson.getJSONObject(3).getString(
										"connectable");
							} catch (Exception e) {
							}
							connectable = Boolean.parseBoolean(connectStr);
							try {
								clientId = ajson.get(2).toString();
							} catch (Exception e) {
								clientId = null;
							}
							try {
								sessionId = ajson.get(4).toString();
							} catch (Exception e) {
								sessionId = null;
							}
							String dbinfo = "loginTChat,clientid,sessionid:"
									+ clientId + "," + sessionId;

							BusyFlag.waitWhileBusy();
							// Both ids are needed for later requests. If either is missing, the
							// connection is marked down and polling does not start.
							if (clientId == null || sessionId == null) {
								ChatActivity.updateCometLight(100);
								ServerLoader.getInstance().connected = false;
								ServerLoader.getInstance().paused = false;
								break;
							}
							// Not connectable: tip 2 is shown and all four ServerLoader flags are
							// cleared.
							if (!connectable) {
								ChatActivity.showTip(true, 2);
								ChatActivity.updateCometLight(100);
								ServerLoader.getInstance().loginReady = false;
								ServerLoader.getInstance().sessionReady = false;
								ServerLoader.getInstance().connected = false;
								ServerLoader.getInstance().paused = false;
								break;
							}
							// The ids go into ChatMessageBuilder before SessionInitTask starts,
							// because that task builds its requests through the builder.
							ChatMessageBuilder.getInstance().setSessionId(
									sessionId);
							ChatMessageBuilder.getInstance().setClientId(
									clientId);
							Thread thread = new Thread(new SessionInitTask(
									context));
							thread.start();
							ChatActivity.showTip(false, 0);							
							ChatActivity.updateCometLight(0);

							// connected and paused are both set true before the first poll is
							// sent.
							ServerLoader.getInstance().connected = true;
							ServerLoader.getInstance().paused = true;
							startPolling(context);
						} catch (Exception e) {
						}
						break;
					}
					break;
				case 20:

					ChatActivity.updateCometLight(100);
					ServerLoader.getInstance().connected = false;
					ServerLoader.getInstance().paused = false;
					break;
				}
			}

		};
		// With no service handle, nothing is sent and the handler never runs.
		if (SessionInfo.serviceHandle != null && !"".equals(SessionInfo.serviceHandle)) {

			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("action", "roomconnect"));
			list.add(new BasicNameValuePair("ac", "conn"));
			list.add(new BasicNameValuePair("login", "true"));
			AccountInfo accountInfo = visitorInfo;
			ResultInfo resultInfo = configInfo;

			// Layout is message,,,email,data,2,0,0,version,0,extra. Example: with m, e, d, v and x
			// this gives "m,,,e,d,2,0,0,v,0,x". The kalive form in startPolling puts sessionId in
			// the third slot, which is left empty here.
			StringBuilder stringbuilder = (new StringBuilder())
					.append(resultInfo.getMessage()).append(",,,")
					.append(accountInfo.getEmail()).append(",")
					.append(resultInfo.getData()).append(",2,0,0,")
					.append(resultInfo.getVersion()).append(",0,")
					.append(resultInfo.getExtra());
			String sParams = stringbuilder.toString();

			list.add(new BasicNameValuePair("params", sParams));
			list.add(new BasicNameValuePair("callbackname",
					"__NTKF_TCHAT__cometd_onSuccess"));
			list.add(new BasicNameValuePair("ts", (new StringBuilder())
					.append(System.currentTimeMillis()).toString()));

			HttpTaskRunner.getInstance().enqueuePost(
					new ProgressTicker(handler), SessionInfo.serviceHandle,
					handler, list);
		}
	}
	
	public final void setVisitorInfo(AccountInfo accountinfo) {
		visitorInfo = accountinfo;
	}

	public final void setConfig(ResultInfo resultinfo) {
		configInfo = resultinfo;
	}


	/**
	 * Posts a keep-alive to the service handle with every "flashgo" in it replaced by "httpgo".
	 * The reply handler ignores the result, and nothing is sent when the handle is null.
	 */
	public final void keepAlive() {
		Handler handler = new Handler() {

			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				int what = msg.what;
			}
		};
		List list = new ArrayList();
		list.add(new BasicNameValuePair("from", "TCHAT"));
		list.add(new BasicNameValuePair("cid", clientId));
		list.add(new BasicNameValuePair("sitid", ChatManager.settings.getMobile()));
		list.add(new BasicNameValuePair("uid", ChatManager.settings.getDistrict()));
		list.add(new BasicNameValuePair("ts", (new StringBuilder()).append(System.currentTimeMillis()).toString()));
		if (SessionInfo.serviceHandle != null) {
			String sChatServiceUrl = SessionInfo.serviceHandle.replace("flashgo", "httpgo");
			HttpTaskRunner.getInstance().enqueuePost(
					new ProgressTicker(handler), sChatServiceUrl,
					handler, list);
		}
	}


	/**
	 * Sends one kalive poll. Its handler sends the next poll after each accepted reply, so a
	 * single call keeps polling going until a reply takes one of the exits that skip startPolling.
	 */
	public final void startPolling(final Context context) {
		dbHelper = new DatabaseHelper(context);
		messageDao = new ChatDao(dbHelper);
		final Handler h = new Handler() {
			public final void handleMessage(Message message) {
				switch (message.what) {
				case 10:
					if (message.obj.toString().length() != 0
							&& message.obj.toString().startsWith(
									"try{__NTKF_TCHAT__cometd_onSuccess(")) {
						// Without district or city the handler breaks before re-polling, so the
						// polling chain stops here.
						if (ChatManager.settings.getDistrict() == null
								|| ChatManager.settings.getCity() == null) {
							break;
						}
						ChatActivity.initialized = true;
						// A missing or unreadable status counts as success
						boolean flag = true;
						try {
							String messages = MessageParser.parseMessages(message
									.obj.toString());
							if (messages != null) {
								flag = (Boolean) new JSONArray(messages).get(1);
							}
						} catch (Exception e) {
						}
						// Returns without calling startPolling, which ends the chain.
						if (!flag) {
							ChatActivity.updateCometLight(100);
							ServerLoader.getInstance().connected = false;
							ServerLoader.getInstance().paused = false;
							return;
						}
						try {
							JSONArray previousJson = null;
							// otherInfos holds the latest notification of each kind, keyed by its
							// name.
							previousJson = MessageParser.otherInfos
									.get("remoteNotifyUserInformation");
							if (previousJson != null) {
								// Status 1 or 2 keeps the session. Any other value resets
								// sessionConfig to its defaults and clears the ServerLoader flags,
								// yet the next poll is still sent below.
								ChatSessionLoader.statusCode = Integer
										.parseInt(previousJson.getJSONObject(2).get("status")
												.toString());
								if (ChatSessionLoader.statusCode == 1
										|| ChatSessionLoader.statusCode == 2) {
									ChatActivity
											.showTip(false, 0);
									ChatActivity
											.updateCometLight(0);
									ServerLoader.getInstance().loginReady = true;
								} else {

									ChatManager.sessionConfig
											.reset(ChatManager.sessionConfig
													.getDefaults());
									ChatActivity.showTip(true, 2);
									ChatActivity
											.updateCometLight(100);
									ServerLoader.getInstance().loginReady = false;
									ServerLoader.getInstance().sessionReady = false;
									ServerLoader.getInstance().connected = false;
									ServerLoader.getInstance().paused = false;
								}
							}

							JSONArray sessionJson = MessageParser.otherInfos
									.get("remoteNotifySessionScene");
							if (sessionJson != null) {
								
								// Both values come from the object at index 1. A score of 0 turns
								// scoring off, and any other number turns it on.
								ChatActivity.evaluable = Integer
										.parseInt(sessionJson
												.getJSONObject(1)
												.getString("evaluable"));
								if (Integer.parseInt(sessionJson
										.getJSONObject(1).getString(
												"score")) == 0) {
									ChatActivity.scoreEnabled = false;
								} else {
									ChatActivity.scoreEnabled = true;
								}
							}

							JSONArray evaluateJson = MessageParser.otherInfos
									.get("remoteRequestEvalute");
							if (evaluateJson != null) {
								long currentTime = System
										.currentTimeMillis();
								// Example: a launch at time T, then a request at T+8,000, is
								// ignored. Another request at T+12,000 opens the screen again.
								if (lastEvaluateTime == 0
										|| (currentTime - lastEvaluateTime) > 10000L) {
									Intent dintent = new Intent(
											context,
											ValuationActivity.class);

									context.startActivity(dintent);
									lastEvaluateTime = System
											.currentTimeMillis();
								}

							}
							JSONArray leaveJson = MessageParser.otherInfos
									.get("remoteNotifyUserLeave");
							// The other side left: the session resets the same way as for an
							// unknown status.
							if (leaveJson != null) {

								ChatManager.sessionConfig
										.reset(ChatManager.sessionConfig
												.getDefaults());
								ChatActivity.showTip(true, 2);
								ChatActivity
										.updateCometLight(100);
								ServerLoader.getInstance().loginReady = false;
								ServerLoader.getInstance().sessionReady = false;
								ServerLoader.getInstance().connected = false;
								ServerLoader.getInstance().paused = false;
							}
							
							MessageParser.otherInfos
									.get("remoteNotifyUserEnter");
							
							MessageParser.otherInfos
									.get("remoteNotifyUserInputing");
							
							// History and sent-message maps go through the same entry processing.
							if (MessageParser.historyMessages
									.size() != 0) {

								Set<Map.Entry<String, JSONArray>> entryset = MessageParser.historyMessages
										.entrySet();

								processEntries(ConnectionManager.this,
										context, entryset);

							}
							if (MessageParser.sentMessages.size() != 0) {

								Set<Map.Entry<String, JSONArray>> entryset = MessageParser.sentMessages
										.entrySet();

								processEntries(ConnectionManager.this,
										context, entryset);
							}
						} catch (JSONException e) {
						}
						// Reached after processing, including after a caught JSONException, so
						// every accepted reply sends the next poll.
						startPolling(context);
						return;
					}
					// A reply without the callback prefix ends the chain without a new poll.
					break;
				// Message 30 clears paused and sends no new poll.
				case 30:
					ChatActivity.updateCometLight(100);
					ServerLoader.getInstance().paused = false;
					return;
				default:
					return;
				}
			}
		};
		// Falls back to the URL cached under "tchatgourl" when no handle is set.
		if (SessionInfo.serviceHandle == null || TextUtils.isEmpty(SessionInfo.serviceHandle)) {
			SessionInfo.serviceHandle = LocalCache.getInstance(context,
					"XNSP").get("tchatgourl");
		}
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("action", "roomconnect"));
		list.add(new BasicNameValuePair("ac", "kalive"));
		list.add(new BasicNameValuePair("login", "false"));
		AccountInfo accountInfo = visitorInfo;
		ResultInfo resultInfo = configInfo;
		StringBuilder stringbuilder = (new StringBuilder())
				.append(resultInfo.getMessage()).append(",,")
				.append(sessionId).append(",")
				.append(accountInfo.getEmail()).append(",")
				.append(resultInfo.getData()).append(",2,0,0,")
				.append(resultInfo.getVersion()).append(",0,")
				.append(resultInfo.getExtra());
		String sParams = stringbuilder.toString();
		list.add(new BasicNameValuePair("params", sParams));
		String sClientid = clientId;
		list.add(new BasicNameValuePair("clientid", sClientid));
		// The server-side wait sent as "timeout" is fixed at 10.
		StringBuilder stringbuilder1 = (new StringBuilder())
				.append(10);
		BasicNameValuePair basicnamevaluepair = new BasicNameValuePair(
				"timeout", stringbuilder1.toString());
		list.add(basicnamevaluepair);
		list.add(new BasicNameValuePair("ts", (new StringBuilder())
				.append(System.currentTimeMillis()).toString()));
		list.add(new BasicNameValuePair("callbackname",
				"__NTKF_TCHAT__cometd_onSuccess"));
		// Rotate between the base host and its -0, -1 and -2 variants
		String sChatServiceUrl1 = SessionInfo.serviceHandle;
		String flashgoServiceUrl0 = SessionInfo.serviceHandle
				.substring(SessionInfo.serviceHandle.indexOf("http://") + 7,
						SessionInfo.serviceHandle.indexOf("."));
		String sChatServiceUrl2 = SessionInfo.serviceHandle;
		String sChatServiceUrl3 = SessionInfo.serviceHandle;
		String sChatServiceUrl4 = SessionInfo.serviceHandle;
		String flashgoServiceUrlC1 = String.valueOf(flashgoServiceUrl0);
		StringBuilder sb1 = new StringBuilder(flashgoServiceUrlC1);
		sb1.append("-0");
		flashgoServiceUrlC1 = sb1.toString();
		flashgoServiceUrlC1 = sChatServiceUrl2.replace(flashgoServiceUrl0,
				flashgoServiceUrlC1);
		String flashgoServiceUrlC2 = String.valueOf(flashgoServiceUrl0);
		StringBuilder sb2 = new StringBuilder(flashgoServiceUrlC2);
		sb2.append("-1");
		flashgoServiceUrlC2 = sb2.toString();
		flashgoServiceUrlC2 = sChatServiceUrl3.replace(flashgoServiceUrl0,
				flashgoServiceUrlC2);
		String flashgoServiceUrlC3 = String.valueOf(flashgoServiceUrl0);
		StringBuilder sb3 = new StringBuilder(flashgoServiceUrlC3);
		sb3.append("-2");
		flashgoServiceUrlC3 = sb3.toString();
		flashgoServiceUrl0 = sChatServiceUrl4.replace(flashgoServiceUrl0,
				flashgoServiceUrlC3);
		String[] multiServiceUrl = new String[] { sChatServiceUrl1,
				flashgoServiceUrlC1, flashgoServiceUrlC2,
				flashgoServiceUrl0 };
		// lodNum cycles 0, 1, 2, 3, 0, so four successive polls go to the base handle, then the
		// -0, -1 and -2 variants.
		String serviceUrl = multiServiceUrl[lodNum];

		lodNum++;
		if (lodNum > 3) {
			lodNum = 0;
		}

		HttpTaskRunner
				.getInstance()
				.enqueuePost(new ProgressTicker(h),
						serviceUrl, h, list);
	}

	// Builds a ChatMessage from each received entry and saves it on a worker thread.
	private static void processEntries(final ConnectionManager o,
			final Context context, Set<Map.Entry<String, JSONArray>> entryset) {
		try {
			// A null or empty set returns at once.
			if (entryset == null || entryset.size() == 0) {
				return;
			}
			// These holders are reused across iterations and overwritten for each entry before
			// use.
			String sEncodeUrlForKBE = "";
			String sNickNameTchat = "";
			String sUserIcon = "";
			JSONObject ajsonStrUserInfoTchat = null;
			JSONObject ajsonStrMessageInfoTchat = null;
			Iterator<Map.Entry<String, JSONArray>> iterator = entryset.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				Map.Entry<String, JSONArray> entry = iterator.next();
				JSONArray ajsonMsg = (JSONArray) entry.getValue();
				// "remoteSendMessage" entries keep time, user and message at indexes 1, 3 and 4.
				// Other entries use 0, 2 and 3 and count toward historyCount, even when their read
				// fails and they are skipped.
				boolean isRemote = ajsonMsg.toString().startsWith("[\"remoteSendMessage");
				if (isRemote) {
					try {
						sEncodeUrlForKBE = ajsonMsg.get(1).toString();
						ajsonStrUserInfoTchat = ajsonMsg.getJSONObject(3);
						ajsonStrMessageInfoTchat = ajsonMsg.getJSONObject(4);
					} catch (Exception e1) {
						continue;
					}
				} else {
					try {
						historyCount++;
						sEncodeUrlForKBE = ajsonMsg.get(0).toString();
						ajsonStrUserInfoTchat = ajsonMsg.getJSONObject(2);
						ajsonStrMessageInfoTchat = ajsonMsg.getJSONObject(3);
					} catch (Exception e1) {
						continue;
					}
				}
				// Optional fields fall back to "" (emotion to "0") when absent.
				String sSellerid = "";
				try {
					sSellerid = ajsonStrMessageInfoTchat.getString("sellerid");
				} catch (Exception e) {
				}
				String sCategory = "";
				try {
					sCategory = ajsonStrUserInfoTchat.getString("usericon");
				} catch (Exception e) {
				}
				String sRemark = "";
				try {
					sRemark = ajsonStrMessageInfoTchat.getString("extension");
				} catch (Exception e) {
				}
				String sDuration = "";
				try {
					sDuration = ajsonStrMessageInfoTchat.getString("length");
				} catch (Exception e) {
				}
				String sRate = "0";
				try {
					sRate = ajsonStrMessageInfoTchat.getString("emotion");
				} catch (Exception e) {
				}
				ChatMessage filedao = new ChatMessage();
				String sGroupId = ChatManager.settings.getCity();
				// These four fields are required. A missing one throws a JSONException, which ends
				// the whole loop at the outer catch, so later entries in the set are not
				// processed.
				String sUid = ajsonStrUserInfoTchat.getString("userid");
				String sMessageId = ajsonStrMessageInfoTchat.getString("msgid");
				String sSenderName = ajsonStrUserInfoTchat.getString("username");
				String sType = ajsonStrMessageInfoTchat.getString("type");
				// &amp; is decoded first, so "&amp;lt;" ends up as "<".
				String sJsonMsg = ajsonStrMessageInfoTchat.getString("jsonmsg").replace(
						"&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
				filedao.setGroupId(sGroupId);
				// Fields land under other setter names: sellerid in type, msgid in status,
				// usericon in category, sessionId in messageId and the message type in thumbnail.
				// MessageSaveTask reads the type back through getThumbnail.
				filedao.setType(sSellerid);
				filedao.setFileName(ChatManager.settings.getDistrict());
				filedao.setStatus(sMessageId);
				filedao.setCategory(sCategory);
				filedao.setMessageId(sessionId);
				filedao.setThumbnail(sType);
				filedao.setRemark(sRemark);
				filedao.setTag(ChatManager.settings.getProvince());
				// Example: an entry time of 1,000,090,000 against a local time of 1,000,000,000
				// differs by 90,000, which is above 60,000. The entry time is kept and busy is
				// set. Within 60,000, or when the time is not a number, local time is used
				// instead.
				try {
					long goaldate = Long.parseLong(sEncodeUrlForKBE)
							- System.currentTimeMillis();
					if (Math.abs(goaldate) > 60000L) {
						ChatManager.lastUpdateTime = goaldate;
						ChatManager.busy = true;
						filedao.setTimestamp(Long.parseLong(sEncodeUrlForKBE));
					} else {
						ChatManager.busy = false;
						filedao.setTimestamp(System.currentTimeMillis());
					}
				} catch (Exception _ex) {
					filedao.setTimestamp(System.currentTimeMillis());
				}
				// A userid containing "_T2D_" puts that user's id and name into filePath and
				// level. Other senders get ChatSessionLoader's user, with the sender's name in
				// ext. Every received message has flag "1" (sent, its files on the server).
				filedao.setFlag(String.valueOf(1));
				if (sUid.contains("_T2D_")) {
					filedao.setFilePath(sUid);
					filedao.setLevel(sSenderName);
					filedao.setExt(ChatManager.settings.getZipCode());
				} else {
					filedao.setFilePath(ChatSessionLoader.userId);
					filedao.setLevel(ChatSessionLoader.userName);
					filedao.setExt(sSenderName);
				}
	
				// Type "1" puts the text in sender. Type "2" puts emotion in body and the url
				// fields in nickname and avatar. Type "6" carries a duration and receiver "5". For
				// types 1 and 2, the receiver code depends on whether the userid contains "_T2D_".
				// Type "5" and other types get no receiver, and the save task skips types 5 and 4.
				if (String.valueOf(1).equals(sType)) {
					filedao.setSender(sJsonMsg);
					if (sUid.contains("_T2D_")) {
						filedao.setReceiver("0");
					} else {
						filedao.setReceiver("1");
					}
				} else if (String.valueOf(2)
						.equals(sType)) {
					filedao.setBody(sRate);
					sNickNameTchat = ajsonStrMessageInfoTchat.getString("url");
					sUserIcon = ajsonStrMessageInfoTchat.getString("sourceurl");
					// Only "&amp;q" is decoded here. Other entities stay as they are.
					filedao.setNickname(sNickNameTchat.replace("&amp;q", "&q"));
					filedao.setAvatar(sUserIcon.replace("&amp;q", "&q"));
					if (sUid.contains("_T2D_")) {
						filedao.setReceiver("2");
					} else {
						filedao.setReceiver("3");
					}
	
				} else if (String.valueOf(6)
						.equals(sType)) {
					filedao.setReceiver("5");
					filedao.setDuration(sDuration);
					sNickNameTchat = ajsonStrMessageInfoTchat.getString("url");
					sUserIcon = ajsonStrMessageInfoTchat.getString("sourceurl");
					filedao.setNickname(sNickNameTchat.replace("&amp;q", "&q"));
					filedao.setAvatar(sUserIcon.replace("&amp;q", "&q"));
	
				} else if (String.valueOf(5).equals(
						sType)) {
				}
				String dbhistorylog = "客服头像0=" + filedao.getCategory() + ":"
						+ filedao.getFilePath();
				BusyFlag.waitWhileBusy();
				
				// Created with no looper argument, so it is bound to the thread running this
				// method, the poll handler's thread. The save task posts its list refresh there.
				Handler statusHandler = new Handler();

				// Each entry is saved on its own thread, so saves can finish in any order.
				MessageSaveTask messageSaveTask = new MessageSaveTask(o, filedao, sGroupId, sMessageId, sUid, sCategory, context, statusHandler);
				messageSaveTask.start();
				
				String hstMsghandledLog = "hstMsghandled,JsonpToJson.historyMsgMapForKaliveReturnJson.size():"
						+ historyCount + "," + MessageParser.historyMessages.size();

				BusyFlag.waitWhileBusy();
				// Once every history entry has been counted, the map is cleared so the next reply
				// does not process them again.
				if (historyCount == MessageParser.historyMessages.size()) {
					MessageParser.historyMessages.clear();
					historyCount = 0;
				}
			} while (true);
		} catch (JSONException jsonException) {
			// A JSON error ends processing of the remaining entries quietly.
			return;
		} catch (Exception exception) {
			BusyFlag.waitWhileBusy();
		}
		return;
	}


	/**
	 * Runs on the thread started by the login handler. It sends a goods-info message and, one
	 * second later, a language message, both as type "5" chat requests.
	 */
	public final class SessionInitTask implements Runnable {

		private Context context;
		
		public SessionInitTask(Context context) {
			super();
			this.context = context;
		}

		public final void run() {

			String langid = null;
			try {
				langid = ChatManager.settings.getLangId();
			} catch (Exception ex) {}

			String itemparam = null;
			try {
				itemparam = ChatManager.settings.getStreet();

			} catch (Exception ex) {
			}
			// The street setting is parsed as JSON. Its appgoodsinfo_type goes to unreadCount and
			// its clientgoodsinfo_type to pageIndex. If parsing fails, both are set to 0.
			try {
				ChatManager.configJson = new JSONObject(itemparam);

				String goodsjson = "goodsjson："
						+ ChatManager.configJson.toString();

				BusyFlag.waitWhileBusy();
				ChatManager.unreadCount = Integer.parseInt(ChatManager.configJson
						.getString("appgoodsinfo_type"));
				ChatManager.pageIndex = Integer.parseInt(ChatManager.configJson
						.getString("clientgoodsinfo_type"));
			} catch (Exception jex) {

				String itemparamStr = "itemparam："
						+ itemparam;

				BusyFlag.waitWhileBusy();
				ChatManager.unreadCount = 0;
				ChatManager.pageIndex = 0;
			}
			

			try {

				String goodinfo = null;
				try {
					// pageIndex 1 builds a goods info address from nickName and the settings.
					// pageIndex 2 takes goods_showurl from the config. With 0 or any other value,
					// goodinfo stays null and nothing is sent.
					if (SessionInfo.nickName != null && ChatManager.pageIndex != 0) {
						if (ChatManager.pageIndex == 1) {

							goodinfo = (new StringBuilder(
									String.valueOf(SessionInfo.nickName)))
									.append("/goodsinfo/api.php?siteid=")
									.append(ChatManager.settings.getMobile())
									.append("&itemid=")
									.append(ChatManager.configJson
											.getString("goods_id"))
									.append("&itemparam=null&sellerid=")
									.append(ChatManager.settings.getAddress())
									.append("&user_id=")
									.append(ChatManager.settings.getDistrict())
									.append("&type=2").toString();
							String itemparamUrl = "itemparamURL:" + goodinfo;

							BusyFlag.waitWhileBusy();

						} else if (ChatManager.pageIndex == 2) {
							goodinfo = ChatManager.configJson.getString("goods_showurl");

						}
					}
				} catch (JSONException jex) {
				}

				MessageEncoder builder = MessageEncoder.getInstance();
				// The message id is the current timestamp followed by "j".
				String sessionStatusInfo1 = builder.encodeGoodsInfo(
						(new StringBuilder(String.valueOf(SessionInfo
								.currentTimestamp())))
								.append("j").toString(),
						goodinfo);
				List<NameValuePair> nameList1 = ChatMessageBuilder
						.getInstance().buildSendMessageParams(
								ChatManager.settings.getDistrict(), sessionStatusInfo1,
								String.valueOf(5));
				if (goodinfo != null) {
					final ChatHttpSender chs = ChatHttpSender
							.getInstance();
					ChatManager.settings.getDistrict();
					chs.postChatRequest(context, nameList1);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				// Sent one second after the goods info, and only when a language id was read.
				SystemClock.sleep(1000);
				MessageEncoder builder = MessageEncoder.getInstance();
				String sessionStatusInfo1 = builder.encodeLangInfo((new StringBuilder(
						String.valueOf(SessionInfo.currentTimestamp())))
						.append("j").toString(),
						langid);
				List<NameValuePair> nameList1 = ChatMessageBuilder
						.getInstance().buildSendMessageParams(
								ChatManager.settings.getDistrict(), sessionStatusInfo1,
								String.valueOf(5));
				if (langid != null) {
					final ChatHttpSender chs = ChatHttpSender
							.getInstance();
					ChatManager.settings.getDistrict();
					chs.postChatRequest(context, nameList1);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

}
