/*
 * Provides the chat input bar: a text field with face, plus, voice and send buttons over a panel
 * holding a ViewPager of grid pages. onFinishInflate looks up and wires every child view and
 * builds the single function group, so it must run before any click arrives. Each click first
 * passes a network and session-state check in onClick; when that check fails, the user gets a
 * leave-message/reconnect dialog or a toast instead. The face and plus buttons rebuild the pager
 * pages and dots on every press, then open or close the panel according to faceMode and
 * pluginMode. Emoji grid taps reach onItemClick through currentPage, and the text watcher swaps
 * the send and plus buttons as text appears or disappears.
 */
package com.mitenia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mitenia.activity.ChatActivity;
import com.mitenia.activity.LeaveMsgActivity;
import com.mitenia.adapter.FaceGridAdapter;
import com.mitenia.adapter.MessageFunctionAdapter;
import com.mitenia.adapter.ViewListPagerAdapter;
import com.mitenia.adapter.ViewPagerAdapter;
import com.mitenia.chat.ChatManager;
import com.mitenia.chatnet.ChatSessionLoader;
import com.mitenia.chatnet.NetworkTypeUtil;
import com.mitenia.chatnet.ServerLoader;
import com.mitenia.res.R;
import com.mitenia.model.Badge;
import com.mitenia.model.ChatMessage;
import com.mitenia.model.Range;
import com.mitenia.voice.BusyFlag;
import com.mitenia.voice.LinkSpanBuilder;

import java.util.ArrayList;
import java.util.List;

