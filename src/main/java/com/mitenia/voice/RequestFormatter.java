package com.mitenia.voice;

/**
 * The content of a chat message that carries a file, as the chat server takes it and
 * MessageParser reads it back: &lt;msg type=".." msgid=".." ...&gt;text&lt;/msg&gt;.
 */
public final class RequestFormatter {
    private static final RequestFormatter instance = new RequestFormatter();

    public static RequestFormatter getInstance() {
        return instance;
    }

    private static String attribute(String name, String value) {
        return " " + name + "=\"" + (value == null ? "" : value) + "\"";
    }

    /** A picture (type 2). */
    public String formatSendMessage(String url, String msgid, String sourceurl, String oldfile, String size,
                                    String extension) {
        return "<msg type=\"2\"" + attribute("msgid", msgid) + attribute("url", url) + attribute("sourceurl", sourceurl)
                + attribute("oldfile", oldfile) + attribute("size", size) + attribute("extension", extension) + "></msg>";
    }

    /** A rating of the service (type 5). */
    public String formatFileMessage(String msgid, String content) {
        return "<msg type=\"5\"" + attribute("msgid", msgid) + ">" + content + "</msg>";
    }

    /** A voice message (type 6). */
    public String formatImageMessage(String url, String size, String length, String mp3, String msgid) {
        return "<msg type=\"6\"" + attribute("msgid", msgid) + attribute("url", url) + attribute("size", size)
                + attribute("length", length) + attribute("mp3", mp3) + "></msg>";
    }
}
