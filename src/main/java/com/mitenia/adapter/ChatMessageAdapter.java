/*
 * Binds a list of ChatMessage objects to chat rows for a list view, choosing each row's layout by
 * parsing the message's getReceiver string as a view type. Types 0 and 1 use the text_left and
 * text_right layouts, 2 and 3 the image_left and image_right layouts (GIFs go into a WebView), and
 * 5 the voice_right layout. getView inflates a row and its holder the first time, stores the
 * holder as the view's tag, and rebinds the same holder when the view is recycled. Text rows open
 * a copy popup on long press and can launch a component named by the shared settings. Voice clips
 * play through one static MediaPlayer, with static isPlaying, animation and playingImage fields
 * shared with the static stopPlayback.
 */
package com.mitenia.adapter;

import static com.mitenia.chat.ChatManager.settings;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.activity.XNDialogImageActivity;
import com.mitenia.chat.ChatManager;
import com.mitenia.imagecache.ImageLoader;
import com.mitenia.model.ChatMessage;
import com.mitenia.res.R;
import com.mitenia.voice.BusyFlag;
import com.mitenia.voice.LinkSpanBuilder;
import com.mitenia.voice.VoiceDownloadTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息适配器
 */
public final class ChatMessageAdapter extends BaseAdapter {
	/**
	 * The adapter keeps this reference, not a copy, so getCount and getView always read the
	 * caller's current list; the caller must call notifyDataSetChanged after changing it.
	 */
	private List<ChatMessage> messages;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * The voice icon whose animation is running for the current clip; stopPlayback, playVoice and
	 * the completion listener reset it to the idle drawable, and getView re-points it when a
	 * recycled row shows the playing clip.
	 */
	static ImageView playingImage;
	/**
	 * Animation drawable for the clip now playing; it is always replaced together with
	 * playingImage so the two refer to the same icon.
	 */
	static AnimationDrawable animation;
	/**
	 * Single player shared by every adapter instance; playVoice releases it and creates a new one
	 * before each clip, so at most one clip plays through it at a time.
	 */
	private static MediaPlayer player = new MediaPlayer();
	/**
	 * Maps a voice message's getNickname value to the local file path it was downloaded to, so a
	 * second tap plays the file without starting another download.
	 */
	private Map<String, String> voicePathCache = new HashMap<String, String>();
	/**
	 * Path passed to the most recent playVoice call; getView compares it with each voice row's
	 * local path to decide whether that row should show the running animation.
	 */
	private String playingUrl = "";
	/**
	 * Position of the row whose text was last copied and colored red; starts at 0, so a first copy
	 * from row 0 skips the reset of a previous highlight.
	 */
	private int selectedPosition = 0;
	/**
	 * Position of the voice row tapped last; a tap on the same row while a clip plays only stops
	 * playback instead of restarting it.
	 */
	private int lastPosition;
	/**
	 * Text view colored red by the last copy, kept so the next copy from another row can restore
	 * its plain text.
	 */
	private TextView lastTextView;
	/**
	 * Time of the last ACTION_DOWN on any GIF WebView; all rows share this field and touchUpTime,
	 * so a press on one row and a release on another are measured together.
	 */
	private long touchDownTime = 0;
	private long touchUpTime = 0;
	/**
	 * True from a successful player.start in playVoice until stopPlayback, a new playVoice or the
	 * completion listener clears it.
	 */
	static boolean isPlaying = false;

