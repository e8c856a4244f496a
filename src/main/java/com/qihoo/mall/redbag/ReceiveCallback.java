/*
 * Handles the server reply to a coupon claim for a RedBagManager. A failed request or a null body
 * opens the failure dialog. Otherwise the reply is stored as the manager's ticket, and its errno
 * chooses the dialog to show.
 */
package com.qihoo.mall.redbag;

import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.model.CouponBatchResponse;

final class ReceiveCallback implements HttpRequestTask.ResultListener {
    final RedBagManager manager;

    ReceiveCallback(RedBagManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(HttpRequestTask request, Object result) {
        if (request.resultCode != 0) {
            manager.showLoseDialog("领取失败，网络正在开小差");
            return;
        }
        if (result == null) {
            manager.showLoseDialog("领取失败，请稍后重试");
            return;
        }
        manager.ticket = (CouponBatchResponse)result;

        // errno 13 is the same already-claimed code that RedBagManager.requestReward checks. Any
        // other nonzero errno shows the server's errmsg as a failure.
        switch (manager.ticket.errno) {
            case 0:
                manager.showReceiveSuccess();
                break;
            case 13:
                manager.showAlreadyReceived(manager.ticket.errmsg);
                break;
            default:
                manager.showLoseDialog(manager.ticket.errmsg);
                break;
        }
    }
}
