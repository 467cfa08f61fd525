// Stand-in for the engine's message body: the body bytes, read as a stream.
package com.ixtero.rhapsody.message;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class MessageBody {

    private final byte[] bytes;

    MessageBody(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
    }
}
