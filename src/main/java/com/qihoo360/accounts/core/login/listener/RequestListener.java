package com.qihoo360.accounts.core.login.listener;

import com.qihoo360.accounts.core.login.api.response.BaseResponse;

/**
 * The outcome of a generic call to the account server.
 */
public interface RequestListener {
    void onSuccess(BaseResponse response);

    void onFailure(int statusCode, int errorCode, String errorMessage);
}
