// Stand-in for the engine's message type (com.ixtero.rhapsody.message.Message): an in-memory
// message with body bytes, a body encoding, named properties and the current message format.
package com.ixtero.rhapsody.message;

import com.ixtero.rhapsody.message.internal.MessageInternal;

import java.util.LinkedHashMap;
import java.util.Map;

public class Message implements MessageInternal {

    private MessageBody body;
    private String bodyEncoding;
    private String currentMessageFormat;
    private final Map<String, MessageProperty> properties = new LinkedHashMap<String, MessageProperty>();

    public Message(byte[] body, String bodyEncoding) {
        setBody(body, bodyEncoding);
    }

    public MessageBody getBody() {
        return body;
    }

    public String getBodyEncoding() {
        return bodyEncoding;
    }

    /** Replaces the body bytes and their encoding. */
    public void setBody(byte[] bytes, String encoding) {
        this.body = new MessageBody(bytes);
        this.bodyEncoding = encoding;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    /** Gives the named property, adding an empty one when the message lacks it. */
    public MessageProperty getProperty(String name) {
        MessageProperty property = properties.get(name);
        if (property == null) {
            property = new MessageProperty();
            properties.put(name, property);
        }
        return property;
    }

    public String getCurrentMessageFormat() {
        return currentMessageFormat;
    }

    public void setCurrentMessageFormat(String currentMessageFormat) {
        this.currentMessageFormat = currentMessageFormat;
    }
}
