/*
 * Notified once when a task starts and again with its AuthResult.
 */
package com.qihoo360.accounts.core.login.listener;

import com.qihoo360.accounts.core.login.model.AuthResult;

public interface TaskCallback {

    public void onStart();

    public void onResult(AuthResult result);
}
