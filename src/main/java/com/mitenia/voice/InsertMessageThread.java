/*
 * Writes the uploader's pending voice message to the chat database off the calling thread;
 * pendingRecord is read only when run executes, not when the thread is built.
 */
package com.mitenia.voice;

import com.mitenia.chat.ChatManager;
import com.mitenia.db.ChatDao;

final class InsertMessageThread extends Thread {
    final VoiceUploader uploader;

    InsertMessageThread(VoiceUploader voiceUploader) {
        this.uploader = voiceUploader;
    }

    @Override
    public final void run() {
        ChatDao chatDao = ChatManager.chatDao;
        ChatDao.insertMessage(this.uploader.pendingRecord);
    }
}
