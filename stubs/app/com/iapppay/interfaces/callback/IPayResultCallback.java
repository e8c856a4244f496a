// Stand-in for the iAppPay payment SDK (a payment service, not to be had here): the pay result callback.
package com.iapppay.interfaces.callback;

public interface IPayResultCallback {
    void onPayResult(int respCode, String signvalid, String resultInfo);
}
