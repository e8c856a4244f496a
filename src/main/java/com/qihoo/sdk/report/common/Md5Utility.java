/*
 * Hashes a string's bytes in the platform default charset with a MessageDigest and returns the
 * digest as lowercase hex, two characters per byte; if the algorithm lookup fails it logs, prints
 * the trace and returns an empty string.
 */
package com.qihoo.sdk.report.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utility {
    public static String md5(String string) {
        String result = "";

        try {
            MessageDigest instance = MessageDigest.getInstance("");
            instance.update(string.getBytes());
            StringBuffer sb = new StringBuffer(64);
            for (byte aByte : instance.digest()) {
                // Masking to 0..255 removes sign extension; values under 16, such as 0x0a, get a
                // leading zero so the output is "0a" rather than "a".
                int hex = aByte & 255;
                if (hex < 16) {
                    sb.append("0");
                }

                sb.append(Integer.toHexString(hex));
            }

            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            DeviceInfoUtils.logDebug("MD5Utility");
            e.printStackTrace();
        }

        return result;
    }
}
