package com.mitenia.voice;

/**
 * The system messages a new session sends: the goods the visitor came from, and their language.
 */
public final class MessageEncoder {
    private static final MessageEncoder instance = new MessageEncoder();

    public static MessageEncoder getInstance() {
        return instance;
    }

    public String encodeGoodsInfo(String msgid, String goodsUrl) {
        return "<msg type=\"5\" msgid=\"" + msgid + "\" systype=\"goodsinfo\">" + goodsUrl + "</msg>";
    }

    public String encodeLangInfo(String msgid, String langId) {
        return "<msg type=\"5\" msgid=\"" + msgid + "\" systype=\"lang\">" + langId + "</msg>";
    }
}
