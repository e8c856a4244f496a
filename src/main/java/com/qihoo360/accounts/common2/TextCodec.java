package com.qihoo360.accounts.common2;

import android.util.Base64;

/**
 * Base64 text of binary data.
 */
public final class TextCodec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** flags as android.util.Base64 takes them. */
    public static byte[] decode(String text, int flags) {
        return Base64.decode(text, flags);
    }
}