	/**
	 * The inflater is built once from the context and reused for every row; the context is also
	 * used to start activities and show toasts from row listeners.
	 */
	public ChatMessageAdapter(Context context, List<ChatMessage> messages) {
		this.messages = messages;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Cached views of a type 0 row, stored as the row's tag so recycled views skip findViewById.
	 */
	static final class LeftTextHolder {
		public RelativeLayout timeLayout;
		public TextView timeText;
		public TextView contentText;
		public ImageView headImage;
	}

	/**
	 * Cached views of a type 1 row, including the sending progress bar and failure icon driven by
	 * getFlag.
	 */
	static final class RightTextHolder {
		public RelativeLayout timeLayout;
		public TextView timeText;
		public TextView contentText;
		public ProgressBar sendingBar;
		public ImageView failedIcon;
	}

	/**
	 * Holder for type 2 rows, the image_left layout; it carries both an ImageView for still images
	 * and a WebView inside gifLayout for GIFs, and only one of the two is visible at a time.
	 */
	static final class RightImageHolder {
		public RelativeLayout timeLayout;
		public TextView timeText;
		public ImageView chatImage;
		public ImageView headImage;
		public WebView gifView;
		public RelativeLayout gifLayout;
	}

	/**
	 * Holder for type 3 rows, the image_right layout; the GIF and still-image parts each have
	 * their own progress bar and failure icon, chosen by getRemark when the send flag is applied.
	 */
	static final class RightImageHolder2 {
		public RelativeLayout timeLayout;
		public TextView timeText;
		public ImageView chatImage;
		public WebView gifView;
		public ProgressBar gifSendingBar;
		public ProgressBar imageSendingBar;
		public ImageView gifFailedIcon;
		public ImageView imageFailedIcon;
		public RelativeLayout gifLayout;
	}

	/**
	 * Holder for type 5 rows; voiceLayout is resized by duration and receives the click that plays
	 * the clip.
	 */
	static final class VoiceHolder {
		public RelativeLayout timeLayout;
		public RelativeLayout voiceLayout;
		public TextView lengthText;
		public TextView timeText;
		public ProgressBar sendingBar;
		public ImageView failedIcon;
		public ImageView voiceIcon;
	}

	/**
	 * Returns the text for a row's time header, or an empty string when the header should be
	 * hidden; callers hide timeLayout on an empty result. Timestamps are epoch milliseconds held
	 * as strings.
	 */
	@SuppressLint("SimpleDateFormat")
	private static String formatSendTime(String timestr, int index,
			List<ChatMessage> messages) {
		String timestamp = "";
		// A null string formats the current time with the 12-hour hh pattern; the other branches
		// use the 24-hour HH pattern.
		if (timestr == null) {
			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd hh:mm");
			timestamp = dateFormat.format(date);
		} else if (index > 0) {
			// Compares with the previous message in the list, so a header appears only when a gap
			// of more than 30000 ms separates two rows.
			long lastTime = messages.get(index - 1).getTimestamp();
			// Example: previous 1,000,000 and this one 1,025,000 give a gap of 25,000, so the
			// result stays empty and the header is hidden; 1,031,000 gives 31,000 and the time is
			// shown. A gap of exactly 30000 is hidden.
			if (Long.parseLong(timestr) - lastTime > 30000) {
				Long time = Long.parseLong(timestr);
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
				timestamp = sdf.format(new Date(time));
			}
		} else {
			// The first row has no predecessor, so it always shows its time.
			Long time = Long.parseLong(timestr);
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
			timestamp = sdf.format(new Date(time));
		}
		return timestamp;
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public Object getItem(int position) {
		return this.messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// The list view keeps one recycle pool per type; getItemViewType must return a value from
		// 0 to 7, and the types used here are 0, 1, 2, 3 and 5.
		return 8;
	}

	@Override
	public int getItemViewType(int position) {
		// The receiver string is the view type itself, for example "3" gives type 3.
		int type = 0;
		try {
			type = Integer.parseInt(this.messages.get(position).getReceiver());
		} catch (Exception e) {
			e.toString();
			// Any parse failure, including a null or non-numeric receiver, falls back to type 0,
			// the text_left layout.
			type = 0;
			BusyFlag.waitWhileBusy();
		}
		return type;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Builds or rebinds one row. When convertView is null the layout for the type is inflated
		// and a new holder is filled and tagged; otherwise the holder is read back from the tag
		// and every per-message field is set again, since a recycled view still shows the previous
		// message.
		final ChatMessage message = this.messages.get(position);
		LeftTextHolder leftTextHolder = null;
		RightTextHolder rightTextHolder = null;
		RightImageHolder leftImageHolder = null;
		RightImageHolder2 rightImageHolder = null;
		VoiceHolder viewHolder = null;
		String timestr = String.valueOf(message.getTimestamp());
		String timestamp = "";
		String msg = "";
		int type = 0;
		// An empty or null receiver gives type 0; a non-empty value is parsed directly, so it must
		// be numeric here.
		if (!TextUtils.isEmpty(message.getReceiver())) {
			type = Integer.parseInt(message.getReceiver());
		} else {
			type = 0;
		}

		// Types other than 0, 1, 2, 3 and 5 reach the default branch in both switches and return
		// convertView without binding anything.
		if (convertView == null) {
			switch (type) {
			// Type 0: text_left layout with an avatar, a time header and the message text from
			// getSender.
			case 0:
				convertView = this.inflater.inflate(
						R.layout.xn_chatting_item_msg_text_left, null);
				leftTextHolder = new LeftTextHolder();
				leftTextHolder.timeText = (TextView) convertView
						.findViewById(R.id.tv_lt_sendtime);
				leftTextHolder.contentText = (TextView) convertView
						.findViewById(R.id.tv_chatcontent);
				leftTextHolder.timeLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl_lefttext_sendtime);
				leftTextHolder.headImage = (ImageView) convertView
						.findViewById(R.id.div_userhead);

				/* 设置消息的长按事件 */
				leftTextHolder.contentText.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View paramView) {
						// The receiver is parsed again as the popup's type, which decides whether
						// the popup is nudged right (0) or left (1) of the anchor's center.
						showCopyPopup(context, paramView, Integer.parseInt(message
								.getReceiver()), position);
						return true;
					}
				});

				// 客服头像显示
				if (message.getCategory() != null && message.getCategory() != "") {
					String msgg = "usericon，chatma1：" + message.getLevel() + message.getCategory();
					BusyFlag.waitWhileBusy();
					// getCategory is used as the avatar URL; the check above skips loading when it
					// is null.
					loadUserAvatar(message.getCategory(), leftTextHolder.headImage);
				}

				// 发送时间显示以及处理
				timestamp = formatSendTime(timestr, position, this.messages);
				// An empty header string hides the whole time row instead of leaving a blank line.
				if ("".equals(timestamp) || timestamp == null) {
					leftTextHolder.timeText.setText(timestamp);
					leftTextHolder.timeLayout.setVisibility(View.GONE);
				} else {
					leftTextHolder.timeLayout.setVisibility(View.VISIBLE);
					leftTextHolder.timeText.setText(timestamp);
				}
				// 处理超链接
				if (!TextUtils.isEmpty(message.getSender())) {
					// With a non-empty link keyword configured, text containing it gets a click
					// handler that opens a configured component; text without it keeps automatic
					// linkification.
					if (settings.getLinkKeyword() != null && !"".equals(settings.getLinkKeyword())) {
						if (message.getSender().contains(settings.getLinkKeyword())) {
							// Turning the auto-link mask off keeps Linkify from adding its own
							// link spans, so taps on the text reach the click listener set next.
							leftTextHolder.contentText.setAutoLinkMask(0);
							leftTextHolder.contentText.setFocusable(true);
							leftTextHolder.contentText.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View paramView) {
									// settings.getPosition and getNote serve as the package and
									// class name of the component to start; if either is null or
									// empty the click does nothing.
									if(settings.getPosition() != null && settings.getPosition() != "" && settings.getNote() != null && settings.getNote() != ""){
										ComponentName cn = new ComponentName(settings.getPosition(), settings.getNote());
										try {
											Intent intent = new Intent();
											intent.setComponent(cn);
											String url = message.getSender().substring(message.getSender().indexOf(settings.getLinkKeyword()));
											if(url.contains(" ")){
												url = url.substring(0,
														url.indexOf(" "));
											}
											intent.putExtra("url", url);
											// getFileName and settings.getZipCode travel as the
											// "customerid" and "customername" extras alongside the
											// extracted URL.
											intent.putExtra("customerid", message.getFileName());
											intent.putExtra("customername", settings.getZipCode());
											context.startActivity(intent);
										} catch (Exception e) {
											// Any failure to resolve or start the component, such
											// as no activity matching it, shows a short toast
											// instead of crashing.
											Toast.makeText(context, R.string.xn_tt_openspecifiedactivity_fail, Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
						} else {
							// Without the keyword in the text, Linkify.ALL lets the TextView link
							// web addresses, phone numbers and similar patterns by itself.
							leftTextHolder.contentText.setAutoLinkMask(Linkify.ALL);
						}
						// LinkSpanBuilder produces the spannable shown in the row, given both the
						// text and the keyword.
						SpannableString ss = LinkSpanBuilder.getInstance()
								.formatTextWithLink(this.context, message.getSender(),
										settings.getLinkKeyword());
						leftTextHolder.contentText.setText(ss);
					} else {
						// With no keyword configured, every text row uses plain linkification and
						// formatText without a keyword.
						leftTextHolder.contentText.setAutoLinkMask(Linkify.ALL);
						SpannableString ss = LinkSpanBuilder.getInstance()
								.formatText(this.context, message.getSender());
						leftTextHolder.contentText.setText(ss);
					}
				} else {
					// An empty or null message shows as an empty bubble rather than leaving a
					// previous value.
					leftTextHolder.contentText.setText("");
				}
				// Storing the holder as the tag is what lets the recycled branch below cast getTag
				// back to LeftTextHolder.
				convertView.setTag(leftTextHolder);
				break;
			// Type 1: text_right layout with a time header, the text and send-state indicators.
			case 1:
				convertView = this.inflater.inflate(
						R.layout.xn_chatting_item_msg_text_right, null);
				rightTextHolder = new RightTextHolder();
				rightTextHolder.timeText = (TextView) convertView
						.findViewById(R.id.tv_rt_sendtime);
				rightTextHolder.contentText = (TextView) convertView
						.findViewById(R.id.sdk_tv_chatcontent);
				rightTextHolder.timeLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl_righttext_sendtime);
				rightTextHolder.sendingBar = (ProgressBar) convertView
						.findViewById(R.id.pb_text);
				rightTextHolder.failedIcon = (ImageView) convertView
						.findViewById(R.id.iv_rt_false);

				// 设置消息的长按事件
				rightTextHolder.contentText
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View arg0) {
								showCopyPopup(context, arg0, Integer.parseInt(message.getReceiver()),position);
								return true;
							}
						});

				// 发送时间显示以及处理
				timestamp = formatSendTime(timestr, position, this.messages);
				// Same header rule as the other rows: an empty string hides the time row.
				if (null == timestamp || "".equals(timestamp)) {
					rightTextHolder.timeText.setText(timestamp);
					rightTextHolder.timeLayout.setVisibility(View.GONE);
				} else {
					rightTextHolder.timeLayout.setVisibility(View.VISIBLE);
					rightTextHolder.timeText.setText(timestamp);
				}

