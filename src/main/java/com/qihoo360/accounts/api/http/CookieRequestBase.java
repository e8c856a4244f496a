/*
 * Runs prepare on the calling thread, then fetches the answer and decrypts its UTF-8 text on a
 * background thread, and hands the outcome to onSuccess or onError on the main thread. The
 * background step returns either the decrypted text or a NetworkException, and onPostExecute tells
 * them apart by type.
 */
package com.qihoo360.accounts.api.http;

import android.os.AsyncTask;

/**
 * A call to the account server made in the background: onSuccess gets the answer's text, onError
 * the failure's code, both on the main thread.
 */
public abstract class CookieRequestBase {
    protected abstract void prepare();

    public abstract HttpResult getResult();

    protected abstract String decryptResponse(String response);

    protected abstract void onSuccess(String response);

    public abstract void onError(int errorCode);

    public void execute() {
        prepare();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... none) {
                try {
                    return decryptResponse(new String(getResult().fetch(), "UTF-8"));
                } catch (NetworkException e) {
                    return e;
                } catch (Exception e) {
                    // Any other exception, such as one thrown by decryptResponse, becomes a
                    // NetworkException with ERROR_CONNECT, so onError always gets a code.
                    return new NetworkException(HttpConnection.ERROR_CONNECT, e.getMessage(), e);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof NetworkException) {
                    onError(((NetworkException) result).getErrorCode());
                } else {
                    onSuccess((String) result);
                }
            }
        }.execute();
    }
}
