/*
 * Runs the chat screen. It loads the stored conversation into a list, records voice messages while
 * the record button is held, and sends text, product, file and image messages. onCreate loads the
 * ChatManager config, binds the views, wires the touch and click handlers and registers a
 * connectivity and screen-on receiver. A send adds the message to ChatManager.chatMessages and the
 * database, then dispatchMessage queues request parameters and posts them once a session and
 * client id exist; replies come back through a Handler that retries or marks the send failed.
 * Voice recording goes from the touch listener through a timer thread and its Handler to
 * VoiceUploader.
 */
package com.mitenia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.adapter.ChatMessageAdapter;
import com.mitenia.chat.ChatManager;
import com.mitenia.chatnet.ChatMessageBuilder;
import com.mitenia.chatnet.ChatSessionLoader;
import com.mitenia.chatnet.ConnectionManager;
import com.mitenia.chatnet.HttpTaskRunner;
import com.mitenia.chatnet.MessageParser;
import com.mitenia.chatnet.ProgressTicker;
import com.mitenia.chatnet.ServerLoader;
import com.mitenia.db.ChatDao;
import com.mitenia.db.DatabaseManager;
import com.mitenia.model.ChatMessage;
import com.mitenia.res.R;
import com.mitenia.view.FaceRelativeLayout;
import com.mitenia.view.XNListView;
import com.mitenia.voice.BusyFlag;
import com.mitenia.voice.ConfigLoader;
import com.mitenia.voice.HeartbeatMonitor;
import com.mitenia.voice.LinkSpanBuilder;
import com.mitenia.voice.LocalCache;
import com.mitenia.voice.RequestFormatter;
import com.mitenia.voice.SessionInfo;
import com.mitenia.voice.VoiceRecorder;
import com.mitenia.voice.VoiceUploader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class ChatActivity extends Activity {

	/**
	 * Set to the running activity in onCreate, so getInstance returns that activity once it has
	 * been created.
	 */
	private static ChatActivity instance = null;
	public static ChatActivity getInstance() {
		if (instance == null) {
			instance = new ChatActivity();
		}
		return instance;
	}
	// 录音部分--------------------------------
	public static int recordState = 0; // 0:空闲,1:录音中,2:录音结束
	/**
	 * Counts elapsed recording time in seconds, not loudness: the timer thread adds 0.2 every 200
	 * ms. The thresholds at 0.6, 1, 50 and 60 below are all seconds.
	 */
	public static float recordVolume = 0.0f;
	public static int pendingState = 0;
	/**
	 * Counts resends after the server refuses a message. It is static, so it is shared by every
	 * message in flight and is reset to 0 on success or after the final failure.
	 */
	public static int retryState = 0;
	public static Boolean enabledFlag = false;
	public static Boolean readyFlag = true;
	
	/**
	 * Set to 8 when a long press opens the tip bar, so the next long press closes it instead of
	 * swapping its text.
	 */
	static int tipToggle = 0;
	
	VoiceRecorder voiceRecorder;
	/**
	 * Encoded path of the current recording, produced by encodeText and passed to VoiceUploader.
	 */
	String encodedVoicePath = null;
	String voiceFileName = null;
	double recordAmplitude = 0.0;
	private Thread recordThread;
	/**
	 * Set to 1 when starting the recorder throws on ACTION_DOWN, so the MOVE and UP handlers of
	 * that gesture do nothing.
	 */
	int touchErrorFlag = 0;
	Button recordButton;
	Dialog recordDialog;
	/**
	 * Index into volumeIcons for the countdown frames. It is reset to 0 by showRecordDialog and
	 * stops advancing after 10 frames.
	 */
	int volumeFrameIndex = 0;
	
	private Toast shortToast;
	private int screenWidth;
	private int screenHeight;
	static String savedTitle;
	static String currentTitle;
	public static TextView chatUserName;	// 用户昵称
	public static FrameLayout leaveMsgLayout;
	public static TextView tipTextView;
	public static WebView goodsWebView;
	public static ImageView goodsImageView;
	public static TextView goodsNameView;
	public static TextView goodsPriceView;
	public static ImageView cometLightView;
	public static ImageView mqttLightView;

	private ConnectivityManager connectivityManager;
	public NetworkInfo activeNetworkInfo;
	public static float screenScale;
	/** 1 when the server lets the visitor rate the service. */
	public static int evaluable;
	public static boolean scoreEnabled;
	public static boolean evaluated;
	
	public static Boolean initialized;
	public static InputMethodManager inputMethodManager;
	public static XNListView chatListView;

	public static RelativeLayout goodsLayout;
	/**
	 * Parameter lists waiting to be posted. dispatchMessage adds to the list and empties it only
	 * after every entry has been handed to HttpTaskRunner.
	 */
	private static List<List<NameValuePair>> messageQueue;
	/**
	 * Parameters built by the latest dispatchMessage call. For a message type other than 1, 2, 5
	 * or 6, it keeps the value left by the previous call.
	 */
	private static List<NameValuePair> currentParams;

	ImageView volumeImageView;
	ImageView cancelImageView;
	ImageButton plusButton;
	ImageView backButton;
	EditText inputEditText;
	ImageView finishButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before any other setup, so static helpers such as showTip and the lights can
		// reach this activity's views.
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xn_activity_chatpage);
		
		initialized = false;
		LocalCache.getInstance(this, "").put("", String.valueOf(true));
		SessionInfo.soundOn = true;

		// Must run before the chatDao and settings lines below, which read what it loads.
		ChatManager.initConfig(this);
		ChatManager.chatReady = true;
		// 更新消息计数和分组计数
		ChatManager.chatDao.updateGroupTotal(ChatManager.settings.getCity(), ChatManager.settings.getDistrict(), String.valueOf(0));

		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The record button drives the whole voice flow: press starts recording, sliding up more
		// than 100 px arms cancel, and release decides whether to send.
		recordButton = (Button) findViewById(R.id.btn_record);
		messageQueue = new ArrayList<List<NameValuePair>>();

		//录音按钮，Touch
		recordButton.setOnTouchListener(new View.OnTouchListener() {
			private float upY;
			private float downY;
			private float moveY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// A dialog still showing from an earlier gesture is closed first, so only one
				// record dialog is ever on screen.
				case MotionEvent.ACTION_DOWN:
					if (recordDialog!=null && recordDialog.isShowing()){
						recordDialog.dismiss();
						recordButton.setText("");
						recordButton.setBackgroundResource(R.drawable.record1);
					}

					touchErrorFlag = 0;
					if (recordState != 1){
						try {
							showRecordDialog();

							// The file name is the current millisecond time plus a suffix, so each
							// press records into a new file.
							voiceFileName = System.currentTimeMillis() + "voice";
							voiceRecorder = new VoiceRecorder(voiceFileName);
							recordState = 1;
							recordButton.setText("");
							recordButton.setBackgroundResource(R.drawable.record3);

							voiceRecorder.start();
							encodedVoicePath = encodeText(voiceFileName);
							// The timer thread starts only after recordState is 1, because its
							// loop runs only while recordState stays 1.
							startRecording();

						}catch (Exception e){

							// Any failure while showing the dialog or starting the recorder lands
							// here. The toast points to missing recording permission, and the
							// recorder is stopped quietly.
							touchErrorFlag = 1;

							if (recordDialog.isShowing()){
								recordDialog.dismiss();
								recordButton.setText("");
								recordButton.setBackgroundResource(R.drawable.record1);
								Toast.makeText(ChatActivity.this, R.string.xn_toast_authority, Toast.LENGTH_SHORT).show();
							}

							try{
								voiceRecorder.stop();
								recordAmplitude = 0;
							}catch (Exception ee){
							}
						}
						downY = event.getY();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchErrorFlag==0)
					{
						moveY = event.getY();

						// Compares against the press position. For example, pressing at y=600 and
						// moving to y=450 is 150 px up, which is over 100, so the cancel image
						// replaces the volume image.
						if (downY - moveY > 100) {
							volumeImageView.setVisibility(View.GONE);
							cancelImageView.setVisibility(View.VISIBLE);

						}
						else if (downY - moveY <= 100) {
							volumeImageView.setVisibility(View.VISIBLE);
							cancelImageView.setVisibility(View.GONE);

						}
					}
					break;
				case MotionEvent.ACTION_UP:
					if (touchErrorFlag==0)
					{
						upY = event.getY();
						// Only a recording still in progress is finished here. If the timer
						// already auto-sent at 60 seconds, recordState is no longer 1 and release
						// does nothing.
						if (recordState == 1) {
							recordState = 2;
							if(recordDialog.isShowing()){
								recordDialog.dismiss();
								recordButton.setText("");
								recordButton.setBackgroundResource(R.drawable.record1);
							}

							try {
								voiceRecorder.stop();
								recordAmplitude = 0;
							}catch (Exception e){
							}

							// Under 0.6 s the recording is dropped silently. From 0.6 to under 1 s
							// it is dropped with the too-short tip. At 1 s or more it is uploaded
							// unless the finger ended more than 100 px above the press.
							if (recordVolume < 0.6){	//录音小于0.6秒
								recordState = 0;
							}else if (recordVolume < 1 && recordVolume >= 0.6){
								showTooShortTip();
								recordState = 0;
							}else if (recordVolume >= 1){
								if ((downY - upY) > 100) {//手指上滑，取消发送
								} else {
									VoiceUploader uploader = new VoiceUploader();
									try {
										uploader.uploadVoice(false, encodedVoicePath, ChatActivity.this);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					break;
				// Any other action, such as a cancelled gesture, closes the dialog, stops the
				// recorder and returns the button to idle without sending.
				default:
					recordDialog.dismiss();
					try {
						voiceRecorder.stop();
						recordAmplitude = 0;
					}catch (Exception e){

					}
					recordState = 0;
					recordButton.setText("");
					recordButton.setBackgroundResource(R.drawable.record1);
					break;
				}
				return true;	//消耗，不触发事件
			}
		});

		cometLightView = (ImageView)findViewById(R.id.iv_cometlight);
		mqttLightView = (ImageView)findViewById(R.id.iv_mqttlight);

		leaveMsgLayout = (FrameLayout)findViewById(R.id.leave_sf);
		tipTextView = (TextView)findViewById(R.id.fk_s);

		chatUserName = (TextView) findViewById(R.id.tv_chat_username);
		goodsLayout = (RelativeLayout) findViewById(R.id.fl_showgoods);
		goodsWebView = (WebView) findViewById(R.id.wv_goods);
		goodsImageView = (ImageView) findViewById(R.id.iv_goods);
		goodsNameView = (TextView) findViewById(R.id.tv_goodsname);
		goodsPriceView = (TextView) findViewById(R.id.tv_goodsprice);
		chatListView = (XNListView) findViewById(R.id.chatListView);

		plusButton = (ImageButton) findViewById(R.id.btn_plus);
		backButton = (ImageView) findViewById(R.id.sdt_chat_back);
		inputEditText = (EditText) findViewById(R.id.et_sendmessage);
		finishButton = (ImageView) findViewById(R.id.sdk_chat_finsh);


		// The link span setup runs once on a background thread. The flag is cleared right after
		// the thread starts, so later onCreate calls skip it.
		if (SessionInfo.connected){
			new Thread(new Runnable() {
				@Override
				public void run() {
					LinkSpanBuilder.getInstance().init(ConfigLoader.load(getApplication()), getApplication());
				}
			}).start();
			SessionInfo.connected = false;
		}

		// 记录屏幕宽和高,
		// 横屏时,将width设置为高,height设置为宽
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		// Swaps width and height with XOR so that width is always the shorter side. For example,
		// 1280 and 720 become 720 and 1280.
		if (screenWidth > screenHeight) {
			screenWidth = screenWidth ^ screenHeight;
			screenHeight = screenWidth ^ screenHeight;
			screenWidth = screenWidth ^ screenHeight;
		}

		// Takes the larger of the height/1280 and width/800 ratios and keeps it only if it is
		// below 1. For example, 480x800 gives 0.625 and 0.6, so the scale is 0.625, while 720x1280
		// gives 1.0, which is replaced by 0.6666….
		float s1 = (float) screenHeight / (float) 1280;
		float s2 = (float) screenWidth / (float) 800;
		screenScale = s1 > s2 ? s1 : s2;
		screenScale = screenScale < 1 ? screenScale : 0.66666666666f;

		// A transparent 80 px footer leaves empty space under the last message, so it is not
		// hidden behind the input bar.
		Button emptyFooter = new Button(this);
		emptyFooter.setBackgroundColor(Color.TRANSPARENT);
		emptyFooter.setHeight(80);
		emptyFooter.setWidth(android.view.ViewGroup.LayoutParams.FILL_PARENT);

		//ListView底部空白区域
		chatListView.addFooterView(emptyFooter);

		// Touching or dragging the list hides the soft keyboard and the emoji panel.
		chatListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					if (v.getId() == R.id.chatListView) {
						inputMethodManager.hideSoftInputFromWindow(
								inputEditText.getWindowToken(), 0);
						FaceRelativeLayout faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
						faceLayout.hideChooseLayout();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (v.getId() == R.id.chatListView) {
						inputMethodManager.hideSoftInputFromWindow(
								inputEditText.getWindowToken(), 0);
						FaceRelativeLayout faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
						faceLayout.hideChooseLayout();
					}
					break;
				case MotionEvent.ACTION_UP:
					v.getId();
					break;
				}
				// Returning false lets the list still scroll and handle clicks after the keyboard
				// is hidden.
				return false;
			}
		});

		// 关闭按钮事件,停止播放声音,关闭连接
		finishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing stops voice playback and the heartbeat, asks ConnectionManager to keep
				// the connection alive, frees the shared logo bitmap and finishes. onKeyDown
				// repeats the same steps for Back.
				ChatMessageAdapter.stopPlayback();
				HeartbeatMonitor.getInstance().stop();
				ConnectionManager.getInstance().keepAlive();
				if (SessionInfo.logo != null){
					SessionInfo.logo.recycle();
				}
				System.gc();
				finish();
			}
		});
		//初始化提示
		ChatActivity.showTip(true, 0);
		// 网络广播监听,启动登录
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(networkReceiver, intentFilter);

		// The title shows the province setting when one is set, and is blank otherwise.
		if (ChatManager.settings.getProvince() != null && ChatManager.settings.getProvince() != ""){
			chatUserName.setText(ChatManager.settings.getProvince());
		} else {
			chatUserName.setText("");
		}

		// The light showed the background service's push connection, which is not in this build.
		mqttLightView.setImageResource(R.drawable.red);
		mqttLightView.setVisibility(View.GONE);

		//版本信息
		chatUserName.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v){
				// A long press on the title toggles a version text in the tip bar. If the bar is
				// hidden, it is shown with that text. If the bar was opened by a long press, it is
				// hidden. If it was opened by showTip, the version text and the saved tip text
				// swap.
				currentTitle = tipTextView.getText().toString();
				if(leaveMsgLayout.getVisibility() == View.GONE){
					tipTextView.setText("云帆移动客服SDK版本号：1.1.0.20150812");
					leaveMsgLayout.setVisibility(View.VISIBLE);
					leaveMsgLayout.bringToFront();
					tipToggle = 8;
				} else if(leaveMsgLayout.getVisibility() == View.VISIBLE){
					if(tipToggle == 0){
						if(!currentTitle.equals("云帆移动客服SDK版本号：1.1.0.20150812")){
							savedTitle = tipTextView.getText().toString();
							tipTextView.setText("云帆移动客服SDK版本号：1.1.0.20150812");
						} else {
								tipTextView.setText(savedTitle);
						}
					} else {
						leaveMsgLayout.setVisibility(View.GONE);
					}
					tipToggle = 0;
				}
				return true;
			}
		});
		// The adapter is bound to the shared ChatManager.chatMessages list, so the send methods
		// only need to add to that list and notify the adapter.
		ChatManager.adapter = new ChatMessageAdapter(ChatActivity.this, ChatManager.chatMessages);
		chatListView.setAdapter(ChatManager.adapter);
		ChatManager.refreshChatList(ChatManager.pageSize, true);
	} //--end of onCreate();

	/**
	 * Connection state 0 shows a green light and any other value shows red. The view is static and
	 * may not be bound yet, hence the null check.
	 */
	public static void updateCometLight(int connectState){
		if(connectState == 0){
			if(cometLightView != null){
				cometLightView.setImageResource(R.drawable.green);
			}
		} else {
			if(cometLightView != null){
				cometLightView.setImageResource(R.drawable.red);
			}
		}
	}

	/**
	 * With show false the tip bar is hidden. Otherwise its text is set and the bar is brought to
	 * the front. Only tip 3 makes the text clickable, opening LeaveMsgActivity; every other tip
	 * clears clickability so an earlier listener stops firing.
	 */
	public static void showTip(boolean show, int whichTip){
		if(show){
			String contentString = "";
			if(whichTip == 0){
				contentString = "";
			} else if(whichTip == 1){
				contentString = "";
			} else if(whichTip == 2){
				contentString = "";
			} else if(whichTip == 3){
				contentString = "";
			} else if(whichTip == 4){
				contentString = "";
			} else if(whichTip == 5){
				contentString = "";
			} else if(whichTip == 6){
				contentString = "";
			} else if(whichTip == 7){
				contentString = "";
			}
			tipTextView.setText(contentString);
			leaveMsgLayout.setVisibility(View.VISIBLE);
			leaveMsgLayout.bringToFront();

			if(whichTip == 3){
				tipTextView.setClickable(true);
				tipTextView.setOnClickListener(new  View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(v.getContext(),LeaveMsgActivity.class);
						v.getContext().startActivity(i);
					}
				});
			} else {
				tipTextView.setClickable(false);
			}
		} else {
			leaveMsgLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same green-for-0, red-otherwise rule as updateCometLight, applied to the second light.
	 */
	public static void updateMqttLight(int connectState){
		if(connectState == 0){
			if(mqttLightView != null){
				mqttLightView.setImageResource(R.drawable.green);
			}
		} else {
			if(mqttLightView != null){
				mqttLightView.setImageResource(R.drawable.red);
			}
		}
	}

	/**
	 * Delegates to the current recorder, so it must only be called after voiceRecorder has been
	 * created on ACTION_DOWN.
	 */
	public final String encodeText(String voiceFilePathT) {
		String encodedPath = "";
		encodedPath = voiceRecorder.encodePath(voiceFilePathT);
		return encodedPath;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The request state is reset so the next chat screen starts its server lookup afresh.
		ServerLoader.getInstance().requestState = 0;
		if (SessionInfo.logo != null){
			SessionInfo.logo.recycle();
			System.gc();
		}
		// The database is closed on a background thread, and any error while closing is ignored.
		new Thread(){
			@Override
			public void run(){
				try{
					DatabaseManager.getInstance().closeDatabase();
				}catch(Exception e){
				}
			}
		}.start();
		unregisterReceiver(networkReceiver);
		ConnectionManager.getInstance().keepAlive();
	}

	/**
	 * 发送消息接口，列表中显示评价已提交提示
	 * 
	 */
	public final void sendTextMessage(final Context context, final String messageType,
			final String nickName, final String textMessage) {
		// A null text throws here, before the try. An empty text sends nothing.
		int len = textMessage.length();
		try{
			if (len > 0) {
				final ChatMessage message = new ChatMessage();
				if(ChatManager.busy)
				{
					// While ChatManager is busy, the timestamp is shifted by lastUpdateTime.
					message.setTimestamp(System.currentTimeMillis() + ChatManager.lastUpdateTime);
				}else{
					message.setTimestamp(System.currentTimeMillis());
				}
				// The status field carries the millisecond time as a string. dispatchMessage uses
				// it as the message id for the database row and the send request.
				message.setStatus(System.currentTimeMillis() + "");
				message.setReceiver(nickName);
				message.setSender("您的评价已提交.");
				message.setType(ChatManager.settings.getAddress());
				message.setFileName(ChatManager.settings.getDistrict());
				message.setGroupId(ChatManager.settings.getCity());
				message.setThumbnail(messageType);
				message.setText(ChatManager.settings.getText());
				message.setContent(ChatManager.settings.getMobile());
				message.setFlag(String.valueOf(0));
				// Flag 0 marks the message as not yet confirmed.
				message.setFilePath(ChatSessionLoader.userId);
				message.setMessageId(ConnectionManager.sessionId);
				// The message is shown at once, scrolled to the bottom, and then saved off the
				// main thread before sending starts.
				ChatManager.chatMessages.add(message);
				ChatManager.adapter.notifyDataSetChanged();//重新刷新列表UI
				chatListView.setSelection(chatListView.getCount() - 1);
				new Thread() {
					public void run(){
						ChatManager.chatDao.insertMessage(message);
					}
				}.start();
				// Always passes silent as false, so the list refresh after the reply is not
				// silent.
				dispatchMessage(context, textMessage, message, false);
			}
		}catch (Exception e){
		}
	}
	
	/**
	 * 发送文本消息接口(带附加参数)
	 * 
	 */
	public final void sendMessageWithDetails(final Context context, final String messageType,
			final String nickName, final String textMessage,
			final String senderAvatar, final String sourceUrl,
			final String senderName, final String productDescription,
			final String productTitle) {
		// Like sendTextMessage, but the text itself is the sender field, and type 2 also carries
		// avatar, source, channel, description and title for a product message.
		int len = textMessage.length();
		try{
			if (len > 0) {
				final ChatMessage message = new ChatMessage();
				if(ChatManager.busy)
				{
					message.setTimestamp(System.currentTimeMillis() + ChatManager.lastUpdateTime);
				}else{
					message.setTimestamp(System.currentTimeMillis());
				}
				message.setStatus(System.currentTimeMillis() + "");
				message.setReceiver(nickName);
				message.setSender(textMessage);
				message.setType(ChatManager.settings.getAddress());
				message.setFileName(ChatManager.settings.getDistrict());
				message.setGroupId(ChatManager.settings.getCity());
				message.setThumbnail(messageType);
				message.setText(ChatManager.settings.getText());
				message.setContent(ChatManager.settings.getMobile());
				message.setFlag(String.valueOf(0));
				// The extra product fields are set only for type 2, which dispatchMessage formats
				// with formatSendMessage.
				if (String.valueOf(2).equals(messageType)){
					message.setAvatar(senderAvatar);
					message.setSource(sourceUrl);
					message.setChannel(senderName);
					message.setRemark(productDescription);
					message.setTitle(productTitle);
				}
				message.setFilePath(ChatSessionLoader.userId);
				message.setMessageId(ConnectionManager.sessionId);
				ChatManager.chatMessages.add(message);
				ChatManager.adapter.notifyDataSetChanged();//重新刷新列表UI
				chatListView.setSelection(chatListView.getCount() - 1);
				new Thread() {
					public void run(){
						ChatManager.chatDao.insertMessage(message);
					}
				}.start();
				dispatchMessage(context, textMessage, message, false);
			}
		}catch (Exception e){
		}
	}
	/**
	 * 在这里完成请求和持久化消息
	 */
	public final void dispatchMessage(final Context chat, final String content, final ChatMessage message, final boolean silent) {
		// Writes the message's url, source url and length into its listChat row, matched by
		// message id and customer id, on a background thread.
		new Thread(){
			@Override
			public void run(){
				ChatDao chatDao = ChatManager.chatDao;
				String msgId = message.getStatus();
				String url = message.getNickname();
				String sourceUrl = message.getAvatar();
				String length = message.getDuration();
				String customerId = ChatManager.settings.getDistrict();
				SQLiteDatabase database = DatabaseManager.getInstance().openWritable();
				ContentValues values = new ContentValues();
				values.put("url", url);
				values.put("sourceurl", sourceUrl);
				values.put("length", length);
				database.update("listChat", values, "msgid=? and customerid=?", new String[]{msgId, customerId});
			}
		}.start();

		// Without a service handle, a server lookup is requested first. If the handle is still
		// null afterwards, the send stops with a toast and nothing is queued.
		if (SessionInfo.serviceHandle == null || SessionInfo.serviceHandle == ""){
			ServerLoader.getInstance().requestServers(chat, ChatManager.settings.getDistrict(), ChatManager.sessionConfig);
			if (SessionInfo.serviceHandle == null){
				Toast.makeText(chat, R.string.xn_toast_getservicefail, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// Created on the calling thread, so dispatchMessage must be called from a thread with a
		// Looper, normally the main thread. The retry calls made from here run on that same
		// thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 10:
					if (msg.obj.toString().length() == 0 || TextUtils.isEmpty(msg.obj.toString()) || !msg.obj.toString().startsWith("")){
						break;
					}
					try{
						Boolean result = false;
						// The reply is read as a JSON array whose first element is a Boolean. A
						// missing array or a non-Boolean first element counts as a refusal.
						JSONArray data = MessageParser.parseCometdArray(msg.obj.toString());
						if (data == null) {
							result = false;
						}else {
							try {
								result = (Boolean) data.get(0);
							} catch (Exception e) {
								result = false;
							}
						}
						result.toString();
						BusyFlag.waitWhileBusy();
						// On success, the customer's messages are set to status 2 first and this
						// message is then set to 1. The later write wins for this message, and the
						// list is reloaded.
						if (result) {
							retryState = 0;
							ChatManager.chatDao.updateSendStatusByCustomer(ChatManager.settings.getDistrict(), String.valueOf(2));					
							ChatManager.chatDao.updateSendStatusByMsgId(message.getStatus(),String.valueOf(1), ChatManager.settings.getDistrict());
							ChatManager.refreshChatList(ChatManager.pageSize, silent);
						}else if (retryState++ < 3) {
							ChatActivity.this.dispatchMessage(chat, content, message, silent);
						}else{
							// Refused again after three resends: the send failed.
							retryState = 0;
							sendEmptyMessage(20);
						}
					}catch (Exception e){
					}
					break;
				case 20:
					// Failure marks this message and the customer's other messages with status 2,
					// reloads the list and shows the send-failed toast.
					ChatManager.chatDao.updateSendStatusByMsgId(message.getStatus(),String.valueOf(2), ChatManager.settings.getDistrict());
					ChatManager.chatDao.updateSendStatusByCustomer(ChatManager.settings.getDistrict(), String.valueOf(2));	
					ChatManager.refreshChatList(ChatManager.pageSize, silent);
					Toast.makeText(chat, R.string.xn_toast_sendfail, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		
		// The message type picks how the content is packed. Type 1 is plain text, type 2 is a
		// product, type 5 is a file and type 6 is an image.
		String message_type = message.getThumbnail();
		if (String.valueOf(1).equals(message_type)) {
			// Replaces the "<" and "+" characters with the HTML numeric entities &#60; and &#43;
			// before the text goes into the request.
			currentParams = ChatMessageBuilder.getInstance().buildSendMessageParams(
					ChatManager.settings.getDistrict(), message.getSender().replace("<", "&#60;").replace("+", "&#43;"),
					message.getThumbnail());
			currentParams.add(new BasicNameValuePair("msgid", message.getStatus()));
		} else if (String.valueOf(2).equals(message_type)) {
			String contentParam = RequestFormatter.getInstance()
					.formatSendMessage(message.getNickname(), message.getStatus(), message.getAvatar(),
							message.getChannel(), message.getTitle(), message.getRemark());
			currentParams = ChatMessageBuilder.getInstance().buildSendMessageParams(
					ChatManager.settings.getDistrict(), contentParam, message_type);
		} else if (String.valueOf(5).equals(message_type)) {
			String contentParam = RequestFormatter.getInstance().formatFileMessage(
					message.getStatus(), content);
			currentParams = ChatMessageBuilder.getInstance().buildSendMessageParams(
					ChatManager.settings.getDistrict(),contentParam, message_type);
		} else if (String.valueOf(6).equals(message_type)){
			String contentParam = RequestFormatter.getInstance().formatImageMessage(
					message.getNickname(), message.getTitle(), message.getDuration(), message.getAvatar(), message.getStatus());
			currentParams = ChatMessageBuilder.getInstance().buildSendMessageParams(
					ChatManager.settings.getDistrict(),contentParam, message_type);
		}
		// Equal parameter lists are queued only once, so a resend of parameters still waiting is
		// not posted twice.
		if (!messageQueue.contains(currentParams)) {
			messageQueue.add(currentParams);
		}
		try {
			if (SessionInfo.serviceHandle != null){
				String handle = SessionInfo.serviceHandle.replace("flashgo", "");
				BusyFlag.waitWhileBusy();
	
				// The queue is flushed only in the last branch. If the connection is not usable, a
				// status request is made; if it is usable but has no session or client id, a login
				// is started; in both cases the parameters stay queued.
				if (!ConnectionManager.connectable){
					ChatSessionLoader.getInstance().requestStatus(chat, ChatManager.sessionConfig);
				}else {
					if (ConnectionManager.sessionId == null || ConnectionManager.clientId == null) {
						ConnectionManager.getInstance().login(chat);
					}else {
						if (messageQueue.size() != 0){
							for (int i = 0; i < messageQueue.size(); i++) {
								String msgKey = handle + ":"
										+ String.valueOf(messageQueue.get(i));
								BusyFlag.waitWhileBusy();
								HttpTaskRunner.getInstance().enqueuePost(
										new ProgressTicker(handler), handle,
										handler, messageQueue.get(i));
							}
							// Cleared after every entry has been handed to HttpTaskRunner. Each
							// post reports back through the handler above.
							messageQueue.clear();
						}
					}
				}
			}
		} catch (Exception e){
		}
	}

	/**
	 * 显示Dialog
	 */
	final void showRecordDialog(){
		// A new dialog is built for every recording and the countdown frame index is reset. The
		// dialog binds the volume and cancel images used by the touch handler and
		// updateVolumeIcon.
		recordDialog = new Dialog(this,R.style.DialogStyle);
		volumeFrameIndex = 0;

		recordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		recordDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		recordDialog.setContentView(R.layout.xn_dialog_myvioce);

		volumeImageView = (ImageView) recordDialog
				.findViewById(R.id.dialog_img);
		cancelImageView = (ImageView) recordDialog
				.findViewById(R.id.dialog_img2);

		// The dialog cannot be dismissed by the user directly; only the record button handler or
		// the timer closes it.
		recordDialog.setCanceledOnTouchOutside(false);
		recordDialog.setCancelable(false);

		recordDialog.show();

	}

	final void showTooShortTip(){
		// When no toast is held, a custom toast with an icon and the too-short text is built,
		// shown centered, and the reference is then dropped.
		if (shortToast != null){
			shortToast.cancel();
		}else {
			shortToast = new Toast(this);
			LinearLayout backView = new LinearLayout(this);
			backView.setOrientation(LinearLayout.VERTICAL);
			backView.setPadding(20, 20, 20, 20);
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.voice_to_short);
			TextView textView = new TextView(this);
			textView.setText(R.string.xn_tt_voicetip_tooshort);
			textView.setTextSize(14);
			textView.setTextColor(Color.WHITE);

			backView.addView(imageView);
			backView.addView(textView);
			backView.setGravity(Gravity.CENTER);
			backView.setBackgroundResource(R.drawable.record_bg);
			shortToast.setView(backView);
			shortToast.setGravity(Gravity.CENTER, 0, 0);
			shortToast.setDuration(200);
			shortToast.show();
			shortToast = null;
		}

	}

	//消息返回键事件监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back first tries to close the emoji panel. isBack is true only if hideChooseLayout
		// reports that it closed something.
		boolean isBack = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			FaceRelativeLayout faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
			isBack =  faceLayout.hideChooseLayout();	//切换到非表情界面
		}
		// When there was no panel to close, Back does the same teardown as the close button and
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isBack){
			ChatMessageAdapter.stopPlayback();
			HeartbeatMonitor.getInstance().stop();
			ConnectionManager.getInstance().keepAlive();
			if (SessionInfo.logo != null){
				SessionInfo.logo.recycle();
			}
			System.gc();
			finish();		//关闭Activity
		}
		// A Back that only closed the panel is consumed by returning true. Every other key, and a
		// Back that finished the activity, goes to the default handling.
		if(isBack != true){
			return super.onKeyDown(keyCode, event);
		}
		return isBack;
	}
	
	
	// 启动录音计时线程
	final void startRecording(){
		// A new thread is started per recording. It ends by itself once recordState leaves 1.
		recordThread = new Thread(recordRunnable);
		recordThread.start();
	}

	/**
	 * The timer thread counts seconds into recordVolume, and its Handler does the UI work on the
	 * main thread. Message 0 auto-sends, 1 refreshes the volume icon and 2 advances the countdown
	 * frames.
	 */
	private Runnable recordRunnable = new Runnable() {
		Handler handler = new Handler() {
			int amplitude = 0;
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: // 发送语音
					if (recordState == 1) {
						recordState = 2;
						if (recordDialog.isShowing()) {
							recordDialog.dismiss();
						}
						try {
							voiceRecorder.stop();
							recordAmplitude = 0;
						}catch (Exception e) {
						}

						if (recordVolume < 0.6) {
							// 录音时间小于0.6秒
							recordState = 0;
						}else if (recordVolume < 1 && recordVolume >= 0.6) {
							// 录音小于一秒大于0.6展示提示的toast
							showTooShortTip();
							recordState = 0;
						}else if (recordVolume >= 1) {
							recordButton.setText("");
							recordButton.setBackgroundResource(R.drawable.record1);
							recordButton.setBackgroundResource(R.drawable.record1);
							encodedVoicePath = encodeText(voiceFileName);

							VoiceUploader uploader = new VoiceUploader();
							try {
								uploader.uploadVoice(false, encodedVoicePath, ChatActivity.this);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				case 1:
					updateVolumeIcon();
					break;
				case 2: // 每5次切换一帧图标
					amplitude++;
					// Every fifth message advances one frame, up to ten frames. Messages come
					// about every 200 ms from 50 s on, so the ten frames count down one per second
					// until the 60 s auto-send.
					if (amplitude % 5 == 0 && volumeFrameIndex < 10) {
						volumeImageView.setImageResource(volumeIcons[volumeFrameIndex++%10]);
					}
					break;
				default:
					break;
				}
			}
		};

		@Override
		public void run() {
			// Restarts the count at 0 for each recording.
			recordVolume = 0;
			while (recordState == 1) {
				// From 50 s on, countdown ticks are sent instead of volume updates. At 60 s the
				// send message 0 is posted.
				if (recordVolume >= 50) {
					handler.sendEmptyMessage(2);
				}
				if (recordVolume >= 60) {
					// 发送录音
					handler.sendEmptyMessage(0);
				}else {
					try {
						// Each 200 ms sleep adds 0.2 s. For example, after 5 sleeps the count is
						// 1.0, which is long enough for release to send.
						Thread.sleep(200);
						recordVolume += 0.2;
						if (recordState == 1 && recordVolume < 50) {
							handler.sendEmptyMessage(1);
						}
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * The countdown frames run from ll9 down to ll0 and are shown in that order by the Handler.
	 */
	private int[] volumeIcons = new int[] { R.drawable.ll9, R.drawable.ll8,
			R.drawable.ll7, R.drawable.ll6, R.drawable.ll5, R.drawable.ll4,
			R.drawable.ll3, R.drawable.ll2, R.drawable.ll1, R.drawable.ll0 };

	/**
	 * Maps the recorder amplitude to one of seven icons, sy7 for the quietest and sy1 for the
	 * loudest. An amplitude of 10 or less, or one exactly on a boundary such as 1000, matches no
	 * branch and the previous icon stays.
	 */
	final void updateVolumeIcon(){
		recordAmplitude = voiceRecorder.getAmplitude();

		if (recordAmplitude > 10 && recordAmplitude < 5 * 200) {
			volumeImageView.setImageResource(R.drawable.sy7);
		} else if (recordAmplitude > 5 * 200 && recordAmplitude < 16 * 200) {
			volumeImageView.setImageResource(R.drawable.sy6);
		} else if (recordAmplitude > 16 * 200 && recordAmplitude < 25 * 200) {
			volumeImageView.setImageResource(R.drawable.sy5);
		} else if (recordAmplitude > 25 * 200 && recordAmplitude < 40 * 200) {
			volumeImageView.setImageResource(R.drawable.sy4);
		} else if (recordAmplitude > 40 * 200 && recordAmplitude < 70 * 200) {
			volumeImageView.setImageResource(R.drawable.sy3);
		} else if (recordAmplitude > 70 * 200 && recordAmplitude < 100 * 200) {
			volumeImageView.setImageResource(R.drawable.sy2);
		} else if (recordAmplitude > 100 * 200) {
			volumeImageView.setImageResource(R.drawable.sy1);
		}
	}
	
	/**
	 * On a connectivity change with a usable network, the server lookup is restarted. Losing the
	 * network turns the light red, shows tip 5 and clears the ServerLoader state flags. Screen-on
	 * reloads the list.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				connectivityManager = (ConnectivityManager)ChatActivity.this.
						getSystemService(Context.CONNECTIVITY_SERVICE);
				activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

				// A reconnect is attempted only when ChatManager is enabled; otherwise the
				// parameter-error toast is shown.
				if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
					// 有网络时,才修改状态
					if(ChatManager.enabled){
						//网络重连
						HeartbeatMonitor.getInstance().connected = true;
						ServerLoader.getInstance().requestServers(ChatActivity.this, ChatManager.settings.getDistrict(), ChatManager.sessionConfig);
					} else {
						Toast.makeText(ChatActivity.this, R.string.xn_toast_paramserror, Toast.LENGTH_SHORT).show();
					}

					
				} else {
					// 断网时,需要修改对话框状态的东西
					ChatActivity.updateCometLight(100);
					showTip(true,5);	//Disconnected
					// The heartbeat and ServerLoader flags are cleared so that the next
					// connectivity event starts login from the beginning.
					HeartbeatMonitor.getInstance().connected = false;
					ServerLoader.getInstance().loginReady = false;
					ServerLoader.getInstance().sessionReady = false;
					ServerLoader.getInstance().connected = false;
					ServerLoader.getInstance().paused = false;
				}
			}else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// 屏幕重新开启
				if (ChatManager.chatReady){
					// Refreshes only while chatReady is true, which onStop clears and onCreate and
					// onRestart set.
					ChatManager.refreshChatList(ChatManager.pageSize, true);
				}
			}
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the screen reloads the config, shows only the first page, and resets the
		// group's unread total to 0.
		ChatManager.initConfig(this);
		ChatManager.chatReady = true;
		ChatManager.pageSize = 1;
		ChatManager.refreshChatList(1, false);
		ChatManager.chatDao.updateGroupTotal(ChatManager.settings.getCity(), ChatManager.settings.getDistrict(), String.valueOf(0));
		// Broadcasts a total of 0 for this group, identified by its city setting, so that other
		// screens listening for this action can reset their counts.
		Intent intent = new Intent();
		intent.setAction("com.mitenia.msgbroadcast");
		String tempTotal = String.valueOf(0); // 消息总数
		String tempSettingId = ChatManager.settings.getCity(); // 组号
		intent.putExtra("total", tempTotal);
		intent.putExtra("settingid", tempSettingId);
		
		sendBroadcast(intent);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Cleared so that screen-on events while the chat is not visible do not reload the list.
		ChatManager.chatReady = false;
	}
}
