/*
 * Starts the upload of one recorded voice file. It also shows the message in the chat right away,
 * before the server replies. uploadVoice builds a fresh pendingRecord, optionally fills it with
 * local details, adds it to the chat list and stores it on an InsertMessageThread. It then posts
 * the file as a multipart request to the image-upload endpoint on SessionInfo.serverHost. The
 * UploadHandler made at the start completes or fails the same record. That handler and the insert
 * thread read pendingRecord from this instance when they run, so a second call before the first
 * finishes switches them to the newer record.
 */
package com.mitenia.voice;

import android.content.Context;
import android.widget.Toast;

import com.mitenia.activity.ChatActivity;
import com.mitenia.chat.ChatManager;
import com.mitenia.chatnet.ChatSessionLoader;
import com.mitenia.chatnet.ConnectionManager;
import com.mitenia.chatnet.HttpTaskRunner;
import com.mitenia.chatnet.ProgressTicker;
import com.mitenia.chatnet.ServerLoader;
import com.mitenia.model.ChatMessage;
import com.mitenia.res.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class VoiceUploader {
    /**
     * Shared with UploadHandler and InsertMessageThread; each call to uploadVoice replaces it.
     */
    ChatMessage pendingRecord = null;

    /**
     * When flag is true, the local record is not built or shown, and UploadHandler later
     * dispatches with the negation of this flag.
     */
    public final void uploadVoice(Boolean flag, String filePath, Context context) throws IOException {
        // A Handler built without an explicit Looper binds to the calling thread's Looper, so that
        // thread must have one.
        UploadHandler handler = new UploadHandler(this, flag, context);
        this.pendingRecord = new ChatMessage();
        try {
            Map<String, File> fileParts = new HashMap<>();
            File recordingFile = new File(filePath);
            // File.length is 0 for a missing file as well as an empty one, so both show the
            // permission toast and nothing is uploaded.
            if (recordingFile.length() == 0) {
                Toast.makeText(context, R.string.xn_toast_authority, Toast.LENGTH_SHORT).show();
                return;
            }

            // Without a service handle the local record is skipped, but the upload still goes ahead.
            prepareLocalRecord:
            if (!flag) {
                String messageType = String.valueOf(6);
                String flag5 = String.valueOf(5);
                // Integer division gives whole kilobytes: for example, 2047 bytes gives "1" and
                // 1000 bytes gives "0".
                String fileSize = String.valueOf(recordingFile.length() / 1024);
                String recordVolume = String.valueOf((int) ChatActivity.recordVolume);

                if (SessionInfo.serviceHandle == null) {
                    ServerLoader.getInstance().requestServers(context, ChatManager.settings.getDistrict(), ChatManager.sessionConfig);
                    if (SessionInfo.serviceHandle == null) {
                        Toast.makeText(context, R.string.xn_toast_getservicefail, Toast.LENGTH_SHORT).show();
                        break prepareLocalRecord;
                    }
                }

                if (filePath.length() > 0) {
                    try {
                        // While ChatManager.busy is set, the timestamp is shifted by
                        // ChatManager.lastUpdateTime; otherwise the device clock is used as is.
                        if (ChatManager.busy) {
                            Long localTimestamp = System.currentTimeMillis();
                            Long ts = localTimestamp + ChatManager.lastUpdateTime;
                            this.pendingRecord.setTimestamp(ts.longValue());
                        } else {
                            Long localTimestamp = System.currentTimeMillis();
                            this.pendingRecord.setTimestamp(localTimestamp.longValue());
                        }

                        // This id, for example "1700000000000j", is the key UploadHandler uses to
                        // mark the message failed.
                        String accountId = String.valueOf(System.currentTimeMillis()) + "j";
                        this.pendingRecord.setStatus(accountId);
                        this.pendingRecord.setType(ChatManager.settings.getAddress());
                        this.pendingRecord.setFileName(ChatManager.settings.getDistrict());
                        this.pendingRecord.setGroupId(ChatManager.settings.getCity());
                        this.pendingRecord.setReceiver(flag5);
                        this.pendingRecord.setThumbnail(messageType);
                        this.pendingRecord.setText(ChatManager.settings.getText());
                        this.pendingRecord.setContent(ChatManager.settings.getMobile());
                        this.pendingRecord.setNickname(filePath);
                        this.pendingRecord.setAvatar("mp3voice");
                        this.pendingRecord.setLocation("amr");
                        this.pendingRecord.setTitle(fileSize);
                        this.pendingRecord.setDuration(recordVolume);
                        this.pendingRecord.setSource(filePath);
                        this.pendingRecord.setFlag(String.valueOf(0));
                        this.pendingRecord.setFilePath(ChatSessionLoader.userId);
                        this.pendingRecord.setMessageId(ConnectionManager.sessionId);

                        // These calls change the adapter and the list view, so uploadVoice has to
                        // be called on the UI thread. Any exception in this block is ignored and
                        // the upload below still runs.
                        ChatManager.chatMessages.add(this.pendingRecord);
                        ChatManager.adapter.notifyDataSetChanged();
                        ChatActivity.chatListView.setSelection(ChatActivity.chatListView.getCount() - 1);

                        new InsertMessageThread(this).start();
                    } catch (Exception ignored) {
                    }
                }
            }

            fileParts.put("userfile", recordingFile);
            Map<String, String> postParams = new HashMap<>();
            // The same settings value is sent both as the "siteid" form field and in the query
            // string.
            String siteId = ChatManager.settings.getMobile();
            postParams.put("siteid", siteId);

            // The same handler is given to the progress ticker and the runner. Its cases 10 and 20
            // are where a JSON reply and a failure are processed.
            HttpTaskRunner.getInstance().enqueueMultipart(
                    new ProgressTicker(handler),
                    SessionInfo.serverHost + "/imageupload.php?action=uploadaudio&siteid=" + siteId + "&type=json",
                    handler, postParams, fileParts);
        } catch (Exception e) {
            // Any exception here, including one from the runner, shows the same toast as an empty
            // file.
            Toast.makeText(context, R.string.xn_toast_authority, Toast.LENGTH_SHORT).show();
        }
    }
}