public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Shared by the emoji and function panels; its adapter and page listener are replaced on every
	 * face or plus press.
	 */
	ViewPager viewPager;
	/**
	 * Taken from LinkSpanBuilder's groups in onFinishInflate; each group becomes one grid page.
	 */
	private List<List<Badge>> emojiGroups;
	/**
	 * Holds one group of three Range entries, built in onFinishInflate.
	 */
	List<List<Range>> functionGroups = null;
	private List<FaceGridAdapter> emojiAdapters;
	private List<MessageFunctionAdapter> functionAdapters = null;
	/**
	 * Rebuilt by whichever of initEmojiPages or initPluginPages ran last; initDots sizes the dots
	 * from it, so the pages must be built first.
	 */
	private ArrayList<View> pageViews;
	/**
	 * One dot per page, padding pages included, so dot index i matches pager position i.
	 */
	ArrayList<ImageView> dots;
	private LinearLayout dotContainer;
	ImageButton faceButton;
	ImageButton plusButton;
	ImageView backButton;
	ImageView finishButton;
	private EditText input;
	private Button sendButton;
	private Button recordButton;
	private ImageButton voiceButton;
	/**
	 * The panel that holds the pager; its visibility, together with faceMode and pluginMode,
	 * decides whether a face or plus press opens or closes it.
	 */
	View chooseLayout;
	private InputListener inputListener;
	FaceSelectListener faceSelectListener = null;

	private Context context;
	/**
	 * Zero-based index of the grid being shown, that is pager position minus 1; onItemClick uses
	 * it to pick the adapter.
	 */
	int currentPage = 0;

	/**
	 * Each constructor keeps the context, which is later used to build pages and dots, create
	 * dialogs and start activities.
	 */
	public FaceRelativeLayout(Context context) {
		super(context);
		this.context = context;
	}

	public FaceRelativeLayout(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
	}

	public FaceRelativeLayout(Context context, AttributeSet atts, int defStyle) {
		super(context, atts, defStyle);
		this.context = context;
	}

	/**
	 * 初始化展示表情的viewpager
	 */
	private void initEmojiPages() {
		// Page 0 and the last page are empty padding pages, so grid page p shows group p - 1. For
		// example, 4 groups give 4 grids at pages 1 to 4, 6 pages in total.
		pageViews = new ArrayList<>();
		View nullView1 = new View(context);
		// 设置透明背景
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);
		// 左侧添加空页
		emojiAdapters = new ArrayList<>();
		// Builds one seven-column grid per group, each sending taps to this class's onItemClick.
		for (int i = 0; i < emojiGroups.size(); i++) {
			GridView gridview = new GridView(context);
			FaceGridAdapter adapter = new FaceGridAdapter(context, emojiGroups.get(i));
			gridview.setAdapter(adapter);
			emojiAdapters.add(adapter);
			gridview.setOnItemClickListener(this);
			gridview.requestFocus();
			gridview.setNumColumns(7);
			gridview.setBackgroundColor(Color.TRANSPARENT);
			gridview.setHorizontalSpacing(2);
			gridview.setVerticalSpacing(2);
			gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridview.setCacheColorHint(0);
			gridview.setPadding(0, 6, 10, 0);
			gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridview.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			gridview.setGravity(Gravity.CENTER);
			pageViews.add(gridview);
		}
		// 右侧添加空页面
		View nullView2 = new View(context);
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);
	}

	/**
	 * 初始化小圆点
	 */
	private void initDots() {
		dots = new ArrayList<>();
		// Clearing is needed because this runs on every face or plus press; without it, the dots
		// from earlier presses would stay in the container.
		dotContainer.removeAllViews();

		// 添加底部的点
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView dot = new ImageView(context);
			dot.setBackgroundResource(R.drawable.d1);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			layoutParams.width = 8;
			layoutParams.height = 8;
			dotContainer.addView(dot, layoutParams);
			// Padding pages get no visible dot, and dot 1 starts selected to match
			// setCurrentItem(1). With 6 pages, dots 0 and 5 are gone and dots 1 to 4 show.
			if (i == 0 || i == pageViews.size() - 1) {
				dot.setVisibility(View.GONE);
			}
			if (i == 1) {
				dot.setBackgroundResource(R.drawable.d2);
			}
			dots.add(dot);
		}
	}

	/**
	 * Uses the same padding layout as initEmojiPages, but with three-column grey grids whose taps
	 * go to itemClickListener; the single function group gives 3 pages.
	 */
	private void initPluginPages() {
		pageViews = new ArrayList<>();
		View nullView1 = new View(context);
		// 设置透明背景
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);
		// 左侧添加空页
		functionAdapters = new ArrayList<>();
		for (int i = 0; i < functionGroups.size(); i++) {
			GridView gridview = new GridView(context);
			MessageFunctionAdapter adapter = new MessageFunctionAdapter(context, functionGroups.get(i));
			gridview.setAdapter(adapter);
			gridview.requestFocus();
			functionAdapters.add(adapter);
			gridview.setOnItemClickListener(itemClickListener);
			gridview.setNumColumns(3);
			gridview.setHorizontalSpacing(2);
			gridview.setVerticalSpacing(2);
			gridview.setBackgroundColor(Color.rgb(220, 220, 220));
			gridview.setCacheColorHint(0);
			gridview.setPadding(1, 0, 1, 1);
			gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridview.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			gridview.setGravity(Gravity.TOP);
			pageViews.add(gridview);
		}
		// 右侧添加空页面
		View nullView2 = new View(context);
		pageViews.add(nullView2);
	}

	/**
	 * Indexes functionGroups by currentPage, which the page listener keeps at pager position minus
	 * 1; with one group, only currentPage 0 is in range.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			functionGroups.get(currentPage).get(position);
			if ((faceSelectListener != null)) {
				FaceSelectListener listener = faceSelectListener;
			}
		}
	};

	/**
	 * Starts at 1, so the hidden left dot is never touched. Marks the dot at current as selected
	 * and all the others as unselected: current 2 selects dot 2 and clears dots 1, 3 and so on.
	 */
	public final void updateDots(int current) {
		for (int i = 1; i < dots.size(); i++) {
			if (current == i) {
				dots.get(i).setBackgroundResource(R.drawable.d2);
			} else {
				dots.get(i).setBackgroundResource(R.drawable.d1);
			}
		}
	}

	/**
	 * Returns true only when it actually hid the panel, so a caller can tell whether the press was
	 * used up.
	 */
	public final boolean hideChooseLayout() {
		if (chooseLayout.getVisibility() == View.VISIBLE) {
			chooseLayout.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * faceMode and pluginMode record which panel was opened last, and voiceMode records whether
	 * the record button has replaced the text field; each holds 0 or 1.
	 */
	int faceMode = 0;
	int pluginMode = 0;
	int voiceMode = 0;

	@Override
	public void onClick(View v) {
		// 检查网络
		int networkType = NetworkTypeUtil.getNetworkType(context);
		// 检查登录状态
		String status = "LoginT2D.status：" + ChatSessionLoader.statusCode;
		BusyFlag.waitWhileBusy();
		// When every condition holds, this shows the tip and clears the four ServerLoader flags
		// but does not return, so the next check still runs.
		if (networkType != 0//
				&& ChatSessionLoader.statusCode != 1//
				&& ChatSessionLoader.statusCode != 2//
				&& !ChatActivity.initialized && ChatManager.enabled//
				&& (ServerLoader.getInstance().errorCode == 0 || ServerLoader.getInstance().errorCode == 1)//
				&& ChatManager.sessionConfig != null//
				&& ServerLoader.getInstance().initialized) {
			ChatActivity.showTip(true, 0);
			ServerLoader.getInstance().loginReady = false;
			ServerLoader.getInstance().sessionReady = false;
			ServerLoader.getInstance().connected = false;
			ServerLoader.getInstance().paused = false;
		}
		// The button is handled normally only when the network type is non-zero, statusCode is 1
		// or 2 and paused is set; any other state ends here with a dialog or a toast.
		if (!(networkType != 0//
				&& (ChatSessionLoader.statusCode == 1 || ChatSessionLoader.statusCode == 2)//
				&& ServerLoader.getInstance().paused)//
				) {
			// 显示留言对话框
			if (!ChatManager.enabled) {
				Toast.makeText(this.getContext(),
						R.string.xn_toast_paramserror,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The dialog appears only for errorCode 0 or 1; any other code shows the same toast as
			// a disabled ChatManager.
			if (ServerLoader.getInstance().errorCode == 0
					|| ServerLoader.getInstance().errorCode == 1) {
				LinearLayout layout = (LinearLayout) LayoutInflater.from(this.getContext()).inflate(
						R.layout.xn_dialog_leavemsg, null);
				final Dialog dialog = new AlertDialog.Builder(this.getContext())
						.create();
				dialog.setCancelable(false);// 设置点击屏幕Dialog不消失
				dialog.show();
				// The custom layout is set on the window after show(), replacing the alert's
				// default content, and the two buttons are then looked up inside that layout.
				dialog.getWindow().setContentView(layout);
				Button leaveMsgBtn = (Button) layout
						.findViewById(R.id.positiveButton);
				Button reconnentBtn = (Button) layout
						.findViewById(R.id.negativeButton);
				leaveMsgBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 留言
						Intent intent = new Intent(context, LeaveMsgActivity.class);
						context.startActivity(intent);
						dialog.dismiss();
					}
				});
				// 重连
				reconnentBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (ChatManager.sessionConfig == null
								|| !ServerLoader.getInstance().initialized) {
							return;
						}
						ChatManager.sessionConfig.refresh(ChatManager.sessionConfig.getSessionId());
						ChatActivity.showTip(true, 0);
						ServerLoader.getInstance().loginReady = false;
						ServerLoader.getInstance().sessionReady = false;
						ServerLoader.getInstance().connected = false;
						ServerLoader.getInstance().paused = false;
					}
				});
			} else {
				Toast.makeText(this.getContext(),
						R.string.xn_toast_paramserror,
						Toast.LENGTH_SHORT).show();
			}
			return;
		}

		// Every press that gets past the check resets the record button's label and background
		// before its branch runs.
		recordButton.setText("按住说话");
		recordButton.setBackgroundResource(R.drawable.record1);
		if (v.getId() == R.id.btn_face) {
			ChatActivity.inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
			ChatActivity.chatListView.setSelection(ChatActivity.chatListView.getCount() - 1);
			// Pages and dots are rebuilt and a new adapter is set, then setCurrentItem(1) skips
			// the left padding page, matching currentPage 0.
			initEmojiPages();
			initDots();
			viewPager.setAdapter(new ViewListPagerAdapter(pageViews));
			viewPager.setCurrentItem(1);
			currentPage = 0;
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int position) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				// Landing on a padding page bounces to the neighbouring grid. With 6 pages,
				// selecting 5 moves to 4 and marks dot 4, and selecting 0 moves to 1.
				// setCurrentItem reports the new position back through this listener, which then
				// sets currentPage again.
				@Override
				public void onPageSelected(int position) {
					currentPage = position - 1;
					updateDots(position);
					if (position == dots.size() - 1 || position == 0) {
						if (position == 0) {
							viewPager.setCurrentItem(position + 1);
							dots.get(1).setBackgroundResource(R.drawable.d1);
						} else {
							viewPager.setCurrentItem(position - 1);
							dots.get(position - 1).setBackgroundResource(R.drawable.d2);
						}
					}
				}
			});
			chooseLayout.findViewById(R.id.btn_face);
			// With pluginMode 0, a second face press closes a visible panel and toggles the
			// keyboard; a first press, or a press while the panel is hidden, opens the panel with
			// the keyboard hidden.
			if (pluginMode == 0) {
				if (faceMode == 1) {
					// 单击两下表情按钮。
					if (chooseLayout.getVisibility() == View.VISIBLE) {
						//执行两次隐藏操作。
						chooseLayout.setVisibility(View.GONE);
						ChatActivity.inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						recordButton.setVisibility(View.INVISIBLE);
						voiceButton.setBackgroundResource(R.drawable.btnvoice1);
						input.setVisibility(View.VISIBLE);
					} else {
						//执行两次显示操作。
						faceMode = 1;
						chooseLayout.setVisibility(View.VISIBLE);
						ChatActivity.inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
						recordButton.setVisibility(View.INVISIBLE);
						voiceButton.setBackgroundResource(R.drawable.btnvoice1);
						input.setVisibility(View.VISIBLE);
					}
				} else {
					//第一次点击表情按钮。
					faceMode = 1;
					chooseLayout.setVisibility(View.VISIBLE);
					ChatActivity.inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
					recordButton.setVisibility(View.INVISIBLE);
					voiceButton.setBackgroundResource(R.drawable.btnvoice1);
					input.setVisibility(View.VISIBLE);
				}
			} else {
				// Switching from the plugin panel clears pluginMode and sets faceMode, so the next
				// face press closes the panel.
				pluginMode = 0;
				faceMode = 1;
				chooseLayout.setVisibility(View.VISIBLE);
				ChatActivity.inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
				recordButton.setVisibility(View.INVISIBLE);
				input.setVisibility(View.VISIBLE);
			}
		} else if (v.getId() == R.id.et_sendmessage) {
			if (chooseLayout.getVisibility() == View.VISIBLE) {
				chooseLayout.setVisibility(View.GONE);
			}
			recordButton.setVisibility(View.INVISIBLE);
			voiceButton.setBackgroundResource(R.drawable.btnvoice1);
			input.setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.btn_plus) {
			ChatActivity.inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
			ChatActivity.chatListView.setSelection(ChatActivity.chatListView.getCount() - 1);
			initPluginPages();
			initDots();
			viewPager.setAdapter(new ViewPagerAdapter(pageViews));
			viewPager.setCurrentItem(1);
			currentPage = 0;
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int position) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					currentPage = position - 1;
					updateDots(position);
					if (position == dots.size() - 1 || position == 0) {
						if (position == 0) {
							viewPager.setCurrentItem(position + 1);
							dots.get(1).setBackgroundResource(R.drawable.d1);
						} else {
							viewPager.setCurrentItem(position - 1);
							dots.get(position - 1).setBackgroundResource(R.drawable.d2);
						}
					}
				}
			});
			// Mirrors the face toggle: with faceMode 0, a repeated plus press closes a visible
			// panel, and otherwise the panel opens.
			if (faceMode == 0) {
				//单击两下plus按钮
				if (pluginMode == 1) {
					if (chooseLayout.getVisibility() == View.GONE) {
						pluginMode = 1;
						chooseLayout.setVisibility(View.VISIBLE);
						recordButton.setVisibility(View.INVISIBLE);
						voiceButton.setBackgroundResource(R.drawable.btnvoice1);
						input.setVisibility(View.VISIBLE);
						ChatActivity.inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
					} else {
						chooseLayout.setVisibility(View.GONE);
						recordButton.setVisibility(View.INVISIBLE);
						voiceButton.setBackgroundResource(R.drawable.btnvoice1);
						input.setVisibility(View.VISIBLE);
						ChatActivity.inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} else {
					//第一次点击plus按钮。
					pluginMode = 1;
					chooseLayout.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.INVISIBLE);
					voiceButton.setBackgroundResource(R.drawable.btnvoice1);
					input.setVisibility(View.VISIBLE);
					ChatActivity.inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
				}
			} else {
				// Coming from the face panel, faceMode is cleared and pluginMode set, so the next
				// plus press closes the panel.
				faceMode = 0;
				pluginMode = 1;
				chooseLayout.setVisibility(View.VISIBLE);
				recordButton.setVisibility(View.INVISIBLE);
				voiceButton.setBackgroundResource(R.drawable.btnvoice1);
				input.setVisibility(View.VISIBLE);
				ChatActivity.inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		} else if (v.getId() == R.id.btn_voice) {
			// The visibility test enters record mode whenever the record button is not showing,
			// even if voiceMode is still 1 because a face or plus press hid the button.
			if (voiceMode == 0 || recordButton.getVisibility() != View.VISIBLE) {
				recordButton.setVisibility(View.VISIBLE);
				input.setVisibility(View.INVISIBLE);
				voiceButton.setBackgroundResource(R.drawable.keyboard);
				ChatActivity.inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 2);
				chooseLayout.setVisibility(View.GONE);
				voiceMode = 1;
			} else if (voiceMode == 1) {
				recordButton.setVisibility(View.INVISIBLE);
				input.setVisibility(View.VISIBLE);
				voiceButton.setBackgroundResource(R.drawable.btnvoice1);
				voiceMode = 0;
			}
		} else if (v.getId() == R.id.btn_send) {
			plusButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.INVISIBLE);
			// Trimmed text is sent; empty text gives a toast instead. The field is cleared in both
			// cases, and through the text watcher that brings the plus button back.
			String msg = input.getText().toString().trim();
			new ChatMessage().setSender(msg);
			if (msg.length() != 0) {
				try {
					// Any exception from sending is printed and swallowed, so the field is still
					// cleared afterwards.
					ChatActivity.getInstance().sendMessageWithDetails(context, String.valueOf(1), String.valueOf(1), msg, "", "", "", "", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(context, R.string.xn_toast_errorinput, Toast.LENGTH_SHORT).show();
			}
			input.setText("");
		}
	}

	@Override
	protected void onFinishInflate() {
		// Every view field is assigned here; clicks or item taps before this point would find them
		// unset.
		super.onFinishInflate();
		emojiGroups = LinkSpanBuilder.getInstance().groups;
		functionGroups = new ArrayList<>();
		List<Range> group = new ArrayList<>();
		int[] enables = {
				R.drawable.chat_photo_style,
				R.drawable.chat_camera_style,
				R.drawable.chat_summary_style,
				R.drawable.chat_menu_style,
				R.drawable.chat_tool_location_style,
				R.drawable.chat_u_style
		};

		// The string must split into at least three "@" parts, otherwise te[i] throws. Each Range
		// holds the drawable id in start, the label in label and the index in end.
		String[] te = getResources().getString(R.string.xn_inputfunction_select).split("@");
		// 只使用前三个功能
		for (int i = 0; i < 3; i++) {
			Range r = new Range();
			r.start = enables[i];
			r.label = te[i];
			r.end = i;
			group.add(r);
		}
		functionGroups.add(group);
		finishButton = (ImageView) findViewById(R.id.sdk_chat_finsh);
		backButton = (ImageView) findViewById(R.id.sdt_chat_back);
		viewPager = (ViewPager) findViewById(R.id.vp_contains);
		input = (EditText) findViewById(R.id.et_sendmessage);
		recordButton = (Button) findViewById(R.id.btn_record);
		voiceButton = (ImageButton) findViewById(R.id.btn_voice);
		voiceButton.setOnClickListener(this);
		dotContainer = (LinearLayout) findViewById(R.id.iv_image);
		input.setOnClickListener(this);
		faceButton = (ImageButton) findViewById(R.id.btn_face);
		faceButton.setOnClickListener(this);
		chooseLayout = findViewById(R.id.ll_facechoose);
		plusButton = (ImageButton) findViewById(R.id.btn_plus);
		plusButton.setOnClickListener(this);
		// The watcher added here drives the send and plus swap as the user types.
		input.addTextChangedListener(textWatcher);
		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);

		// Whenever the text field gains focus, the panel closes so the keyboard and the panel do
		// not show together.
		input.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					chooseLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	public interface FaceSelectListener {
	}

	public interface InputListener {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is chosen by currentPage, so this depends on the page listener having kept
		// currentPage in step with the pager.
		Badge b = (Badge) emojiAdapters.get(currentPage).getItem(position);
		// Delete key: when the character before the cursor is "]" and an earlier "[" exists, the
		// whole bracketed token goes. With "hi[smile]" and the cursor at 9, lastIndexOf finds 2
		// and delete(2, 9) leaves "hi". Otherwise one character is removed, and at cursor 0
		// nothing is.
		if ((b).getCount() == R.drawable.face_del_icon) {// 如果点击了最后一个回退按钮,则调用删除键事件
			int selection = input.getSelectionStart();
			String text = input.getText().toString();
			if (selection > 0) {
				String text2 = text.substring(selection - 1, selection);
				if ("]".equals(text2)) {
					int start = text.lastIndexOf("[", selection - 1);
					if (start >= 0) {
						input.getText().delete(start, selection);
						return;
					}
				}

				// When no bracketed token is found, the method does not return here, so the title
				// check below still runs for this badge.
				input.getText().delete(selection - 1, selection);
			}
		}
		// A badge with a title is appended as an image span that covers the whole title text,
		// followed by a space, so the field holds the title while showing the scaled image.
		if (!TextUtils.isEmpty(b.getTitle())) {
			// 输入按钮回调
			if (this.inputListener != null) {
				InputListener listener = this.inputListener;
			}
			LinkSpanBuilder.getInstance();
			Context context = getContext();
			int resId = b.getCount();
			String title = b.getTitle();
			SpannableString c;
			if (TextUtils.isEmpty(title)) {
				c = null;
			} else {
				// 按缩放比例生成表情图片
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
				// Each side is scaled by ChatActivity.screenScale, minus 4 px. A 40 px side at scale 1.5
				// gives (int) 60.0 - 4 = 56.
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ChatActivity.screenScale) - 4,
						(int) (bitmap.getHeight() * ChatActivity.screenScale) - 4, true);
				ImageSpan span = new ImageSpan(context, scaled);
				c = new SpannableString(title);
				// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right next to the span from becoming
				// part of the image.
				c.setSpan(span, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			input.append(c);
			input.append(" ");
		}
	}

	/**
	 * Shows send when the field has text and plus when it is empty; clearing the field after a
	 * send brings plus back.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			// The send or plus choice depends on the text length, not on the cursor position.
			if (arg0.length() != 0) {
				sendButton.setVisibility(View.VISIBLE);
				plusButton.setVisibility(View.INVISIBLE);
			} else {
				sendButton.setVisibility(View.INVISIBLE);
				plusButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void afterTextChanged(Editable arg0) {
		}
	};
}
