/*
 * An AsyncTask with the same three type parameters and no added members.
 */
package com.qihoo.mall.api;

import android.os.AsyncTask;

public abstract class BaseTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {
}