				// 处理超链接
				if (settings.getLinkKeyword() != null && !"".equals(settings.getLinkKeyword())) {
					if (message.getSender().contains(settings.getLinkKeyword())) {
						rightTextHolder.contentText.setAutoLinkMask(0);
						rightTextHolder.contentText.setFocusable(true);
						rightTextHolder.contentText.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View paramView) {
								if(settings.getPosition() != null && settings.getPosition() != "" && settings.getNote() != null && settings.getNote() != ""){
									ComponentName cn = new ComponentName(settings.getPosition(), settings.getNote());
									try {
										Intent intent = new Intent();
										intent.setComponent(cn);
										String url = message.getSender().substring(message.getSender().indexOf(settings.getLinkKeyword()));
										if(url.contains(" ")){
											url = url.substring(0,url.indexOf(" "));
										}
										intent.putExtra("url", url);
										intent.putExtra("customerid", message.getFileName());
										intent.putExtra("customername", settings.getZipCode());
										context.startActivity(intent);
									} catch (Exception e) {
										Toast.makeText(context, R.string.xn_tt_openspecifiedactivity_fail, Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
					} else {
						rightTextHolder.contentText.setAutoLinkMask(Linkify.ALL);
					}
					SpannableString ss = LinkSpanBuilder.getInstance().formatTextWithLink(this.context,message.getSender(), settings.getLinkKeyword());
					rightTextHolder.contentText.setText(ss);
				} else {
					rightTextHolder.contentText.setAutoLinkMask(Linkify.ALL);
					SpannableString ss = LinkSpanBuilder.getInstance().formatText(this.context,message.getSender());
					rightTextHolder.contentText.setText(ss);
				}
				
				// Flag 0 shows the sending spinner, 1 hides both indicators and 2 shows the
				// failure icon; any other value leaves both as the layout or a previous message
				// set them.
				if (message.getFlag() != null) {
					switch (Integer.parseInt(message.getFlag())) {
					case 0:
						rightTextHolder.sendingBar.setVisibility(View.VISIBLE);
						rightTextHolder.failedIcon.setVisibility(View.GONE);
						break;
					case 1:
						rightTextHolder.sendingBar.setVisibility(View.GONE);
						rightTextHolder.failedIcon.setVisibility(View.GONE);
						break;
					case 2:
						rightTextHolder.sendingBar.setVisibility(View.GONE);
						rightTextHolder.failedIcon.setVisibility(View.VISIBLE);
						break;
					}
				}
				convertView.setTag(rightTextHolder);
				break;
			// Type 2: image_left layout with an avatar; the message is shown either as a GIF in a
			// WebView or as a still image loaded into chatImage.
			case 2:
				convertView = this.inflater.inflate(
						R.layout.xn_chatting_item_msg_image_left, null);
				leftImageHolder = new RightImageHolder();
				leftImageHolder.timeText = (TextView) convertView
						.findViewById(R.id.tv_li_sendtime);
				leftImageHolder.chatImage = (ImageView) convertView
						.findViewById(R.id.l_tv_chatimage);
				leftImageHolder.timeLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl_leftimg_sendtime);
				leftImageHolder.headImage = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				leftImageHolder.gifView = (WebView) convertView
						.findViewById(R.id.l_web_view);
				leftImageHolder.gifLayout = (RelativeLayout) convertView
						.findViewById(R.id.l_rl_wv);
				// The transparent color set next replaces this drawable as the WebView's
				// background.
				leftImageHolder.gifView.setBackgroundResource(R.drawable.l2);
				leftImageHolder.gifView.setBackgroundColor(0x00000000);

				// 客服头像显示
				if (message.getCategory() != null && message.getCategory() != "") {
					String msgg = "usericon，chatma2：" + message.getLevel() + message.getCategory();
					BusyFlag.waitWhileBusy();
					loadUserAvatar(message.getCategory(), leftImageHolder.headImage);
				}

				// 发送时间显示以及处理
				timestamp = formatSendTime(timestr, position, this.messages);
				if (null == timestamp || "".equals(timestamp)) {
					leftImageHolder.timeText.setText(timestamp);
					leftImageHolder.timeLayout.setVisibility(View.GONE);
				} else {
					leftImageHolder.timeLayout.setVisibility(View.VISIBLE);
					leftImageHolder.timeText.setText(timestamp);
				}

				String extention = message.getRemark();
				// A GIF is assumed when getAvatar ends with "gif", whatever getRemark says;
				// otherwise getRemark must equal "gif". Example: avatar "x.png" with remark "gif"
				// still takes the WebView path. getAvatar must be non-null here.
				if ("gif".equals(message.getAvatar().endsWith("gif") ? "gif"
						: extention)) {
					leftImageHolder.chatImage.setVisibility(View.GONE);
					leftImageHolder.gifLayout.setVisibility(View.VISIBLE);
					// An empty URL is loaded before the new page is set up.
					leftImageHolder.gifView.loadUrl("");
					leftImageHolder.gifView.getSettings().setJavaScriptEnabled(true);
					// LOAD_CACHE_ELSE_NETWORK lets the WebView reuse a cached copy of the image
					// instead of fetching it again on each rebind.
					leftImageHolder.gifView.getSettings().setCacheMode(
							WebSettings.LOAD_CACHE_ELSE_NETWORK);
					// Returning true after loading the URL in the same view keeps any navigation
					// inside this WebView instead of handing it to another app.
					leftImageHolder.gifView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							view.loadUrl(url);
							return true;
						}
					});
					String imageurl = message.getAvatar();
					// The image is wrapped in a small page whose img tag is 100% wide, so the GIF
					// scales to the WebView's width; htmlEncode keeps quotes in the URL from
					// breaking the src attribute.
					String data = "<HTML><body bgcolor='#f3f3f3'><div align=center><IMG style='width:100%;'"
							+ "src='" + TextUtils.htmlEncode(imageurl) + "'/>" + "</div></body></html>";
					leftImageHolder.gifView.loadDataWithBaseURL(null, data,
							"text/html", "UTF-8", null);
					// WebView has no plain click listener for this, so a tap is detected from the
					// time between down and up events.
					leftImageHolder.gifView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View paramView,
								MotionEvent paramMotionEvent) {
							switch (paramMotionEvent.getAction()) {
							case MotionEvent.ACTION_DOWN:
								touchDownTime = System.currentTimeMillis();
								break;
							case MotionEvent.ACTION_UP:
								touchUpTime = System.currentTimeMillis();
								// A press shorter than 1000 ms counts as a tap and opens
								// XNDialogImageActivity; for example 300 ms opens it, while a 1500
								// ms press does not.
								if ((touchUpTime - touchDownTime) < 1000) {
									BusyFlag.waitWhileBusy();
									Intent intent = new Intent(context,
											XNDialogImageActivity.class);
									intent.putExtra("extension",
											message.getRemark());
									intent.putExtra("url",
											message.getAvatar());
									try {
										// An empty getSource, or an exception while reading it,
										// sends the literal "22" as "locationurl"; a null source
										// is passed through as null because "".equals(null) is
										// false.
										if (!"".equals(message
												.getSource())) {
											intent.putExtra(
													"locationurl",
													message.getSource());
										} else {
											intent.putExtra(
													"locationurl", "22");
										}
									} catch (Exception e) {
										intent.putExtra("locationurl",
												"22");
									}
									context.startActivity(intent);
								}
								break;
							default:
								break;
							}
							// Returning false leaves the event to the WebView, so it can still
							// scroll and handle the touch itself.
							return false;
						}
					});
				} else {
					leftImageHolder.gifLayout.setVisibility(View.GONE);
					leftImageHolder.chatImage.setVisibility(View.VISIBLE);
					// The placeholder is set before loading so a recycled or slow row never shows
					// a stale image.
					leftImageHolder.chatImage
							.setImageResource(R.drawable.pic_icon);
					leftImageHolder.chatImage
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(
											context,
											XNDialogImageActivity.class);
									intent.putExtra("extension",
											message.getRemark());
									intent.putExtra("url",
											message.getAvatar());
									try {
										if (!"".equals(message
												.getSource())) {
											intent.putExtra(
													"locationurl",
													message.getSource());
										} else {
											intent.putExtra(
													"locationurl", "22");
										}
									} catch (Exception e) {
										intent.putExtra("locationurl",
												"22");
									}
									context.startActivity(intent);
								}
							});
					// getBody equal to 1 loads getAvatar, any other value or null loads
					// getNickname; a non-null body must parse as an integer.
					String width = message.getBody();
					if (width != null && Integer.parseInt(width) == 1) {
						ChatManager.loadImage(this.context,
								message.getAvatar(), leftImageHolder.chatImage);
					} else {
						ChatManager.loadImage(this.context,
								message.getNickname(), leftImageHolder.chatImage);
					}
				}
				convertView.setTag(leftImageHolder);
				break;
			// Type 3: image_right layout; the GIF or still image comes from the message, and the
			// GIF and still-image parts carry separate send indicators.
			case 3:
				convertView = this.inflater.inflate(
						R.layout.xn_chatting_item_msg_image_right, null);
				rightImageHolder = new RightImageHolder2();
				rightImageHolder.timeText = (TextView) convertView
						.findViewById(R.id.tv_ri_sendtime);
				rightImageHolder.chatImage = (ImageView) convertView
						.findViewById(R.id.i_tv_chatimage);
				rightImageHolder.timeLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl_rightimg_sendtime);
				rightImageHolder.gifSendingBar = (ProgressBar) convertView
						.findViewById(R.id.pb_image);
				rightImageHolder.imageSendingBar = (ProgressBar) convertView
						.findViewById(R.id.pb_imagei);
				rightImageHolder.gifFailedIcon = (ImageView) convertView
						.findViewById(R.id.iv_ri_false);
				rightImageHolder.imageFailedIcon = (ImageView) convertView
						.findViewById(R.id.iv_ri_falsei);
				rightImageHolder.gifView = (WebView) convertView
						.findViewById(R.id.r_web_view);
				rightImageHolder.gifLayout = (RelativeLayout) convertView
						.findViewById(R.id.r_rl_wv);

				// 发送时间显示以及处理
				timestamp = formatSendTime(timestr, position, this.messages);
				if (null == timestamp || "".equals(timestamp)) {
					rightImageHolder.timeText.setText(timestamp);
					rightImageHolder.timeLayout.setVisibility(View.GONE);
				} else {
					rightImageHolder.timeLayout.setVisibility(View.VISIBLE);
					rightImageHolder.timeText.setText(timestamp);
				}

				// Here only getRemark decides GIF display, unlike type 2, which also checks the
				// avatar's ending.
				if ("gif".equals(message.getRemark())) {
					rightImageHolder.chatImage.setVisibility(View.GONE);
					rightImageHolder.gifLayout.setVisibility(View.VISIBLE);
					rightImageHolder.gifView.loadUrl("");
					rightImageHolder.gifView.getSettings().setJavaScriptEnabled(true);
					rightImageHolder.gifView.getSettings().setCacheMode(
							WebSettings.LOAD_CACHE_ELSE_NETWORK);
					rightImageHolder.gifView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							view.loadUrl(url);
							return true;
						}
					});
					String url = "";
					url = message.getAvatar();
					if (url.endsWith("gif")) {
						url = "file://" + url;
					}
					String data = "<HTML><body bgcolor='#f3f3f3'><div align=center><IMG style='width:100%;'src='"
							+ TextUtils.htmlEncode(url) + "'/>" + "</div></body></html>";
					rightImageHolder.gifView.loadDataWithBaseURL(null, data,
							"text/html", "UTF-8", null);
					rightImageHolder.gifView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View paramView,
								MotionEvent paramMotionEvent) {
							switch (paramMotionEvent.getAction()) {
							case MotionEvent.ACTION_DOWN:
								touchDownTime = System.currentTimeMillis();
								break;
							case MotionEvent.ACTION_UP:
								touchUpTime = System.currentTimeMillis();
								if ((touchUpTime - touchDownTime) < 1000) {
									BusyFlag.waitWhileBusy();
									Intent intent = new Intent(context,
											XNDialogImageActivity.class);
									intent.putExtra("extension",
											message.getRemark());
									intent.putExtra("url",
											message.getAvatar());
									try {
										if (!"".equals(message
												.getSource())) {
											intent.putExtra(
													"locationurl",
													message.getSource());
										} else {
											intent.putExtra(
													"locationurl", "22");
										}
									} catch (Exception e) {
										intent.putExtra("locationurl",
												"22");
									}
									context.startActivity(intent);
								}
								break;
							default:
								break;
							}
							return false;
						}
					});
				} else {
					rightImageHolder.gifLayout.setVisibility(View.GONE);
					rightImageHolder.chatImage.setVisibility(View.VISIBLE);
					rightImageHolder.chatImage.setImageResource(R.drawable.pic_icon);
					// A non-empty getNickname is loaded as the image source; an empty one keeps
					// the placeholder. getNickname must be non-null here.
					if (!message.getNickname().equals("")) {
						ChatManager.loadImage(this.context,
								message.getNickname(), rightImageHolder.chatImage);
					} else {
						rightImageHolder.chatImage
								.setImageResource(R.drawable.pic_icon);
					}
					rightImageHolder.chatImage
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									BusyFlag.waitWhileBusy();
									Intent intent = new Intent(
											context,
											XNDialogImageActivity.class);
									intent.putExtra("extension",
											message.getRemark());
									intent.putExtra("url",
											message.getAvatar());
									try {
										if (!"".equals(message
												.getSource())) {
											intent.putExtra(
													"locationurl",
													message.getSource());
										} else {
											intent.putExtra(
													"locationurl", "22");
										}
									} catch (Exception e) {
										intent.putExtra("locationurl",
												"22");
									}
									context.startActivity(intent);
								}
							});
				}
				msg = "entity.getFlag()1:" + message.getFlag();
				BusyFlag.waitWhileBusy();
				// The flag drives four indicators: GIF rows use the GIF spinner and failure icon,
				// other rows the image ones, and the other pair is always hidden so a recycled row
				// shows just one state.
				if (message.getFlag() != null) {
					switch (Integer.parseInt(message.getFlag())) {
					case 0:
						if (message.getRemark().equals("gif")) {
							rightImageHolder.gifSendingBar.setVisibility(View.VISIBLE);
							rightImageHolder.gifFailedIcon.setVisibility(View.GONE);
							rightImageHolder.imageSendingBar.setVisibility(View.GONE);
							rightImageHolder.imageFailedIcon.setVisibility(View.GONE);
						} else {
							rightImageHolder.gifSendingBar.setVisibility(View.GONE);
							rightImageHolder.gifFailedIcon.setVisibility(View.GONE);
							rightImageHolder.imageSendingBar.setVisibility(View.VISIBLE);
							rightImageHolder.imageFailedIcon.setVisibility(View.GONE);
						}
						break;
					case 1:
						if (message.getRemark().equals("gif")) {
							rightImageHolder.gifSendingBar.setVisibility(View.GONE);
							rightImageHolder.gifFailedIcon.setVisibility(View.GONE);
							rightImageHolder.imageSendingBar.setVisibility(View.GONE);
							rightImageHolder.imageFailedIcon.setVisibility(View.GONE);
						} else {
							rightImageHolder.gifSendingBar.setVisibility(View.GONE);
							rightImageHolder.gifFailedIcon.setVisibility(View.GONE);
							rightImageHolder.imageSendingBar.setVisibility(View.GONE);
							rightImageHolder.imageFailedIcon.setVisibility(View.GONE);
						}
						break;
					case 2:
						if (message.getRemark().equals("gif")) {
							rightImageHolder.gifSendingBar.setVisibility(View.GONE);
							rightImageHolder.gifFailedIcon.setVisibility(View.VISIBLE);
							rightImageHolder.imageSendingBar.setVisibility(View.GONE);
							rightImageHolder.imageFailedIcon.setVisibility(View.GONE);
						} else {
							rightImageHolder.gifSendingBar.setVisibility(View.GONE);
							rightImageHolder.gifFailedIcon.setVisibility(View.GONE);
							rightImageHolder.imageSendingBar.setVisibility(View.GONE);
							rightImageHolder.imageFailedIcon.setVisibility(View.VISIBLE);
						}
						break;
					}
				}
				convertView.setTag(rightImageHolder);
				break;
			// Type 5: voice_right layout; the bubble's width grows with duration and a tap plays
			// the clip, downloading it first when needed.
			case 5:
				convertView = this.inflater.inflate(
						R.layout.xn_chatting_item_msg_voice_right, null);
				final VoiceHolder voiceHolder=new VoiceHolder();
				voiceHolder.timeText = (TextView) convertView
						.findViewById(R.id.tv_rv_sendtime);
				voiceHolder.lengthText = (TextView) convertView
						.findViewById(R.id.tv_length_r);
				voiceHolder.voiceLayout = (RelativeLayout) convertView
						.findViewById(R.id.i_tv_chatcc);
				voiceHolder.timeLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl_rightvoice_sendtime);
				voiceHolder.sendingBar = (ProgressBar) convertView
						.findViewById(R.id.pb_voice);
				voiceHolder.failedIcon = (ImageView) convertView
						.findViewById(R.id.iv_rv_false);
				voiceHolder.voiceIcon = (ImageView) convertView
						.findViewById(R.id.iv_chatting_r);
				// The layout params are changed in place and set back so the new width is applied.
				ViewGroup.LayoutParams rlvoice = voiceHolder.voiceLayout
						.getLayoutParams();

				// Width in pixels by duration: under 10 gives 120, 10 to 29 gives 160, 30 or more
				// gives 220; for example "15" gives 160. A null duration keeps the layout's width;
				// a non-numeric one throws.
				if (message.getDuration() != null) {
					if (Integer.parseInt(message.getDuration()) < 10) {
						rlvoice.width = 120;
						voiceHolder.voiceLayout.setLayoutParams(rlvoice);
					} else if (Integer.parseInt(message.getDuration()) >= 10
							&& Integer.parseInt(message.getDuration()) < 30) {
						rlvoice.width = 160;
						voiceHolder.voiceLayout.setLayoutParams(rlvoice);
					} else if (Integer.parseInt(message.getDuration()) >= 30) {
						rlvoice.width = 220;
						voiceHolder.voiceLayout.setLayoutParams(rlvoice);
					}
				}
				// The duration is shown with a ″ mark; a null duration shows as "null″ ".
				voiceHolder.lengthText.setText(message.getDuration() + "″ ");
				// 发送时间显示以及处理
				timestamp = formatSendTime(timestr, position, this.messages);
				if (null == timestamp || "".equals(timestamp)) {
					voiceHolder.timeText.setText(timestamp);
					voiceHolder.timeLayout.setVisibility(View.GONE);
				} else {
					voiceHolder.timeLayout.setVisibility(View.VISIBLE);
					voiceHolder.timeText.setText(timestamp);
				}
				// 语音播放
				final String voicePath = message.getNickname();
				String path = "";
				// The local file name is derived from getNickname. Names not ending in ".amr" and
				// longer than 10 characters keep their last 10 characters plus ".amr"; example:
				// "abcdefghijklmnop" gives "/xnlocalstorage/recordaudio/ghijklmnop.amr".
				if (!voicePath.endsWith(".amr")) {
					int length = voicePath.length();
					if (length > 10) {
						path = voicePath.substring(voicePath.length()
								- 10, voicePath.length());
						path = "/xnlocalstorage/recordaudio/" + path + ".amr";
					} else {
						// Names of 10 characters or fewer use getSource as the path instead.
						path = message.getSource();
					}
				} else {
					// Names ending in ".amr" keep the part from their last "/", slash included,
					// under the recordaudio folder; the value must contain a "/" or substring
					// throws.
					path = "/xnlocalstorage/recordaudio/"
							+ voicePath.substring(voicePath.lastIndexOf("/"));
				}
				// The derived path is made absolute under external storage; this is where a
				// downloaded clip is looked up and what the cache maps to.
				final String localPath = Environment
						.getExternalStorageDirectory()
						+ path;
				ImageView imgView = (ImageView) voiceHolder.voiceLayout
						.findViewById(R.id.iv_chatting_r);
				// Rows for any clip other than the playing one show the idle icon, which also
				// clears an animation left on a recycled view.
				if (!playingUrl.equals(localPath)) {
					imgView.setImageResource(R.drawable.qw);
				} else {
					// When this row's clip is playing, its animation is restarted and the static
					// fields point at this view, so stopPlayback and completion reset the icon
					// that is actually on screen.
					if (isPlaying) {
						imgView.setImageResource(R.drawable.voice_anim);
						AnimationDrawable ccAnimationDrawable = (AnimationDrawable) imgView
								.getDrawable();
						ccAnimationDrawable.start();
						animation = ccAnimationDrawable;
						playingImage = imgView;
					}
				}

				voiceHolder.voiceLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The icon is looked up from the clicked view, so playback
								// animates the view the user tapped.
								ImageView imgView = (ImageView) view
										.findViewById(R.id.iv_chatting_r);
								
								// 使用内存中的缓存路径，不用每次都下载语音文件
								if (isPlaying) {
									// Any running clip is stopped first, whichever row it belongs
									// to.
									stopPlayback();
									// Tapping the row that started the running clip only stops it;
									// a different row goes on to play its own clip.
									if(lastPosition != position){
										// A flag other than 1 plays getSource directly; flag 1
										// plays the downloaded copy. The flag must be non-null and
										// numeric when the row is tapped.
										if (Integer.parseInt(message.getFlag()) != 1) {
											playVoice(message.getSource(), imgView);
										} else {
											// A cached path skips the download and plays at once.
											if(voicePathCache.containsKey(voicePath)){
												playVoice(voicePathCache.get(voicePath), imgView);
											}else{
												// The download runs in VoiceDownloadTask; its
												// callback caches the local path and plays it, so
												// playback starts only after the download reports it
												// has finished.
												VoiceDownloadTask downloadTask = new VoiceDownloadTask(
														new VoiceDownloadTask.DownloadCallback() {
															@Override
															public void onDownloadFinished() {
																// Caching by getNickname means later taps on any row
																// with the same value reuse this path.
																voicePathCache.put(voicePath, localPath);
																playVoice(localPath,imgView);
															}
														});
												downloadTask.execute(voicePath);
											}
										}
									}
								}else{
									// With nothing playing, the tap always starts this row's clip,
									// using the same source rules as above.
									if (Integer.parseInt(message.getFlag()) != 1) {
										playVoice(message.getSource(), imgView);
									} else {
										if(voicePathCache.containsKey(voicePath)){
											playVoice(voicePathCache.get(voicePath),imgView);
										}else{
											VoiceDownloadTask downloadTask = new VoiceDownloadTask(
													new VoiceDownloadTask.DownloadCallback() {
														@Override
														public void onDownloadFinished() {
															voicePathCache.put(voicePath, localPath);
															playVoice(localPath,imgView);
														}
													});
											downloadTask.execute(voicePath);
										}
									}
								}
								// Recorded after every tap so the next tap can tell a repeat on
								// the same row from a tap on another.
								lastPosition = position;
							}
						});
				// 语音发送状态
				if (message.getFlag() != null) {
					msg = "entity.getFlag():" + message.getFlag();
					BusyFlag.waitWhileBusy();
					// Same send-state mapping as text rows: 0 spinner, 1 nothing, 2 failure icon.
					switch (Integer.parseInt(message.getFlag())) {
					case 0:
						voiceHolder.sendingBar.setVisibility(View.VISIBLE);
						voiceHolder.failedIcon.setVisibility(View.GONE);
						break;
					case 1:
						voiceHolder.sendingBar.setVisibility(View.GONE);
						voiceHolder.failedIcon.setVisibility(View.GONE);
						break;
					case 2:
						voiceHolder.sendingBar.setVisibility(View.GONE);
						voiceHolder.failedIcon.setVisibility(View.VISIBLE);
						break;
					}
				}
				convertView.setTag(voiceHolder);
				break;
			// Unhandled types leave a new convertView null.
			default:
				break;
			}
		} else {
			// Recycled row: the cast of getTag is valid because the list view only hands back
			// views created for the same type from getItemViewType.
			switch (type) {
			case 0:
				// Every field set in the new-row branch is set again here, since the view still
				// shows the previous message.
				leftTextHolder = (LeftTextHolder) convertView.getTag();
				// The click listener is cleared first, so text without the keyword does not keep a
				// previous message's link handler.
				leftTextHolder.contentText.setOnClickListener(null);

				// 设置消息的长按事件
				leftTextHolder.contentText
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View arg0) {
								showCopyPopup(context, arg0, Integer
										.parseInt(message.getReceiver()), position);
								return true;
							}
						});

				// With an avatar URL the image is loaded; without one the default kefu drawable
				// replaces the previous row's avatar.
				if (message.getCategory() != null && message.getCategory() != "") {
					String msgg = "usericon，chatma3：" + message.getLevel() + message.getCategory();
					BusyFlag.waitWhileBusy();
					loadUserAvatar(message.getCategory(), leftTextHolder.headImage);
				} else {
					leftTextHolder.headImage.setImageResource(R.drawable.kefu);
				}
				// 发送时间显示以及处理
				timestamp = formatSendTime(timestr, position, this.messages);
				if (null == timestamp || "".equals(timestamp)) {
					leftTextHolder.timeText.setText(timestamp);
					leftTextHolder.timeLayout.setVisibility(View.GONE);
				} else {
					leftTextHolder.timeLayout.setVisibility(View.VISIBLE);
					leftTextHolder.timeText.setText(timestamp);
				}

				// 处理超链接
				if (!TextUtils.isEmpty(message.getSender())) {
					// Link handling as in the new-row branch, rebound for this message.
					if (settings.getLinkKeyword() != null && !"".equals(settings.getLinkKeyword())) {
						if (message.getSender().contains(settings.getLinkKeyword())) {
							leftTextHolder.contentText.setAutoLinkMask(0);
							leftTextHolder.contentText.setFocusable(true);
							leftTextHolder.contentText.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View paramView) {
									if(settings.getPosition() != null && settings.getPosition() != "" && settings.getNote() != null && settings.getNote() != ""){
										ComponentName cn = new ComponentName(settings.getPosition(), settings.getNote());
										try {
											Intent intent = new Intent();
											intent.setComponent(cn);
											String url = message.getSender().substring(message.getSender().indexOf(settings.getLinkKeyword()));
											if(url.contains(" ")){
												url = url.substring(0,
														url.indexOf(" "));
											}
											intent.putExtra("url", url);
											intent.putExtra("customerid", message.getFileName());
											intent.putExtra("customername", settings.getZipCode());
											context.startActivity(intent);
										} catch (Exception e) {
											Toast.makeText(context, R.string.xn_tt_openspecifiedactivity_fail, Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
						} else {
							leftTextHolder.contentText.setAutoLinkMask(Linkify.ALL);
						}
						SpannableString ss = LinkSpanBuilder.getInstance()
								.formatTextWithLink(this.context, message.getSender(),
										settings.getLinkKeyword());
						leftTextHolder.contentText.setText(ss);
					} else {
						leftTextHolder.contentText.setAutoLinkMask(Linkify.ALL);
						SpannableString ss = LinkSpanBuilder.getInstance()
								.formatText(this.context, message.getSender());
						leftTextHolder.contentText.setText(ss);
					}
				} else {
					leftTextHolder.contentText.setText("");
				}
				break;
			case 1:
				rightTextHolder = (RightTextHolder) convertView.getTag();
				// Cleared for the same reason as type 0: a previous message's link handler must
				// not stay on text without the keyword.
				rightTextHolder.contentText.setOnClickListener(null);

				// 设置消息的长按事件
				rightTextHolder.contentText
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View arg0) {
								showCopyPopup(context, arg0, Integer
										.parseInt(message.getReceiver()), position);
								return true;
							}
						});

				// 发送时间显示以及处理
				timestamp = formatSendTime(timestr, position, this.messages);
				if (null == timestamp || "".equals(timestamp)) {
					rightTextHolder.timeText.setText(timestamp);
					rightTextHolder.timeLayout.setVisibility(View.GONE);
				} else {
					rightTextHolder.timeLayout.setVisibility(View.VISIBLE);
					rightTextHolder.timeText.setText(timestamp);
				}

				// 处理超链接
				if (settings.getLinkKeyword() != null && !"".equals(settings.getLinkKeyword())) {
					// As in the new-row branch, getSender must be non-null here when a keyword is
					// configured.
					if (message.getSender().contains(settings.getLinkKeyword())) {
						rightTextHolder.contentText.setAutoLinkMask(0);
						rightTextHolder.contentText.setFocusable(true);
						rightTextHolder.contentText.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View paramView) {
								if(settings.getPosition() != null && settings.getPosition() != "" && settings.getNote() != null && settings.getNote() != ""){
									ComponentName cn = new ComponentName(settings.getPosition(), settings.getNote());
									try {
										Intent intent = new Intent();
										intent.setComponent(cn);
										String url = message.getSender().substring(message.getSender().indexOf(settings.getLinkKeyword()));
										if(url.contains(" ")){
											url = url.substring(0,url.indexOf(" "));
										}
										intent.putExtra("url", url);
										intent.putExtra("customerid", message.getFileName());
										intent.putExtra("customername", settings.getZipCode());
										context.startActivity(intent);
									} catch (Exception e) {
										Toast.makeText(context, R.string.xn_tt_openspecifiedactivity_fail, Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
					} else {
						rightTextHolder.contentText.setAutoLinkMask(Linkify.ALL);
					}
					SpannableString ss = LinkSpanBuilder.getInstance().formatTextWithLink(this.context,message.getSender(), settings.getLinkKeyword());
					rightTextHolder.contentText.setText(ss);
				} else {
					rightTextHolder.contentText.setAutoLinkMask(Linkify.ALL);
					SpannableString ss = LinkSpanBuilder.getInstance().formatText(this.context,message.getSender());
					rightTextHolder.contentText.setText(ss);
				}

				// The send state is reapplied so a recycled row does not show the previous
				// message's spinner or failure icon.
				if (message.getFlag() != null) {
					msg = "entity.getFlag():" + message.getFlag();
					BusyFlag.waitWhileBusy();
					switch (Integer.parseInt(message.getFlag())) {
					case 0:
						rightTextHolder.sendingBar.setVisibility(View.VISIBLE);
						rightTextHolder.failedIcon.setVisibility(View.GONE);
						break;
					case 1:
						rightTextHolder.sendingBar.setVisibility(View.GONE);
						rightTextHolder.failedIcon.setVisibility(View.GONE);
						break;
					case 2:
						rightTextHolder.sendingBar.setVisibility(View.GONE);
						rightTextHolder.failedIcon.setVisibility(View.VISIBLE);
						break;
					}
				}
				break;
			case 2:
				// Recycled type 2 row; the avatar, header, GIF or still image and listeners are
				// all rebound.
				leftImageHolder = (RightImageHolder) convertView.getTag();

				// 客服头像显示
				if (message.getCategory() != null && message.getCategory() != "") {
					String msgg = "usericon，chatma4：" + message.getLevel() + message.getCategory();
					BusyFlag.waitWhileBusy();
					loadUserAvatar(message.getCategory(), leftImageHolder.headImage);
				} else {
					// Resetting to kefu keeps the previous message's avatar off this row when the
					// new message has none.
					leftImageHolder.headImage.setImageResource(R.drawable.kefu);
				}

				// 发送时间处理
				timestamp = formatSendTime(timestr, position, this.messages);
				if (null == timestamp || "".equals(timestamp)) {
					leftImageHolder.timeText.setText(timestamp);
					leftImageHolder.timeLayout.setVisibility(View.GONE);
				} else {
					leftImageHolder.timeLayout.setVisibility(View.VISIBLE);
					leftImageHolder.timeText.setText(timestamp);
				}

				String extention = message.getRemark();
				// Same GIF test as the new-row branch: an avatar ending in "gif" wins over
				// getRemark.
				if ("gif".equals(message.getAvatar().endsWith("gif") ? "gif"
						: extention)) {
					leftImageHolder.chatImage.setVisibility(View.GONE);
					leftImageHolder.gifLayout.setVisibility(View.VISIBLE);
					leftImageHolder.gifView.loadUrl("");
					leftImageHolder.gifView.getSettings().setJavaScriptEnabled(true);
					leftImageHolder.gifView.getSettings().setCacheMode(
							WebSettings.LOAD_CACHE_ELSE_NETWORK);
					leftImageHolder.gifView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							view.loadUrl(url);
							return true;
						}
					});
					String imageurl = message.getAvatar();
					String data = "<HTML><body bgcolor='#f3f3f3'><div align=center><IMG style='width:100%;'"
							+ "src='" + TextUtils.htmlEncode(imageurl) + "'/>" + "</div></body></html>";
					leftImageHolder.gifView.loadDataWithBaseURL(null, data,
							"text/html", "UTF-8", null);
					leftImageHolder.gifView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View paramView,
								MotionEvent paramMotionEvent) {
							switch (paramMotionEvent.getAction()) {
							case MotionEvent.ACTION_DOWN:
								touchDownTime = System.currentTimeMillis();
								break;
							case MotionEvent.ACTION_UP:
								touchUpTime = System.currentTimeMillis();
								if ((touchUpTime - touchDownTime) < 1000) {
									BusyFlag.waitWhileBusy();
									Intent intent = new Intent(context,
											XNDialogImageActivity.class);
									intent.putExtra("extension",
											message.getRemark());
									intent.putExtra("url",
											message.getAvatar());
									try {
										if (!"".equals(message
												.getSource())) {
											intent.putExtra(
													"locationurl",
													message.getSource());
										} else {
											intent.putExtra(
													"locationurl", "22");
										}
									} catch (Exception e) {
										intent.putExtra("locationurl",
												"22");
									}
									context.startActivity(intent);
								}
								break;
							default:
								break;
							}
							return false;
						}
					});
				} else {
					leftImageHolder.gifLayout.setVisibility(View.GONE);
					leftImageHolder.chatImage.setVisibility(View.VISIBLE);
					leftImageHolder.chatImage
							.setImageResource(R.drawable.pic_icon);
					leftImageHolder.chatImage
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(
											context,
											XNDialogImageActivity.class);
									intent.putExtra("extension",
											message.getRemark());
									intent.putExtra("url",
											message.getAvatar());
									try {
										if (!"".equals(message
												.getSource())) {
											intent.putExtra(
													"locationurl",
													message.getSource());
										} else {
											intent.putExtra(
													"locationurl", "22");
										}
									} catch (Exception e) {
										intent.putExtra("locationurl",
												"22");
									}
									context.startActivity(intent);
								}
							});
					// getBody equal to 1 picks getAvatar, anything else getNickname, as in the
					// new-row branch.
					String bcc = message.getBody();
					if (bcc != null && Integer.parseInt(bcc) == 1) {
						ChatManager.loadImage(this.context,
								message.getAvatar(), leftImageHolder.chatImage);
					} else {
						ChatManager.loadImage(this.context,
								message.getNickname(), leftImageHolder.chatImage);
					}
				}
				break;
			case 3:
				// Recycled type 3 row, rebound with the same rules as the new-row branch.
				rightImageHolder = (RightImageHolder2) convertView
						.getTag();

				// 发送时间显示以及处理
				timestamp = formatSendTime(timestr, position, this.messages);
				if (null == timestamp || "".equals(timestamp)) {
					rightImageHolder.timeText.setText(timestamp);
					rightImageHolder.timeLayout.setVisibility(View.GONE);
				} else {
					rightImageHolder.timeLayout.setVisibility(View.VISIBLE);
					rightImageHolder.timeText.setText(timestamp);
				}

				// Only getRemark decides GIF display for these rows.
				if ("gif".equals(message.getRemark())) {
					rightImageHolder.chatImage.setVisibility(View.GONE);
					rightImageHolder.gifLayout.setVisibility(View.VISIBLE);
					rightImageHolder.gifView.loadUrl("");
					rightImageHolder.gifView.getSettings().setJavaScriptEnabled(true);
					rightImageHolder.gifView.getSettings().setCacheMode(
							WebSettings.LOAD_CACHE_ELSE_NETWORK);
					rightImageHolder.gifView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							view.loadUrl(url);
							return true;
						}
					});
					String url = "";
					url = message.getAvatar();
					if (url.endsWith("gif")) {
						url = "file://" + url;
					}
					String data = "<HTML><body bgcolor='#f3f3f3'><div align=center><IMG style='width:100%;'src='"
							+ TextUtils.htmlEncode(url) + "'/>" + "</div></body></html>";
					rightImageHolder.gifView.loadDataWithBaseURL(null, data,
							"text/html", "UTF-8", null);
					rightImageHolder.gifView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View paramView,
								MotionEvent paramMotionEvent) {
							switch (paramMotionEvent.getAction()) {
							case MotionEvent.ACTION_DOWN:
								touchDownTime = System.currentTimeMillis();
								break;
							case MotionEvent.ACTION_UP:
								touchUpTime = System.currentTimeMillis();
								if ((touchUpTime - touchDownTime) < 1000) {
									BusyFlag.waitWhileBusy();
									Intent intent = new Intent(context,
											XNDialogImageActivity.class);
									intent.putExtra("extension",
											message.getRemark());
									intent.putExtra("url",
											message.getAvatar());
									try {
										if (!"".equals(message
												.getSource())) {
											intent.putExtra(
													"locationurl",
													message.getSource());
										} else {
											intent.putExtra(
													"locationurl", "22");
										}
									} catch (Exception e) {
										intent.putExtra("locationurl",
												"22");
									}
									context.startActivity(intent);
								}
								break;
							default:
								break;
							}
							return false;
						}
					});
				} else {
					rightImageHolder.gifLayout.setVisibility(View.GONE);
					rightImageHolder.chatImage.setVisibility(View.VISIBLE);
					rightImageHolder.chatImage.setImageResource(R.drawable.pic_icon);
					// Placeholder stays when getNickname is empty; otherwise the image is loaded
					// over it.
					if (!message.getNickname().equals("")) {
						ChatManager.loadImage(this.context,
								message.getNickname(), rightImageHolder.chatImage);
					} else {
						rightImageHolder.chatImage
								.setImageResource(R.drawable.pic_icon);
					}
					rightImageHolder.chatImage
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									BusyFlag.waitWhileBusy();
									Intent intent = new Intent(
											context,
											XNDialogImageActivity.class);
									intent.putExtra("extension",
											message.getRemark());
									intent.putExtra("url",
											message.getAvatar());
									try {
										if (!"".equals(message
												.getSource())) {
											intent.putExtra(
													"locationurl",
													message.getSource());
										} else {
											intent.putExtra(
													"locationurl", "22");
										}
									} catch (Exception e) {
										intent.putExtra("locationurl",
												"22");
									}
									context.startActivity(intent);
								}
							});
				}
				msg = "entity.getFlag()1:" + message.getFlag();
				BusyFlag.waitWhileBusy();
				// All four indicators are set for each known flag so the recycled row shows only
				// the new message's state.
				if (message.getFlag() != null) {
					switch (Integer.parseInt(message.getFlag())) {
					case 0:
						if (message.getRemark().equals("gif")) {
							rightImageHolder.gifSendingBar.setVisibility(View.VISIBLE);
							rightImageHolder.gifFailedIcon.setVisibility(View.GONE);
							rightImageHolder.imageSendingBar.setVisibility(View.GONE);
							rightImageHolder.imageFailedIcon.setVisibility(View.GONE);
						} else {
							rightImageHolder.gifSendingBar.setVisibility(View.GONE);
							rightImageHolder.gifFailedIcon.setVisibility(View.GONE);
							rightImageHolder.imageSendingBar.setVisibility(View.VISIBLE);
							rightImageHolder.imageFailedIcon.setVisibility(View.GONE);
						}
						
						break;
					case 1:
						if (message.getRemark().equals("gif")) {
							rightImageHolder.gifSendingBar.setVisibility(View.GONE);
							rightImageHolder.gifFailedIcon.setVisibility(View.GONE);
							rightImageHolder.imageSendingBar.setVisibility(View.GONE);
							rightImageHolder.imageFailedIcon.setVisibility(View.GONE);
						} else {
							rightImageHolder.gifSendingBar.setVisibility(View.GONE);
							rightImageHolder.gifFailedIcon.setVisibility(View.GONE);
							rightImageHolder.imageSendingBar.setVisibility(View.GONE);
							rightImageHolder.imageFailedIcon.setVisibility(View.GONE);
						}
						break;
					case 2:
						if (message.getRemark().equals("gif")) {
							rightImageHolder.gifSendingBar.setVisibility(View.GONE);
							rightImageHolder.gifFailedIcon.setVisibility(View.VISIBLE);
							rightImageHolder.imageSendingBar.setVisibility(View.GONE);
							rightImageHolder.imageFailedIcon.setVisibility(View.GONE);
						} else {
							rightImageHolder.gifSendingBar.setVisibility(View.GONE);
							rightImageHolder.gifFailedIcon.setVisibility(View.GONE);
							rightImageHolder.imageSendingBar.setVisibility(View.GONE);
							rightImageHolder.imageFailedIcon.setVisibility(View.VISIBLE);
						}
						break;
					}
				}
				break;
			case 5:
				// Recycled voice row; length, header, width, icon state, click handler and send
				// state are all rebound.
				viewHolder = (VoiceHolder) convertView.getTag();
				// The length text is set before the width is changed; both come from getDuration.
				viewHolder.lengthText.setText(message.getDuration() + "″ ");
				// 发送时间显示以及处理
				timestamp = formatSendTime(timestr, position, this.messages);
				if (null == timestamp || "".equals(timestamp)) {
					viewHolder.timeText.setText(timestamp);
					viewHolder.timeLayout.setVisibility(View.GONE);
				} else {
					viewHolder.timeLayout.setVisibility(View.VISIBLE);
					viewHolder.timeText.setText(timestamp);
				}

				ViewGroup.LayoutParams rlvoiceO = viewHolder.voiceLayout
						.getLayoutParams();
				// Same width buckets as the new-row branch: 120, 160 or 220 pixels for durations
				// below 10, from 10 to 29, and 30 or more.
				if (message.getDuration() != null) {
					if (Integer.parseInt(message.getDuration()) < 10) {
						rlvoiceO.width = 120;
						viewHolder.voiceLayout.setLayoutParams(rlvoiceO);
					} else if (Integer.parseInt(message.getDuration()) >= 10
							&& Integer.parseInt(message.getDuration()) < 30) {
						rlvoiceO.width = 160;
						viewHolder.voiceLayout.setLayoutParams(rlvoiceO);
					} else if (Integer.parseInt(message.getDuration()) >= 30) {
						rlvoiceO.width = 220;
						viewHolder.voiceLayout.setLayoutParams(rlvoiceO);
					}
				}

				// 语音播放
				final String voicePathO = message.getNickname();
				String pathO = "";
				// This check only requires the name to end in "amr", without the dot used in the
				// new-row branch.
				if (!voicePathO.endsWith("amr")) {
					int length = voicePathO.length();
					if (length > 10) {
						pathO = voicePathO.substring(voicePathO.length()
								- 10, voicePathO.length());
						pathO = "/xnlocalstorage/recordaudio/" + pathO + ".amr";
					} else {
						pathO = message.getSource();
					}
				} else {
					pathO = "/xnlocalstorage/recordaudio/"
							+ voicePathO.substring(voicePathO.lastIndexOf("/"));
				}
				// Absolute path under external storage, compared with playingUrl and used as the
				// cache value after a download.
				final String localPathO = Environment
						.getExternalStorageDirectory()
						+ pathO;
				ImageView imgViewO = (ImageView) viewHolder.voiceLayout
						.findViewById(R.id.iv_chatting_r);
				// A recycled view may still show the animation of a clip from another row, so the
				// idle icon is set unless this row's clip is playing.
				if (!playingUrl.equals(localPathO)) {
					imgViewO.setImageResource(R.drawable.qw);
				} else {
					if (isPlaying) {
						imgViewO.setImageResource(R.drawable.voice_anim);
						AnimationDrawable ccAnimationDrawableO = (AnimationDrawable) imgViewO
								.getDrawable();
						ccAnimationDrawableO.start();
						animation = ccAnimationDrawableO;
						playingImage = imgViewO;
					}
				}

				viewHolder.voiceLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Taking the icon from the tapped view keeps the animation on the
								// row the user sees.
								ImageView imgView = (ImageView) view
										.findViewById(R.id.iv_chatting_r);
								
								// 使用内存中的缓存路径，不用每次都下载语音文件
								if (isPlaying) {
									// Stopping first makes a tap on a playing row act as a stop
									// and a tap elsewhere switch clips.
									stopPlayback();
									if(lastPosition != position){
										if (Integer.parseInt(message.getFlag()) != 1) {
											playVoice(message.getSource(), imgView);
										} else {
											if(voicePathCache.containsKey(voicePathO)){
												playVoice(voicePathCache.get(voicePathO), imgView);
											}else{
												VoiceDownloadTask downloadTask = new VoiceDownloadTask(
														new VoiceDownloadTask.DownloadCallback() {
															@Override
															public void onDownloadFinished() {
																// The download result is cached under this row's
																// getNickname before playback starts.
																voicePathCache.put(voicePathO, localPathO);
																playVoice(localPathO,imgView);
															}
														});
												downloadTask.execute(voicePathO);
											}
										}
									}
								}else{
									if (Integer.parseInt(message.getFlag()) != 1) {
										playVoice(message.getSource(), imgView);
									} else {
										if(voicePathCache.containsKey(voicePathO)){
											playVoice(voicePathCache.get(voicePathO), imgView);
										}else{
											VoiceDownloadTask downloadTask = new VoiceDownloadTask(
													new VoiceDownloadTask.DownloadCallback() {
														@Override
														public void onDownloadFinished() {
															voicePathCache.put(voicePathO, localPathO);
															playVoice(localPathO,imgView);
														}
													});
											downloadTask.execute(voicePathO);
										}
									}
								}
								// Updated on every tap, as in the new-row handler.
								lastPosition = position;
							}
						});
				// 语音发送状态
				if (message.getFlag() != null) {
					msg = "entity.getFlag():" + message.getFlag();
					BusyFlag.waitWhileBusy();
					// Flag 0, 1 and 2 map to spinner, nothing and failure icon; other values leave
					// the indicators unchanged.
					switch (Integer.parseInt(message.getFlag())) {
					case 0:
						viewHolder.sendingBar.setVisibility(View.VISIBLE);
						viewHolder.failedIcon.setVisibility(View.GONE);
						break;
					case 1:
						viewHolder.sendingBar.setVisibility(View.GONE);
						viewHolder.failedIcon.setVisibility(View.GONE);
						break;
					case 2:
						viewHolder.sendingBar.setVisibility(View.GONE);
						viewHolder.failedIcon.setVisibility(View.VISIBLE);
						break;
					}
				}
				break;
			default:
				break;
			}
		}
		return convertView;
	}

	/**
	 * Shows a small popup with a copy button above the long-pressed text. On copy it colors the
	 * anchor's text red, puts the trimmed text on the clipboard and restores the row copied
	 * before.
	 */
	public void showCopyPopup(final Context context, final View anchor,
			int type, final int position) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.xn_popupwindow_copy, null);
		final PopupWindow popupwindow = new PopupWindow(layout,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Focusable plus outside-touchable lets a tap outside or the back key close the popup.
		popupwindow.setFocusable(true);
		popupwindow.setOutsideTouchable(true);
		popupwindow.update();
		// A background drawable is set because the popup only reacts to outside touches when it
		// has one.
		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		// 获取anchor在屏幕中的绝对位置
		int[] location = new int[2];
		// Screen coordinates are used because showAtLocation places the popup relative to the
		// whole window.
		anchor.getLocationOnScreen(location);

		// Measuring with UNSPECIFIED gives the popup's natural size before it is shown, needed to
		// center it and lift it above the anchor.
		layout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		final int viewHeight = layout.getMeasuredHeight();
		final int widthpop = layout.getMeasuredWidth();
		int left = 0;
		// Example: anchor x 100 and width 200 with popup width 120 gives 100 - 60 + 100 + 16 = 156
		// for type 0 and 124 for type 1; other types place it at x 0.
		if (type == 0) {// 左边
			left = location[0] - widthpop / 2 + anchor.getWidth() / 2 + 16;
		} else if (type == 1) {
			left = location[0] - widthpop / 2 + anchor.getWidth() / 2 - 16;
		}
		// The popup's top goes four fifths of its height above the anchor's top; example: anchor y
		// 500 and popup height 100 give y 420, so it overlaps the anchor's top by 20.
		popupwindow.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, left, location[1] - viewHeight * 4 / 5);
		Button copybt = (Button) layout.findViewById(R.id.btn_copytext);
		copybt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When a different row was highlighted before, its text view is given back its
				// plain string, which drops the red foreground span.
				if (selectedPosition != position && lastTextView != null) {
					String oldStr = lastTextView.getText().toString();
					SpannableStringBuilder ssbOld = new SpannableStringBuilder(oldStr);
					// 设置字体颜色、背景色
					ssbOld.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.xn_transparent)), 0, oldStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 重新设置TextView文本
					lastTextView.setText(oldStr);
				}
				// The copied text is the anchor's visible text, so link spans and other styling
				// are lost.
				String text = ((TextView)anchor).getText().toString();
				SpannableStringBuilder ssb = new SpannableStringBuilder(text);
				// The whole text is colored red to mark it as the copied text until another row is
				// copied.
				ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.xn_red)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				@SuppressWarnings("deprecation")
				ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				((TextView)anchor).setText(ssb);
				// Leading and trailing whitespace is trimmed before the text goes to the
				// clipboard; the row keeps it.
				cm.setText(text.trim());
				// Recorded so the next copy from another row knows which text view to restore.
				selectedPosition = position;
				lastTextView = (TextView)anchor;
				popupwindow.dismiss();
			}
		});
	}

	/**
	 * Stops the current clip and resets its icon; it does nothing unless isPlaying is true, which
	 * also protects animation and playingImage from being read before any clip has played.
	 */
	public static void stopPlayback() {
		if (isPlaying) {
			if (player.isPlaying()) {
				player.stop();
			}
			isPlaying = false;
			// The static animation and icon set by playVoice or getView are reset together with
			// the player.
			animation.stop();
			playingImage.setImageResource(R.drawable.qw);
		}
	}

	/**
	 * Plays the file or URL at path and animates imageView. Any running clip is stopped first,
	 * then a new player is built so the data source can be set on a fresh object. The shared state
	 * changes only after start succeeds.
	 */
	private void playVoice(String path, ImageView imageView) {
		// Stopping any running clip first means at most one clip and one animation are active.
		if (isPlaying) {
			if (player.isPlaying()) {
				player.stop();
			}
			isPlaying = false;
			animation.stop();
			playingImage.setImageResource(R.drawable.qw);
		}
		if (!isPlaying) {
			// The animation starts before prepare, so the user sees a response while a slow source
			// is prepared.
			imageView.setImageResource(R.drawable.voice_anim);
			AnimationDrawable animationDrawable = (AnimationDrawable) imageView
					.getDrawable();
			animationDrawable.start();
			// The previous player is released and replaced because a used MediaPlayer cannot take
			// a new data source without a reset.
			player.release();
			player = new MediaPlayer();
			try {
				// prepare runs synchronously on the calling thread; only IOException is caught
				// below, so other exceptions from these calls propagate.
				player.setDataSource(path);
				player.prepare();
				player.start();
				// State is recorded only after start succeeds, so a failed source never marks a
				// clip as playing.
				isPlaying = true;
				playingUrl = path;
				playingImage = imageView;
				animation = animationDrawable;
				// On natural completion the flag clears and the animation and icon return to idle
				// through the static fields.
				player.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						if (isPlaying) {
							isPlaying = false;
						}
						animation.stop();
						playingImage.setImageResource(R.drawable.qw);
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
				// On failure the new animation stops and the tapped icon goes back to idle.
				animationDrawable.stop();
				imageView.setImageResource(R.drawable.qw);
				// The previous clip's static animation and icon are also reset; if that throws, as
				// when no clip has played yet and they are null, a short toast is shown instead.
				try {
					animation.stop();
					playingImage.setImageResource(R.drawable.qw);
				} catch (Exception e1) {
					// 0 is the value of Toast.LENGTH_SHORT.
					Toast.makeText(context, R.string.xn_toast_filempty, 0).show();
				}
			}
		} else {
			if (player.isPlaying()) {
				player.stop();
			}
			isPlaying = false;
		}
	}

	/**
	 * Shows the avatar at url through ImageLoader, passing kefu for both drawable arguments; a
	 * null url sets kefu at once.
	 */
	@SuppressWarnings("static-access")
	private void loadUserAvatar(String url, ImageView view) {
		if (url != null) {
			// The image loader is fetched with the adapter's context on each call.
			ImageLoader.getInstance(context).display(url, view, R.drawable.kefu, R.drawable.kefu);
		} else {
			view.setImageResource(R.drawable.kefu);
		}
	}
}
