/*
 * Builds the byte frame for one outbound message: each setter formats its text, encodes it and
 * replaces the stored bytes, which getBytes then returns. Every setter except setAck goes through
 * encodeText, which writes a short 5, a short type and optional length-prefixed text. setAck uses
 * encodeWithPayload, which writes a fixed second short of 13 and appends a binary payload.
 * getBytes returns null until a setter has run.
 */
package com.qihoo360.pushsdk.network.message;

import com.qihoo360.pushsdk.support.MetaDataReader;

public final class OutgoingMessage {
    private final short majorVersion;
    private byte[] bytes;
    private final short minorVersion;

    public OutgoingMessage() {
        this.majorVersion = (short) 5;
        this.minorVersion = (short) 4;
    }

    /**
     * Layout: short 5 and short 13, then, if the string is non-empty, its byte length as a short
     * and its bytes. Then, if the payload is non-empty, an int of payload length plus 4, an int of
     * payload length, and the payload. For a 10-byte string and a 6-byte payload, totalLength goes
     * 14, 16, 20, 26, 30, which matches 2+2+2+10+4+4+6.
     */
    private static byte[] encodeWithPayload(String str, byte[] bytes) {
        // Lengths use the platform default charset, the same as the later getBytes call that
        // copies the text; the short cast keeps the length meaningful only up to 32767 bytes.
        short strLength = (short) str.getBytes().length;
        int byteLength = bytes.length;

        byte[] majorVersionData = MetaDataReader.shortToBytes((short) 5);
        byte[] minorVersionData = MetaDataReader.shortToBytes((short) 13);

        // Starts as the text bytes plus the two leading shorts, and each optional field below adds
        // its own width, so totalLength equals the bytes the loops copy.
        int totalLength = strLength + 4;
        byte[] strLengthData = null;
        if (strLength > 0) {
            strLengthData = MetaDataReader.shortToBytes(strLength);
            totalLength += 2;
        }

        byte[] byteLengthData = null;
        if (byteLength > 0) {
            byteLengthData = MetaDataReader.intToBytes(byteLength + 4);
            totalLength += 4;
        }

        totalLength += byteLength;

        byte[] byteTotalLengthData = null;
        if (byteLength > 0) {
            byteTotalLengthData = MetaDataReader.intToBytes(byteLength);
            totalLength += 4;
        }

        byte[] ret = new byte[totalLength];
        int cursor = 0;

        int i = 0;
        while (i < majorVersionData.length) {
            ret[cursor] = majorVersionData[i];
            i++;
            cursor++;
        }

        int j = 0;
        while (j < minorVersionData.length) {
            ret[cursor] = minorVersionData[j];
            j++;
            cursor++;
        }

        if (strLength > 0) {
            int k = 0;
            while (k < strLengthData.length) {
                ret[cursor] = strLengthData[k];
                k++;
                cursor++;
            }
            byte[] strBytes = str.getBytes();
            int m = 0;
            while (m < strBytes.length) {
                ret[cursor] = strBytes[m];
                m++;
                cursor++;
            }
        }

        if (byteLength > 0) {
            int l = 0;
            while (l < byteLengthData.length) {
                ret[cursor] = byteLengthData[l];
                l++;
                cursor++;
            }
            int n = 0;
            while (n < byteTotalLengthData.length) {
                ret[cursor] = byteTotalLengthData[n];
                n++;
                cursor++;
            }
            int o = 0;
            while (o < bytes.length) {
                ret[cursor] = bytes[o];
                o++;
                cursor++;
            }
        }

        return ret;
    }

    /**
     * Layout: short 5 and short type, then, if the text is non-empty, its byte length as a short
     * and its bytes. Empty text gives a four-byte frame, and "ab" gives 2+2+2+2 = 8 bytes.
     */
    private static byte[] encodeText(short type, String content) {
        short contentLength = (short) content.getBytes().length;

        byte[] majorVersionData = MetaDataReader.shortToBytes((short) 5);
        byte[] typeData = MetaDataReader.shortToBytes(type);

        int totalLength = contentLength + 4;
        byte[] contentLengthData = null;
        if (contentLength > 0) {
            contentLengthData = MetaDataReader.shortToBytes(contentLength);
            totalLength += 2;
        }

        byte[] ret = new byte[totalLength];
        int cursor = 0;

        int i = 0;
        while (i < majorVersionData.length) {
            ret[cursor] = majorVersionData[i];
            i++;
            cursor++;
        }

        int j = 0;
        while (j < typeData.length) {
            ret[cursor] = typeData[j];
            j++;
            cursor++;
        }

        if (contentLength > 0) {
            int k = 0;
            while (k < contentLengthData.length) {
                ret[cursor] = contentLengthData[k];
                k++;
                cursor++;
            }
            byte[] contentBytes = content.getBytes();
            int l = 0;
            while (l < contentBytes.length) {
                ret[cursor] = contentBytes[l];
                l++;
                cursor++;
            }
        }

        return ret;
    }

    public final void setEmptyPacket() {
        this.bytes = encodeText((short) 0, "");
    }

    public final void setHeartbeat(int netId, long heartbeat) {
        // Sent as type 15 with two newline-separated lines, net:netId and ts:heartbeat.
        String str = "net:" + netId + "\nts:" + heartbeat;
        this.bytes = encodeText((short) 15, str);
    }

    /**
     * data must be non-null, since its length is read directly to size the payload.
     */
    public final void setAck(int netId, String header, byte[] data) {
        String str = "ack:" + netId + "\napp:" + header;
        this.bytes = encodeWithPayload(str, data);
    }

    public final void setContent(String content) {
        this.bytes = encodeText((short) 4, content);
    }

    public final void setLogin(String user, String domain) {
        // Sent as type 2: a u:user@domain line followed by a t=300 line.
        String str = "u:" + user + "@" + domain + "\nt=300";
        this.bytes = encodeText((short) 2, str);
    }

    public final void setLogout(String user, String domain) {
        String str = "u:" + user + "@" + domain;
        this.bytes = encodeText((short) 5, str);
    }

    public final byte[] getBytes() {
        return this.bytes;
    }
}
