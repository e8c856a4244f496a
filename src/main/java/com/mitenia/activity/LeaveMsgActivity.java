/*
 * Shows a leave-a-message form and, when the button held in closeButton is tapped, checks the
 * name, content, phone and email fields and posts them as form pairs to a URL built from
 * SessionInfo.nickName and ChatManager.settings. onCreate does all the wiring: it sets the layout,
 * calls ChatManager.initConfig, sets the input types and attaches four click listeners. The post
 * goes through HttpTaskRunner with a Handler that closes the screen on message code 10 and only
 * shows a toast on code 20. Shared state is read from static fields of ChatManager,
 * ChatSessionLoader and SessionInfo.
 */
package com.mitenia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mitenia.chat.ChatManager;
import com.mitenia.chatnet.ChatSessionLoader;
import com.mitenia.chatnet.HttpTaskRunner;
import com.mitenia.chatnet.ProgressTicker;
import com.mitenia.res.R;
import com.mitenia.voice.BusyFlag;
import com.mitenia.voice.SessionInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class LeaveMsgActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_activity_leavemsgpage);
		ChatManager.initConfig(LeaveMsgActivity.this);
		backButton=(ImageView) findViewById(R.id.sdt_chat_back);
		closeButton=(ImageView) findViewById(R.id.sdk_chat_finsh);
		contentInput=(EditText) findViewById(R.id.tv_leavemsg);
		// Keeps the soft keyboard hidden when the screen opens, instead of raising it for the
		// first EditText.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		phoneInput=(EditText) findViewById(R.id.tv_phone);
		phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
		emailInput=(EditText) findViewById(R.id.tv_email);
		nameInput=(EditText) findViewById(R.id.tv_name);
		emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		rootLayout=(RelativeLayout) findViewById(R.id.re_father);
		// Tapping the background closes the soft keyboard, using the window token of the tapped
		// view.
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(v.getWindowToken(), 0); 
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// This listener submits the message. Content, email and name are trimmed, but phone is
		// read raw, so spaces count toward the 11-character check below.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String content=contentInput.getText().toString().trim();
				phone=phoneInput.getText().toString();
				String email=emailInput.getText().toString().trim();
				String nicknam=nameInput.getText().toString().trim();
				// Name and content are both required after trimming. Each empty one gets its own
				// toast, so if both are empty two toasts are shown and nothing is sent.
				if(nicknam.length()==0||content.length()==0){
					if(content.length()==0){
						Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
					}if(nicknam.length()==0){
						Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
					
					}
				}else{
					if(TextUtils.isEmpty(content)){
						Toast.makeText(getApplicationContext(),R.string.xn_tt_leavemsgtip_content, Toast.LENGTH_SHORT).show();
					}else if(TextUtils.isEmpty(nicknam)){
						Toast.makeText(getApplicationContext(), R.string.xn_tt_leavemsgtip_nikname, Toast.LENGTH_SHORT).show();
					}else if(TextUtils.isEmpty(email)&&TextUtils.isEmpty(phone)){
						Toast.makeText(getApplicationContext(), R.string.xn_tt_leavemsgtip_phoneormail, Toast.LENGTH_SHORT).show();
					}else if(!TextUtils.isEmpty(phone)&&phone.length()!=11&&TextUtils.isEmpty(email)){
						Toast.makeText(getApplicationContext(), R.string.xn_tt_leavemsgtip_truephone, Toast.LENGTH_SHORT).show();
					}else{
						// Builds the form body as a raw List of BasicNameValuePair. myuid comes
						// from ChatManager.settings.getDistrict() and destuid from
						// ChatSessionLoader.userId.
						List nameValue=new ArrayList();
						nameValue.add(new BasicNameValuePair("msg_name", nicknam));
						nameValue.add(new BasicNameValuePair("", phone));
						nameValue.add(new BasicNameValuePair("msg_email", email));
						nameValue.add(new BasicNameValuePair("msg_content", content));
						nameValue.add(new BasicNameValuePair("charset", "UTF-8"));
						nameValue.add(new BasicNameValuePair("parentpageurl", ""));
						nameValue.add(new BasicNameValuePair("myuid", ChatManager.settings.getDistrict()));
						nameValue.add(new BasicNameValuePair("destuid", ChatSessionLoader.userId));
						nameValue.add(new BasicNameValuePair("", ""));
						nameValue.add(new BasicNameValuePair("source", ""));
						Toast.makeText(getApplicationContext(), "正在提交留言...", Toast.LENGTH_LONG).show();
						// The Handler is created inside a click callback, which runs on the main
						// thread, so handleMessage also runs there and may call finish(). Code 10
						// closes the form, code 20 leaves it open for another try, and any other
						// code is ignored.
						Handler handler = new Handler() {

							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								switch (msg.what) {
								case 10:
									Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG).show();
									finish();
									break;
								case 20:
									Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG).show();
									break;
								}
							}
						};
						String sendMsgUrl;
						// When SessionInfo.nickName is null, no request is enqueued, even though
						// the "submitting" toast has already been shown.
						if(SessionInfo.nickName!=null){
							// siteid always comes from settings.getMobile(); sellerid is appended
							// only when settings.getAddress() is non-empty.
							if (!ChatManager.settings.getAddress().equals("") && !ChatManager.settings.getAddress().equals(null)) {
								sendMsgUrl= SessionInfo.nickName+"queryservice.php?m=Index&a=queryService&t=leaveMsg&siteid="
										+ChatManager.settings.getMobile()+"&sellerid="+ChatManager.settings.getAddress(); 
								BusyFlag.waitWhileBusy();
							}else {
								sendMsgUrl= SessionInfo.nickName+"queryservice.php?m=Index&a=queryService&t=leaveMsg&siteid="
								+ChatManager.settings.getMobile(); 
								BusyFlag.waitWhileBusy();
								BusyFlag.waitWhileBusy();
							}
							BusyFlag.waitWhileBusy();
							// The same handler is passed both directly and inside a
							// ProgressTicker, so every callback from the task arrives in
							// handleMessage above.
							HttpTaskRunner.getInstance().enqueuePost(
									new ProgressTicker(handler), sendMsgUrl,
									handler, nameValue);
						}				
					}
				}
			}
		});
	}
	/**
	 * Holds the raw phone text from the latest submit tap.
	 */
	public String phone;
	private boolean active=true;
	private ImageView closeButton,backButton;	
	private EditText contentInput;
	private EditText phoneInput;
	private EditText emailInput;
	private EditText nameInput;
	private RelativeLayout rootLayout; 
}
