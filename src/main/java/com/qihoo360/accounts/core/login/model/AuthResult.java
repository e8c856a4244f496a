package com.qihoo360.accounts.core.login.model;

/**
 * An image captcha: its picture, and the id (the "sc" cookie) that goes back with the typed text.
 */
public final class AuthResult {
    public byte[] imageData;
    public String captchaId;
}
