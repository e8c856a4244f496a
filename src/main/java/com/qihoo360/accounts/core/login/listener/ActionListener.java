/*
 * Extends the login result callback with onOpen and onClose notifications.
 */
package com.qihoo360.accounts.core.login.listener;

public interface ActionListener extends ResultCallback {

    public void onOpen();

    public void onClose();

}
