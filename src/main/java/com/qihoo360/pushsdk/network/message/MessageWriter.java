/*
 * Writes each OutgoingMessage's prepared bytes to the wrapped stream in one call and flushes at
 * once. A setter must have been called on the message first, since its bytes are null until then.
 */
package com.qihoo360.pushsdk.network.message;

import java.io.IOException;
import java.io.OutputStream;

public final class MessageWriter {
    private OutputStream output;

    public MessageWriter(OutputStream os) {
        this.output = os;
    }

    public final void close() throws IOException {
        if (this.output != null) {
            this.output.close();
        }
    }

    public final void writeMessage(OutgoingMessage message) throws IOException {
        this.output.write(message.getBytes());
        this.output.flush();
    }
}
