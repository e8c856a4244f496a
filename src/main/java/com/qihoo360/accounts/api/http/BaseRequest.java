package com.qihoo360.accounts.api.http;

import android.os.AsyncTask;

/**
 * A call to the account server made in the background for an answer in bytes (an image):
 * onSuccess gets the bytes, onError the failure's code, both on the main thread.
 */
public abstract class BaseRequest {
    protected abstract void prepare();

    public abstract HttpResult getResult();

    protected abstract void onSuccess(byte[] response);

    public abstract void onError(int errorCode);

    public void execute() {
        prepare();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... none) {
                try {
                    return getResult().fetch();
                } catch (NetworkException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof NetworkException) {
                    onError(((NetworkException) result).getErrorCode());
                } else {
                    onSuccess((byte[]) result);
                }
            }
        }.execute();
    }
}
