/*
 * Tests whether a string is null, empty, or made only of characters that String.trim removes.
 */
package com.qihoo360.accounts.common2;

public final class StringUtils {
    public static boolean isBlank(final String s) {
        return s == null || s.trim().length() == 0;
    }
}
