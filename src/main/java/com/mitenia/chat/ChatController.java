package com.mitenia.chat;

/**
 * Reloads the chat list for the plus panel's retry entries, which set ChatManager.retryCount first.
 */
public final class ChatController {
    private static final ChatController instance = new ChatController();

    public static ChatController getInstance() {
        return instance;
    }

    public void reload() {
        ChatManager.refreshChatList(ChatManager.pageSize, false);
    }
}
