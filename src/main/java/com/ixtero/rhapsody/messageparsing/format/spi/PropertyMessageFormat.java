/*
 * Wraps another MessageFormat. Type, definition and the byte-based factories go straight to the
 * delegate. parseMessage wraps the delegate's parse result in a PropertyXPathContext together with
 * the original message. Equality and hash code follow the delegate, so two wrappers around equal
 * formats compare equal.
 */
package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.messageparsing.format.ParsedMessage;
import com.ixtero.rhapsody.model.definition.Definition;

final class PropertyMessageFormat implements MessageFormat {
    private final MessageFormat delegate;

    PropertyMessageFormat(final MessageFormat delegate) {
        this.delegate = delegate;
    }

    /**
     * Only another PropertyMessageFormat can be equal, so a wrapper never equals its bare
     * delegate, though both share a hash code, which the hashCode contract permits.
     */
    public boolean equals(Object other) {
        return this == other || (other instanceof PropertyMessageFormat && this.delegate.equals(((PropertyMessageFormat) other).delegate));
    }

    public MessageFormatType getType() {
        return this.delegate.getType();
    }

    public int hashCode() {
        return this.delegate.hashCode();
    }

    /**
     * The delegate parses first, and any exception it throws propagates unchanged. Its parsed
     * result and the original message then form the PropertyXPathContext.
     */
    public ParsedMessage parseMessage(Message message)
    throws MessageFormatException, InterruptedException {
        return new ParsedMessage(this, new PropertyXPathContext(
                message, this.delegate.parseMessage(message).getParsedMessage()));
    }

    public Definition getDefinition() {
        return this.delegate.getDefinition();
    }

    /**
     * Returns the delegate's ParsedMessage as is, so its format is the delegate rather than this
     * wrapper, and no PropertyXPathContext is added.
     */
    public ParsedMessage newMessageXPathContext(byte[] bytes)
    throws MessageFormatException {
        return this.delegate.newMessageXPathContext(bytes);
    }

    public ParsedMessage newMessageXPathContext(byte[] bytes, String charset)
    throws MessageFormatException {
        return this.delegate.newMessageXPathContext(bytes, charset);
    }
}
