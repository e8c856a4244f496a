/*
 * Receives results for one voice upload on the thread whose Looper it was created with. It updates
 * that upload's pending message from VoiceUploader. Message 10 carries the server's JSON reply; a
 * reply of type 3 copies the server file fields onto the record and passes it to ChatActivity for
 * sending. Message 20 marks the record as failed in the database, reloads the chat list and shows
 * a failure toast. The record is read from the uploader when the message is handled, not when the
 * handler is made.
 */
package com.mitenia.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mitenia.activity.ChatActivity;
import com.mitenia.chat.ChatManager;
import com.mitenia.db.ChatDao;
import com.mitenia.res.R;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadHandler extends Handler {
    final VoiceUploader uploader;
    /**
     * Stores the uploader's flag; the dispatch below receives its negation.
     */
    private final Boolean silent;
    private final Context context;

    UploadHandler(VoiceUploader voiceUploader, Boolean silent, Context context) {
        this.uploader = voiceUploader;
        this.silent = silent;
        this.context = context;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 10:
                try {
                    JSONObject json = new JSONObject(message.obj.toString());
                    message.obj.toString();
                    // Joining with "" parses "type" whether it arrives as the number 3 or the
                    // string "3". A non-numeric value throws NumberFormatException, which is
                    // caught below.
                    if (Integer.parseInt("" + json.get("type")) == 3) {
                        // The results of these getString calls are discarded, but each one throws
                        // JSONException if its key is missing, so the record is updated only when
                        // all seven keys are present.
                        json.getString("msg");
                        String url = json.getString("url");
                        String mp3 = json.getString("mp3");
                        json.getString("oldfile");
                        String size = json.getString("size");
                        String extension = json.getString("extension");
                        String length = json.getString("length");

                        // Replaces the local values set in VoiceUploader: the local path becomes
                        // the server URL, "mp3voice" becomes the mp3 name, and "amr" becomes the
                        // server's extension.
                        this.uploader.pendingRecord.setNickname(url);
                        this.uploader.pendingRecord.setAvatar(mp3);
                        this.uploader.pendingRecord.setLocation(extension);
                        this.uploader.pendingRecord.setTitle(size);
                        this.uploader.pendingRecord.setDuration(length);
                        this.uploader.pendingRecord.setFlag(String.valueOf(0));
                        ChatActivity.getInstance().dispatchMessage(context, "", this.uploader.pendingRecord, !silent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 20:
                ChatDao chatDao = ChatManager.chatDao;
                // Looks up the message by the id VoiceUploader stored through setStatus, that is,
                // millis followed by "j", and sets its send status to "2".
                ChatDao.updateSendStatusByMsgId(
                        this.uploader.pendingRecord.getStatus(),
                        String.valueOf(2),
                        ChatManager.settings.getDistrict());
                ChatManager.refreshChatList(ChatManager.pageSize, true);
                Toast.makeText(this.context, R.string.xn_toast_sendfail, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
}
