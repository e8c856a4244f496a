/*
 * Receives either a titled user notice or a failure that carries status and error codes.
 */
package com.qihoo360.accounts.core.login.listener;

public interface ErrorCallback {

    public void onNotify(String title, String errMessage, String errDetail);

    public void onFailure(int statusCode, int errorCode, String errorMessage);

}
