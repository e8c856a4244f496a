package com.qihoo360.accounts.core.login.request;

/**
 * A captcha answer: the captcha's id (sc) and the text the user typed (uc).
 */
public final class ClientCredentials {
    public final String sc;
    public final String uc;

    public ClientCredentials(String sc, String uc) {
        this.sc = sc;
        this.uc = uc;
    }
}
