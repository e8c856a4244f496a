/*
 * On each inbox change, queries the newest SMS body and copies its first run of six digits into
 * the code field, moving the cursor to the end.
 */
package com.qihoo360.accounts.ui.dialog;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS inbox and puts the 6-digit code of the newest message into the code field.
 */
public final class SmsContentObserver extends ContentObserver {
    private static final Pattern CODE = Pattern.compile("(\\d{6})");

    private final Context context;
    private final EditText codeText;

    public SmsContentObserver(Context context, EditText codeText) {
        // A handler on the main looper makes onChange run on the main thread, where the EditText
        // may be changed.
        super(new Handler(Looper.getMainLooper()));
        this.context = context;
        this.codeText = codeText;
    }

    @Override
    public void onChange(boolean selfChange) {
        Cursor cursor = null;
        try {
            // Sorting by date descending puts the newest message first, so only that message is
            // read.
            cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
                    new String[]{"body"}, null, null, "date desc");
            if (cursor != null && cursor.moveToFirst()) {
                // Example: in "code 1234567" the pattern matches 123456, the first six digits.
                Matcher matcher = CODE.matcher(cursor.getString(0));
                if (matcher.find()) {
                    codeText.setText(matcher.group());
                    codeText.setSelection(codeText.length());
                }
            }
        } catch (SecurityException e) {
            // Without the SMS permission the code is typed by hand.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
