// Stand-in for the engine's internal message view: the message format last used on the message.
package com.ixtero.rhapsody.message.internal;

public interface MessageInternal {

    String getCurrentMessageFormat();

    void setCurrentMessageFormat(String encodedMessageFormat);
}
