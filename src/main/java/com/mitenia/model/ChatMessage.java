/*
 * A mutable message record, filled either field by field through setters after the empty
 * constructor, or all at once from a row through the long constructor. The two paths cover
 * different fields. The row constructor leaves source, mediaUrl, ext, category, title, text and
 * messageId unset. sequence has no setter, so only the row constructor can give it a value.
 * timestamp is the only numeric field; every other field is a String that stays null until
 * assigned.
 */
package com.mitenia.model;

/**
 * One chat message: the generic fields hold the database columns (Timestamp mdate, Sender the text, Receiver the row type, Flag the send status, ...), as ChatDao writes and reads them.
 */
public class ChatMessage {
    /**
     * A long, so it is 0 rather than null on a message whose time was never set.
     */
    private long timestamp;
    private String sender;
    private String receiver;
    private String content;
    private String type;
    private String fileName;
    private String filePath;
    private String thumbnail;
    private String body;
    private String groupId;
    private String nickname;
    private String avatar;
    private String location;
    private String mediaUrl;
    private String duration;
    /**
     * getSequence reads it, but no setter writes it, so a message built with the empty constructor
     * keeps it null.
     */
    private String sequence;
    private String status;
    private String flag;
    private String level;
    private String tag;
    /**
     * The row constructor does not take source; only setSource fills it.
     */
    private String source;
    private String channel;
    private String remark;
    private String ext;
    private String category;
    private String title;
    private String text;
    private String messageId;

    /**
     * Starts with every String null and timestamp 0, for callers that set only the fields they
     * need.
     */
    public ChatMessage() {
    }

    /** A message as the database row gives it, in its columns' order. */
    public ChatMessage(long timestamp, String sender, String receiver, String content, String type, String fileName, String filePath, String thumbnail, String body, String groupId, String nickname, String avatar, String location, String duration, String sequence, String status, String flag, String level, String tag, String channel, String remark) {
        // Arguments are stored by position. The parameter list skips mediaUrl and source and stops
        // at remark, so it does not follow the field order. Two String arguments swapped by a
        // caller still compile and land in the wrong fields.
        this.timestamp = timestamp;
        this.sender = sender;
        this.receiver = receiver;
        this.content = content;
        this.type = type;
        this.fileName = fileName;
        this.filePath = filePath;
        this.thumbnail = thumbnail;
        this.body = body;
        this.groupId = groupId;
        this.nickname = nickname;
        this.avatar = avatar;
        this.location = location;
        this.duration = duration;
        this.sequence = sequence;
        this.status = status;
        this.flag = flag;
        this.level = level;
        this.tag = tag;
        this.channel = channel;
        this.remark = remark;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Like the other string getters, this returns null until a constructor or setter has supplied
     * a value, so callers must handle null.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSequence() {
        return sequence;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * ext, category and title are filled only through their setters; the row constructor passes
     * them by.
     */
    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
