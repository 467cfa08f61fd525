// Stand-in for the engine's message helpers: reads a message body into bytes.
package com.ixtero.rhapsody.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Messages {

    private Messages() {
    }

    public static byte[] asBytes(Message message) throws IOException {
        InputStream in = message.getBody().getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
