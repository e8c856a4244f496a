package com.mitenia.model;

/**
 * The session's ids as ChatManager set them: Data the device id, Extra and Code the setting id, Message the customer id, Version the customer name.
 */
public class ResultInfo {
    private String data;
    private String extra;
    private String code;
    private String message;
    private String version;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The server's defaults; the session keeps none of its own. */
    public String getDefaults() {
        return null;
    }

    /** The session id: the customer id. */
    public String getSessionId() {
        return message;
    }

    /**
     * Called when the server dropped the session (with getDefaults()) and when the user asks to
     * reconnect (with getSessionId()); the ids stay, and the callers reset the connection state.
     */
    public void reset(String defaults) {
    }

    public void refresh(String sessionId) {
    }

}
