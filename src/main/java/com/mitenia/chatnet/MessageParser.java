/*
 * Turns raw comet callback responses from the chat server into org.json arrays. parseMessages
 * splits a response into one segment per wrapped callback and reads each segment's type name. It
 * rewrites embedded <msg ...>...</msg> markup into JSON objects and files the results into three
 * shared static maps. The sent-message and other-info maps are rebuilt on each call, while history
 * accumulates across calls. The other three methods each unwrap a single response form and return
 * the parsed JSON, or null when the input does not match or fails to parse.
 */
package com.mitenia.chatnet;

import com.mitenia.voice.BusyFlag;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用RAW字串里对xml格式的收发进行解析，得到jsons
 *
 */
public final class MessageParser {
	/**
	 * Keyed by msgid and kept in the string order of that id. parseMessages never clears it, so
	 * entries build up across calls, and a repeated id replaces the earlier entry.
	 */
	public static Map<String, JSONArray> historyMessages = new TreeMap<String, JSONArray>();
	/**
	 * Cleared on every parseMessages call that gets past the LoginResult check, so it holds only
	 * the current batch.
	 */
	public static Map<String, JSONArray> sentMessages = new TreeMap<String, JSONArray>();
	/**
	 * Keyed by the first element of each segment of an unhandled type, and cleared together with
	 * sentMessages.
	 */
	public static Map<String, JSONArray> otherInfos = new HashMap<String, JSONArray>();

