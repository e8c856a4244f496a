/*
 * A write-mostly record of the visitor's account: every field has a setter, but email alone can be
 * read back.
 */
package com.mitenia.model;

/**
 * The visitor as the chat server knows them.
 */
public class AccountInfo {
    /**
     * status is the only int field and reads 0 until set; the strings stay null until their
     * setters run.
     */
    private int status;
    private String userId;
    private String remark;
    private String nickname;
    private String avatar;
    private String phone;
    private String email;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
