/*
 * Hashes a string's bytes, in the platform default charset, with MD5. The 16-byte digest becomes
 * 32 lowercase hex characters. A failure, including the exception from null content, yields "".
 */
package com.qihoo360.accounts.common2;

import java.security.MessageDigest;

/**
 * 生成MD5字符串的工具类
 */
public final class Md5Utils {

    public static String md5Hex(final String content) {
        String m = "";
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(content.getBytes());
            final byte[] md5 = md.digest();
            final StringBuffer buffer = new StringBuffer("");
            for (int i = 0; i < md5.length; i++) {
                int k = md5[i];
                // Java bytes are signed, so -1 becomes 255 (ff). Values below 16 get a leading
                // zero, so 0x0a prints as 0a and every byte gives two digits.
                if (k < 0) {
                    k += 256;
                }
                if (k < 16) {
                    buffer.append("0");
                }
                buffer.append(Integer.toHexString(k));
            }
            m = buffer.toString();
        } catch (final Exception e) {
        }
        return m;
    }
}