	/**
	 * Returns the input unchanged when it starts with a LoginResult array, returns the first
	 * segment typed LoginResult, and otherwise returns null; null or empty input returns null
	 * without touching the maps.
	 */
	public static String parseMessages(String string) {
		if (string != null && !string.equals(null) && !string.equals("")) {
			if (string.startsWith("[\"LoginResult\"")) return string;

			sentMessages.clear();
			otherInfos.clear();
			// Each callback wrapper becomes a bracketed array followed by the marker string, and
			// quoted objects and escaped quotes are unwrapped; the result is then split on that
			// marker, passed to split as a pattern, into one segment per callback.
			String[] jsons = string.replace("try{__NTKF_TCHAT__cometd_onSuccess(", "[").replace(");}catch(e){}", "].,@.,.@.,.@.,.@,.").replace(");}catch(e){NTKF.debug.Log(e, 3);}", "].,@.,.@.,.@.,.@,.").replace("\"{", "{").replace("}\"", "}").replace("\\\"", "\"").replace("\"[{", "{").replace("]\"", "").split(".,@.,.@.,.@.,.@,.");
			String jsonTypeName = "";
			for (int i = 0; i < jsons.length; i++) {
				try {
					// The type name is the text between the first [" and the first ", so a segment
					// starting ["remoteSendMessage", gives remoteSendMessage. When no ", follows,
					// substring throws and the name becomes empty, which sends the segment to the
					// final else branch.
					jsonTypeName = jsons[i].substring(jsons[i].indexOf("[\"") + 2, jsons[i].indexOf("\","));
					String typeLog = "消息类型," + "jsonTypeName=" + jsonTypeName;
					BusyFlag.waitWhileBusy();
				} catch (Exception e) {
					jsonTypeName = "";
					String typeLog = "jsonTypeName:" + e.toString();
					BusyFlag.waitWhileBusy();
				}
				if (jsonTypeName.equals("LoginResult")) return jsons[i];
				else if (jsonTypeName.equals("remoteSendMessage")) {
					// 把<msg ...>内容</msg>拆成标签头、内容、标签尾三段，分别转成json格式
					String sendRaw_before;
					String sendRaw_plain;
					String sendRaw_after;
					// Only segments whose first > comes before their last < are converted; all
					// others are dropped without being stored.
					if (jsons[i].indexOf(">") > 0 && jsons[i].indexOf(">") < jsons[i].lastIndexOf("<")) {
						sendRaw_before = jsons[i].substring(0, jsons[i].indexOf(">") + 1);
						sendRaw_plain = jsons[i].substring(jsons[i].indexOf(">") + 1, jsons[i].lastIndexOf("<"));
						sendRaw_after = jsons[i].substring(jsons[i].lastIndexOf("<"));
						// Opening-tag attributes become JSON keys and the body becomes a jsonmsg
						// value: <msg type="1" msgid="a">hi</msg>" ends up as
						// {"type":"1","msgid":"a","jsonmsg":"hi"}. The final {type replacement
						// relies on type being the first attribute.
						String sendRaw_before_convert = sendRaw_before.replace("<msg ", "{").replace(">", " jsonmsg=\"").replace("=\"", "\":\"").replace("\" ", "\",\"").replace("\"{", "{").replace("}\"", "}").replace("{type", "{\"type");
						sendRaw_plain = sendRaw_plain.replace("\"", "\\\"");
						String contentLog = "内容：" + sendRaw_plain;
						BusyFlag.waitWhileBusy();
						String sendRaw_after_convert = sendRaw_after.replace("</msg>\"", "\"}");
						jsons[i] = sendRaw_before_convert + sendRaw_plain + sendRaw_after_convert;
						try {
							JSONArray sendJsonArray = new JSONArray(jsons[i]);
							// The converted message object sits at index 4 of the segment's array,
							// and its msgid becomes the map key.
							String msgId = sendJsonArray.getJSONObject(4).get("msgid").toString();
							sentMessages.put(msgId, sendJsonArray);
							BusyFlag.waitWhileBusy();
						} catch (JSONException e) {
							String errorLog = "remoteSendMessage:" + e.toString();
							BusyFlag.waitWhileBusy();
						}
					}
				} else if (jsonTypeName.equals("remoteHistroyMessage")) {
					String sendRaw_before;
					String sendRaw_plain;
					String sendRaw_after;
					String rebuildJson = "";
					String jsons_slice_origin = jsons[i];
					// Each history record starts with {"username":", so swapping that prefix for
					// the marker splits the segment into a header piece followed by one piece per
					// record.
					String jsons_slice_replace = jsons_slice_origin.replace("{\"username\":\"", ".,@.,.@.,.@.,.@,.");
					String jsons_temp[] = jsons_slice_replace.split(".,@.,.@.,.@.,.@,.");
					// Counts record pieces dropped for lacking a valid tag, so the read loop below
					// covers only records that were rebuilt.
					int cardFlagRemoteHistoryMessageInvalidlen = 0;
					for (int j = 1; j < jsons_temp.length; j++) {
						if (jsons_temp[j].indexOf(">") > 0 && jsons_temp[j].indexOf(">") < jsons_temp[j].lastIndexOf("<")) {
							sendRaw_before = jsons_temp[j].substring(0, jsons_temp[j].indexOf(">") + 1);
							sendRaw_plain = jsons_temp[j].substring(jsons_temp[j].indexOf(">") + 1, jsons_temp[j].lastIndexOf("<"));
							sendRaw_after = jsons_temp[j].substring(jsons_temp[j].lastIndexOf("<"));
							// Same conversion as for sent messages, plus collapsing double spaces
							// and adding the missing space before url= and emotion= so those
							// become separate keys.
							String sendRaw_before_convert = sendRaw_before.replace("  ", " ").replace("<msg ", "{").replace(">", " jsonmsg=\"").replace("\"url=", "\" url=").replace("\"emotion=", "\" emotion=").replace("=\"", "\":\"").replace("\" ", "\",\"").replace("\"{", "{").replace("}\"", "}").replace("{type", "{\"type");
							sendRaw_plain = sendRaw_plain.replace("\"", "\\\"");
							String sendRaw_after_convert = sendRaw_after.replace("</msg>\"", "\"}");
							jsons_temp[j] = sendRaw_before_convert + sendRaw_plain + sendRaw_after_convert;
							rebuildJson += "{\"username\":\"" + jsons_temp[j];
						} else {
							cardFlagRemoteHistoryMessageInvalidlen++;
						}
					}
					jsons[i] = jsons_temp[0] + rebuildJson;
					String rebuildLog = "jsonsReturnArray[j]：" + jsons[i];
					BusyFlag.waitWhileBusy();
					try {
						JSONArray jsonArray = new JSONArray(jsons[i]);
						String arrayLog = "jsonArray.toString()：" + jsonArray.toString();
						BusyFlag.waitWhileBusy();
						// Records take four elements each after two header elements: with two kept
						// records, j=0 reads indices 2 to 5 and j=1 reads 6 to 9.
						for (int j = 0; j < jsons_temp.length - 1 - cardFlagRemoteHistoryMessageInvalidlen; j++) {
							// The second element is quoted again because toString gives its bare
							// text; in the rebuilt four-element array the message object is at
							// index 3.
							String input = "[" + jsonArray.get(0 + j * 4 + 2).toString() + ",\"" + jsonArray.get(0 + j * 4 + 2 + 1).toString() + "\"," + jsonArray.get(0 + j * 4 + 2 + 2).toString() + "," + jsonArray.get(0 + j * 4 + 2 + 3).toString() + "]";
							try {
								JSONArray jsonArray_msg = new JSONArray(input);
								String msgId = jsonArray_msg.getJSONObject(3).get("msgid").toString();
								if (msgId != null) {
									historyMessages.put(msgId, jsonArray_msg);
									String idLog = "已经存进历史消息map了:" + msgId;
									BusyFlag.waitWhileBusy();
									String messageLog = "已经存进历史消息map了:" + jsonArray_msg.toString();
									BusyFlag.waitWhileBusy();
								}
							} catch (JSONException e1) {
								String errorLog = "remoteHistroyMessage2:" + e1.toString();
								BusyFlag.waitWhileBusy();
							}
						}
					} catch (JSONException e) {
						String errorLog = "remoteHistroyMessage1:" + e.toString();
						BusyFlag.waitWhileBusy();
					}
				} else {
					try {
						// Any other segment is stored whole under the string form of its first
						// element; a segment that fails to parse is skipped.
						JSONArray otherinfojsonArray = new JSONArray(jsons[i]);
						String messageId = otherinfojsonArray.get(0).toString();
						otherInfos.put(messageId, otherinfojsonArray);
					} catch (JSONException e) {
						String errorLog = "otherinfo:" + e.toString();
						BusyFlag.waitWhileBusy();
					}
				}
			}

		}
		return null;
	}

