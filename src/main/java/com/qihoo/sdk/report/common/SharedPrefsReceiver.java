/*
 * Relays preference changes broadcast by another process to the listeners registered on one
 * MultiprocessSharedPreferences. A broadcast is handled only if its "name" extra equals prefs.name
 * and its "value" extra is a non-null list of changed keys. Each key is then passed with the
 * source prefs to every listener still alive.
 */
package com.qihoo.sdk.report.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 接收其它进程的SharedPreferences更新操作
 */
final class SharedPrefsReceiver extends BroadcastReceiver {

    //源头SharedPreferences
    final MultiprocessSharedPreferences prefs;

    SharedPrefsReceiver(MultiprocessSharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String name = intent.getStringExtra("name");
        //接收的广播的参数集
        List<String> changedKeys = (List<String>) intent.getSerializableExtra("value");
        if (prefs.name.equals(name) && changedKeys != null) {
            // Iterating a copy keeps the loop stable if listeners register or unregister during
            // the callbacks.
            List<SoftReference<SharedPreferences.OnSharedPreferenceChangeListener>> listeners = new ArrayList<>(prefs.listeners);

            //逐个上报Key的改变
            for (int i = changedKeys.size() - 1; i >= 0; i--) {

                String key = changedKeys.get(i);

                //查看所有的SP变更监听器，逐个上报
                for (SoftReference<SharedPreferences.OnSharedPreferenceChangeListener> ref : listeners) {

                    SharedPreferences.OnSharedPreferenceChangeListener listener = ref.get();
                    if(listener != null) {
                        listener.onSharedPreferenceChanged(prefs, key);
                    }

                }

            }

        }
    }

}
