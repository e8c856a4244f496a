/*
 * Pins the push connection's byte layout by comparing OutgoingMessage output with frames built by
 * hand, and by reading hand-built frames through MessageReader. The frame helper writes big-endian
 * shorts for version 5, the type and the body length, then the UTF-8 body. read parses one message
 * from a byte array.
 */
package com.qihoo360.pushsdk.network.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The push connection's frames, as the client writes and reads them. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    private static byte[] frame(int type, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(5);
        out.writeShort(type);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        out.writeShort(body.length);
        out.write(body);
        return bytes.toByteArray();
    }

    private static InboundMessage read(byte[] bytes) throws IOException {
        return new MessageReader(new ByteArrayInputStream(bytes)).readMessage();
    }

    @Test
    public void outgoingFramesCarryVersionTypeAndText() throws IOException {
        OutgoingMessage ping = new OutgoingMessage();
        ping.setEmptyPacket();
        // The ping has only version 5 and type 0, with no length field: 0 5 0 0.
        assertArrayEquals(new byte[] {0, 5, 0, 0}, ping.getBytes());

        OutgoingMessage login = new OutgoingMessage();
        login.setLogin("rid", "1001");
        // Login, heartbeat, ack and logout use types 2, 15, 4 and 5, and each body is lines of
        // text built from the arguments.
        assertArrayEquals(frame(2, "u:rid@1001\nt=300"), login.getBytes());

        OutgoingMessage handshake = new OutgoingMessage();
        handshake.setHeartbeat(1, 1700000000L);
        assertArrayEquals(frame(15, "net:1\nts:1700000000"), handshake.getBytes());

        OutgoingMessage ack = new OutgoingMessage();
        ack.setContent("ack:7");
        assertArrayEquals(frame(4, "ack:7"), ack.getBytes());

        OutgoingMessage logout = new OutgoingMessage();
        logout.setLogout("rid", "1001");
        assertArrayEquals(frame(5, "u:rid@1001"), logout.getBytes());
    }

    @Test
    public void incomingFramesAreReadByTheirType() throws IOException {
        // A four-byte frame of type 1 carries no length and reads as type 1.
        assertEquals(1, read(new byte[] {0, 5, 0, 1}).getType());

        // Text bodies are read as lines of key:value pairs, so id:1001 and r:0 give the properties
        // id and r.
        InboundMessage bound = read(frame(6, "id:1001\nr:0"));
        assertEquals("1001", bound.getProperty("id"));
        assertEquals("0", bound.getProperty("r"));

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.write(frame(3, "ack:9"));
        byte[] first = "{\"cmd\":100}".getBytes(StandardCharsets.UTF_8);
        // After the text of a type-3 frame comes an int total length, then items made of a long
        // id, an int app, an int length and the content, with 16 header bytes each; with the
        // 11-byte first content the total is 16 + 11 + 16 + 50 = 93.
        out.writeInt(16 + first.length + 16 + 50);
        out.writeLong(42);
        out.writeInt(1001);
        out.writeInt(first.length);
        out.write(first);
        // A second item that claims more bytes than the frame holds is dropped.
        out.writeLong(43);
        out.writeInt(1001);
        out.writeInt(500);
        out.write(new byte[50]);
        InboundMessage message = read(data.toByteArray());
        assertEquals("9", message.getProperty("ack"));
        assertEquals(1, message.getDataList().size());
        assertEquals(42, message.getDataList().get(0).id);
        assertEquals("1001", message.getDataList().get(0).app);
        assertArrayEquals(first, message.getDataList().get(0).content);
    }

    @Test(expected = EOFException.class)
    public void aShortFrameEndsTheRead() throws IOException {
        // A frame cut off after three bytes ends in EOFException rather than a partial message.
        read(new byte[] {0, 5, 0});
    }
}
