package com.qihoo.mall.push;

import java.util.Map;

/**
 * A push message's JSON payload: the command that decides what is shown and opened, the
 * notification's title, text and ticker, and the command's data. Its id is the push frame's
 * message id.
 */
public class PushMessage {
    private String id;
    private int cmd;
    private String title;
    private String text;
    private String ticker;
    private Map<String, String> data;

    public void setId(String id) {
        this.id = id;
    }

    /** The message id, 0 when it is not a number. */
    public long getMsgId() {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getCmd() {
        return cmd;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getTicker() {
        return ticker;
    }

    public Map<String, String> getData() {
        return data;
    }
}
