/*
 * Defines a parsed message that can be read and written by path. Formats produce it, and the cache
 * stores it per message. Callers read values with getField, extractValue, extractMap and getCount,
 * and write with insertValue. getOutputMessage then yields the bytes and encoding that the cache's
 * saveParsedMessage copies back into the message body.
 */
package com.ixtero.rhapsody.messageparsing.xpath;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A parsed message that can be read and written by path.
 */
public interface MessageXPathContext {

    /**
     * The message written back out of a context.
     */
    interface OutputMessage {

        /**
         * @return the encoding of the message bytes
         */
        String getEncoding();

        /**
         * @return the message bytes
         */
        ByteBuffer getMessageBytes();
    }

    void setMessageBytes(byte[] messageData) throws XPathException;

    void setMessageBytes(byte[] messageData, String encoding) throws XPathException;

    void setIteratingElements(Set<String> iteratingElements);

    String getMessageName();

    /**
     * May return null, as the non-parsing format's context does. The cache then leaves the message
     * body unchanged.
     */
    OutputMessage getOutputMessage();

    String toXPath(String path) throws XPathException;

    String toElementXPath(String path) throws XPathException;

    /**
     * In the tests, a path starting with "$" reads a message property, and a property not yet set
     * gives null.
     */
    String getField(String path) throws XPathException;

    List<String> extractValue(String path) throws XPathException;

    /**
     * In the tests, the map is keyed by the full path asked for; for example, "$status" set to
     * "seen" gives {$status=seen}.
     */
    Map<String, String> extractMap(String path) throws XPathException;

    List<String> extractXPaths(String xpath);

    int getCount(String path) throws XPathException;

    void insertValue(String path, String value) throws XPathException;

    void insertXPathValue(String xpath, String value) throws XPathException;

    String getActualParamPointer(String xpath, String param);

    void insertActualParam(String xpath, String param, String value) throws XPathException;

    String getActualElementPath(String xpath, String elementPath);

    List<Object> extractReadonlyElements(String path) throws XPathException;

    List<Object> extractWritableElements(String path) throws XPathException;

    Object getReadableRootElement();

    Object getWritableRootElement();

    List<Object> validate();
}