	public static JSONObject parseStatus(String string) {
		JSONObject json_t2dstatus = null;
		// Handles only a t2dstatus callback whose object starts with a sex key. Every ) becomes ],
		// semicolons are removed, single quotes become double, and the first object of the array
		// is returned. On a mismatch or a parse failure the result is null, and a null argument
		// throws.
		if (string.startsWith("t2dstatus({\"sex\":")) {
			String input = string.replace("t2dstatus(", "[").replace(")", "]").replace(";", "").replace("'", "\"");
			try {
				JSONArray jsonArray = new JSONArray(input);
				json_t2dstatus = jsonArray.getJSONObject(0);
			} catch (JSONException e) {
			}
		}
		return json_t2dstatus;
	}

	public static JSONArray parseCometdResponse(String string) {
		JSONArray jsonArray = null;
		if (string == null || string.equals("") || string.length() == 0) {
			return jsonArray;
		}
		if (string.startsWith("try{__NTKF_TCHAT__cometd_onSuccess(") && string.endsWith("catch(e){}")) {
			// 转为JSONArray
			String input = string.substring(string.indexOf("try{") + 4, string.lastIndexOf(";}catch(e)")).replace("__NTKF_TCHAT__cometd_onSuccess(", "[").replaceFirst("\\)\\s*$", "]").replace("\"{", "{").replace("}\"", "}").replace("\\\"", "\"");
			try {
				jsonArray = new JSONArray(input);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}

	public static JSONArray parseCometdArray(String string) {
		JSONArray jsonArray = null;
		// Unlike parseCometdResponse, this checks no prefix or suffix and leaves quoted objects
		// escaped; the input must contain try{ and ;}catch(e), or substring throws.
		String input = string.substring(string.indexOf("try{") + 4, string.lastIndexOf(";}catch(e)")).replace("__NTKF_TCHAT__cometd_onSuccess(", "[");
		int cardFlagPos = input.lastIndexOf(")");
		input = input.substring(0, cardFlagPos) + "]";
		try {
			jsonArray = new JSONArray(input);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

}
