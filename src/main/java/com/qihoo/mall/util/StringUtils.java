/*
 * Treats null, empty, and "null" or "(null)" in any letter case as blank.
 */
package com.qihoo.mall.util;

import android.text.TextUtils;

public final class StringUtils {

    public static boolean isBlankOrNull(String string) {
        return TextUtils.isEmpty(string) || string.equalsIgnoreCase("null")
                || string.equalsIgnoreCase("(null)");
    }
}
