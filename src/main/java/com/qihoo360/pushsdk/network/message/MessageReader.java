/*
 * Decodes one framed message at a time from a byte stream into an InboundMessage. readMessage
 * reads a four-byte head whose second short is the type. Depending on the type, it then reads a
 * short-prefixed text body of colon-separated properties and, for type 3, an int-prefixed block of
 * binary records pulled in through readBytes. Types 1, 3, 6, 7, 14 and 15 produce a message, while
 * 0, 2, 5 and any other type return null with nothing more read. Stream errors propagate as
 * IOException, and close closes the wrapped stream.
 */
package com.qihoo360.pushsdk.network.message;

import com.qihoo360.pushsdk.support.MetaDataReader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MessageReader {
    /**
     * Wrapping the caller's stream lets readFully wait for an exact byte count; a stream that ends
     * first raises EOFException.
     */
    private DataInputStream input;

    public MessageReader(InputStream is) {
        this.input = new DataInputStream(is);
    }

    public final void close() throws IOException {
        if (this.input != null) {
            this.input.close();
        }
    }

    /**
     * Reads exactly length bytes through a buffer of at most 8192 bytes, looping because read may
     * return fewer bytes than asked. For a length of 20000 the chunk is 8192, so the loop runs at
     * least three times. End of stream before the count is reached throws EOFException instead of
     * returning a short array.
     */
    private byte[] readBytes(int length) throws IOException {
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = this.input.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * readFully waits for all four head bytes, or throws EOFException if the stream ends first.
     */
    public final InboundMessage readMessage() throws IOException {
        byte[] head = new byte[4];
        this.input.readFully(head);
        // on a parse error the message built so far is returned
        InboundMessage message = null;
        try {
            // The first short of the head is decoded but does not affect parsing; only the second
            // short, the type, selects the branch below.
            MetaDataReader.bytesToShort(head, 0);
            short type = MetaDataReader.bytesToShort(head, 2);

            // Type 0 falls through every branch and returns null, while type 1 has no body and
            // returns an empty message at once.
            if (type != 0) {
                if (type == 1) {
                    return new InboundMessage(type);
                }
                // Type 2 skips this block and type 5 fails the next check, so both return null
                // without reading past the head.
                if (type != 2) {
                    if (type == 3) {
                        // Type 3 layout: a short length, text holding one key:value property, an
                        // int total, then total bytes of records.
                        message = new InboundMessage(type);
                        byte[] bbLen = new byte[2];
                        this.input.readFully(bbLen);
                        // A zero or negative length skips both the property text and the record
                        // block, leaving an empty type 3 message.
                        short len = MetaDataReader.bytesToShort(bbLen, 0);
                        if (len > 0) {
                            byte[] bbContent = new byte[len];
                            this.input.readFully(bbContent);
                            // Text is decoded with the platform default charset; a value that
                            // itself contains ':' splits into more than two parts and is dropped.
                            String[] props = new String(bbContent).split(":");
                            if (2 == props.length) {
                                message.putProperty(props[0], props[1]);
                            }
                            byte[] bbTotal = new byte[4];
                            this.input.readFully(bbTotal);
                            // The whole record block is read into memory before parsing, so total
                            // sets the size of that allocation.
                            int total = MetaDataReader.bytesToInt(bbTotal);
                            if (total > 0) {
                                byte[] bbData = readBytes(total);
                                int end = 0;
                                // Each record is 8 bytes of id, 4 of app, 4 of content length,
                                // then that many content bytes. When fewer than 16 bytes are left,
                                // parsing ends and the leftover bytes are ignored.
                                while (total != end) {
                                    if (total - end < 16) {
                                        break;
                                    }
                                    MessageData item = new MessageData();
                                    byte[] bbTs = new byte[8];
                                    int i = 0;
                                    while (i < 8) {
                                        bbTs[i] = bbData[end];
                                        i++;
                                        end++;
                                    }
                                    // The eight id bytes are read as a big-endian long and then
                                    // cast to int, which keeps only the low four bytes.
                                    ByteBuffer cbb = ByteBuffer.allocate(8);
                                    cbb.order(ByteOrder.BIG_ENDIAN);
                                    cbb.put(bbTs[0]);
                                    cbb.put(bbTs[1]);
                                    cbb.put(bbTs[2]);
                                    cbb.put(bbTs[3]);
                                    cbb.put(bbTs[4]);
                                    cbb.put(bbTs[5]);
                                    cbb.put(bbTs[6]);
                                    cbb.put(bbTs[7]);
                                    item.id = (int) cbb.getLong(0);
                                    byte[] bbApp = new byte[4];
                                    int j = 0;
                                    while (j < 4) {
                                        bbApp[j] = bbData[end];
                                        j++;
                                        end++;
                                    }
                                    // The app is stored as the decimal string of its int value.
                                    item.app = MetaDataReader.bytesToInt(bbApp) + "";
                                    byte[] bbDataLen = new byte[4];
                                    int k = 0;
                                    while (k < 4) {
                                        bbDataLen[k] = bbData[end];
                                        k++;
                                        end++;
                                    }
                                    item.length = MetaDataReader.bytesToInt(bbDataLen);
                                    // A negative length, or one longer than the bytes left, ends
                                    // parsing without adding the record. With total 20, the record
                                    // header leaves end at 16: a length of 4 fits exactly and end
                                    // reaches 20, which ends the loop, while a length of 5 breaks.
                                    if (item.length < 0 || item.length > total - end) {
                                        break;
                                    }
                                    if (item.length <= total) {
                                        byte[] bbSubData = new byte[item.length];
                                        int l = 0;
                                        while (l < item.length) {
                                            bbSubData[l] = bbData[end];
                                            l++;
                                            end++;
                                        }
                                        item.content = bbSubData;
                                    }
                                    message.addData(item);
                                }
                            }
                        }
                        return message;
                    } else if (type != 5) {
                        if (type == 6) {
                            // Types 6 and 7 share one layout: a short length, then two
                            // newline-separated key:value lines. Each line is stored as a property
                            // when it splits into exactly two parts, and text with any other line
                            // count gives an empty message. For "a:1\nb:2" the properties are a=1
                            // and b=2.
                            message = new InboundMessage(type);
                            byte[] bbLen = new byte[2];
                            this.input.readFully(bbLen);
                            short len = MetaDataReader.bytesToShort(bbLen, 0);
                            if (len > 0) {
                                byte[] bbContent = new byte[len];
                                this.input.readFully(bbContent);
                                String[] props = new String(bbContent).split("\n");
                                if (2 == props.length) {
                                    String s_app = props[0].startsWith("id:") ? props[0] : props[1];
                                    String[] p1 = props[0].split(":");
                                    if (2 == p1.length) {
                                        message.putProperty(p1[0], p1[1]);
                                    }
                                    String[] p2 = props[1].split(":");
                                    if (2 == p2.length) {
                                        message.putProperty(p2[0], p2[1]);
                                    }
                                    s_app.replace("id:", "");
                                }
                            }
                            return message;
                        } else if (type == 7) {
                            // Same layout and parsing as type 6.
                            message = new InboundMessage(type);
                            byte[] bbLen = new byte[2];
                            this.input.readFully(bbLen);
                            short len = MetaDataReader.bytesToShort(bbLen, 0);
                            if (len > 0) {
                                byte[] bbContent = new byte[len];
                                this.input.readFully(bbContent);
                                String[] props = new String(bbContent).split("\n");
                                if (2 == props.length) {
                                    String s_app = props[0].startsWith("id:") ? props[0] : props[1];
                                    String[] p1 = props[0].split(":");
                                    if (2 == p1.length) {
                                        message.putProperty(p1[0], p1[1]);
                                    }
                                    String[] p2 = props[1].split(":");
                                    if (2 == p2.length) {
                                        message.putProperty(p2[0], p2[1]);
                                    }
                                    s_app.replace("id:", "");
                                }
                            }
                            return message;
                        } else if (type == 14) {
                            // Type 14 carries a single key:value property, parsed as for type 3
                            // but with no record block.
                            message = new InboundMessage(type);
                            byte[] bbLen = new byte[2];
                            this.input.readFully(bbLen);
                            short len = MetaDataReader.bytesToShort(bbLen, 0);
                            if (len > 0) {
                                byte[] bbContent = new byte[len];
                                this.input.readFully(bbContent);
                                String[] props = new String(bbContent).split(":");
                                if (2 == props.length) {
                                    message.putProperty(props[0], props[1]);
                                }
                            }
                            return message;
                        } else if (type == 15) {
                            // Type 15 expects exactly three newline-separated key:value lines, and
                            // each is kept only when it splits into two parts.
                            message = new InboundMessage(type);
                            byte[] bbLen = new byte[2];
                            this.input.readFully(bbLen);
                            short len = MetaDataReader.bytesToShort(bbLen, 0);
                            if (len > 0) {
                                byte[] bbContent = new byte[len];
                                this.input.readFully(bbContent);
                                String[] props = new String(bbContent).split("\n");
                                if (3 == props.length) {
                                    String[] p1 = props[0].split(":");
                                    if (2 == p1.length) {
                                        message.putProperty(p1[0], p1[1]);
                                    }
                                    String[] p2 = props[1].split(":");
                                    if (2 == p2.length) {
                                        message.putProperty(p2[0], p2[1]);
                                    }
                                    String[] p3 = props[2].split(":");
                                    if (2 == p3.length) {
                                        message.putProperty(p3[0], p3[1]);
                                    }
                                }
                            }
                            return message;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Stream failures, including EOFException from a truncated frame, are rethrown to the
            // caller; other exceptions from parsing fall to the next catch and are swallowed.
            throw e;
        } catch (Exception ignored) {
        }
        // Reached with null for types 0, 2, 5 and unrecognized types.
        return message;
    }
}
