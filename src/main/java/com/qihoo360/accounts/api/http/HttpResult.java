package com.qihoo360.accounts.api.http;

/**
 * A prepared call that gives the server's answer.
 */
public interface HttpResult {
    byte[] fetch() throws NetworkException;
}
