/*
 * Builds the form parameters for one outgoing chat message. The client and session identifiers
 * come from fields that setClientId and setSessionId must fill in first. getInstance hands out one
 * shared instance, so those identifiers carry over from message to message until they are
 * replaced.
 */
package com.mitenia.chatnet;

import com.mitenia.model.ChatMessage;
import com.mitenia.voice.SessionInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 消息发送实体
 * 
 */
public final class ChatMessageBuilder {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ChatMessageBuilder instance = null;
	public String clientId;
	public ChatMessage dispatcher = null;
	public String sessionId;
	/**
	 * Set again on every build call from msgformat, so it holds only the value for the last
	 * message built.
	 */
	private int style;
	int mode = 0;

	public static ChatMessageBuilder getInstance() {
		if (instance == null) {
			instance = new ChatMessageBuilder();
		}
		return instance;
	}
	
	/**
	 * 组装发送消息的信息
	 * 
	 * @param myuid
	 * @param msg
	 * @param msgformat
	 * @return
	 * 
	 */

	public final List<NameValuePair> buildSendMessageParams(String myuid,
			String msg, String msgformat) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "remoteSendMessage"));
		params.add(new BasicNameValuePair("myuid", myuid));
		params.add(new BasicNameValuePair("clientid", clientId));
		params.add(new BasicNameValuePair("sessionid", sessionId));
		String flashuid = null;
		try {
			// If the timestamp cannot be parsed, the flashuid pair is left out and the other
			// parameters are still returned.
			flashuid = SessionInfo.currentTimestamp();
			params.add(new BasicNameValuePair("flashuid", flashuid));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
	
		// msgformat must be a decimal integer string, or a NumberFormatException leaves this
		// method. For example, "1" gives style 0 and "2" gives style 1.
		if (1==Integer.parseInt(msgformat)) {
			style=0;
		}else {
			style=1;
		}
		params.add(new BasicNameValuePair("type", msgformat));
		params.add(new BasicNameValuePair("msg", msg));
		params.add(new BasicNameValuePair("style", String.valueOf(style)));
		params.add(new BasicNameValuePair("packetcount", String.valueOf(1)));
	
		params.add(new BasicNameValuePair("sendpacket", String.valueOf(0)));

		params.add(new BasicNameValuePair("fs", String.valueOf(14)));
		params.add(new BasicNameValuePair("callback",
				"__NTKF_TCHAT__cometd_onSuccess"));

		return params;
	}

	public final void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
