/*
 * Binds an EDI format type to one definition and builds parsed messages from raw bytes. Each parse
 * or new-context call reloads the definition through the type's parsing service and creates a
 * fresh EDIMessageXPathContextImpl over it. It then loads the bytes into that context and wraps it
 * in a ParsedMessage owned by this format. XPath, I/O and definition failures are rethrown as
 * MessageFormatException, with message text taken from STRINGS.
 */
package com.ixtero.rhapsody.messageparsing.format.spi.edi;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.message.Messages;
import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.messageparsing.format.ParsedMessage;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;
import com.ixtero.rhapsody.messageparsing.xpath.spi.EDIMessageXPathContextImpl;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;

import java.io.IOException;

public class EDIMessageFormat implements MessageFormat
{
  // Strings are stored XOR-encoded with this repeating key.
  private static final int[] KEY = { 76, 108, 105, 5, 72 };

  /**
   * Must stay after KEY, because static fields initialize in text order and decode reads KEY while
   * these entries are built; placed earlier, KEY would still be null.
   */
  private static final String[] STRINGS = {
    decode("\030\004\014%\015\010%Ih-?\037\010b-l\016\020q-?L\012j= \010Ik'8L\013`h<\015\033v-(L\000kh8\004\014%/%\032\014kh)\002\012j,%\002\016+"),
    decode("\030\004\014%,)\012\000k!8\005\006kh"),
    decode("l\017\006p$(L\007j<l\016\014%$#\015\015`,b"),
    decode("\030\004\014%\015\010%Ih-?\037\010b-l\017\006p$(L\007j<l\016\014%8-\036\032`,b"),
    decode("\030\004\014%\015\010%Ih-?\037\010b-l\016\006a1l\017\006p$(L\007j<l\016\014%:)\015\015+"),
    decode("\030\004\014%\015\010%Ih-?\037\010b-l\016\020q-?L\012j= \010Ik'8L\013`h<\015\033v-(B")
  };

  private final EDIMessageFormatType type;

  private final Definition definition;

  public EDIMessageFormat(EDIMessageFormatType type,
    LoadedDefinition loadedDefinition)
  {
    this.type = type;

    // Only the Definition is kept, not the LoadedDefinition passed in; loadDefinition fetches a
    // loaded copy again on each use.
    this.definition = loadedDefinition.getDefinition();
  }

  /**
   * Each char is XORed with KEY at its index modulo the key length, so with five key values the
   * sixth char reuses KEY[0]; the result is interned.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();

    for (int i = 0; i < chars.length; i++)
      chars[i] ^= KEY[i % KEY.length];

    return new String(chars).intern();
  }

  @Override
  public MessageFormatType getType()
    { return type; }

  /**
   * Called once per context creation, so each ParsedMessage gets its loaded definition from the
   * parsing service; a DefinitionException is wrapped with the definition's string form placed
   * between two STRINGS entries.
   */
  protected LoadedDefinition loadDefinition() throws MessageFormatException
  {
    try {
      return type.getParsingService().getLoadedDefinition(definition);
    }
    catch (DefinitionException e) {
      throw new MessageFormatException(STRINGS[1]
        + definition + STRINGS[2], e);
    }
  }

  @Override
  public ParsedMessage parseMessage(Message message)
    throws MessageFormatException
  {
    try {
      // Reads the whole message body into a byte array first; an IOException from this step
      // becomes a MessageFormatException with its own text.
      byte[] messageBytes = Messages.asBytes(message);

      EDIMessageXPathContextImpl pathContext
        = new EDIMessageXPathContextImpl(loadDefinition());

      // Passes the message's body encoding, unlike the single-argument newMessageXPathContext,
      // which leaves the encoding to the context.
      pathContext.setMessageBytes(messageBytes, message.getBodyEncoding());

      return new ParsedMessage(this, pathContext);
    }
    catch (XPathException e) {
      throw new MessageFormatException(STRINGS[3], e);
    }
    catch (IOException e) {
      throw new MessageFormatException(STRINGS[4], e);
    }
  }

  @Override
  public Definition getDefinition()
    { return definition; }

  @Override
  public ParsedMessage newMessageXPathContext(byte[] messageData)
    throws MessageFormatException
  {
    try {
      EDIMessageXPathContextImpl pathContext
        = new EDIMessageXPathContextImpl(loadDefinition());

      pathContext.setMessageBytes(messageData);

      return new ParsedMessage(this, pathContext);
    }
    catch (XPathException e) {
      throw new MessageFormatException(STRINGS[5], e);
    }
  }

  @Override
  public ParsedMessage newMessageXPathContext(byte[] messageData,
    String encoding) throws MessageFormatException
  {
    try {
      EDIMessageXPathContextImpl pathContext
        = new EDIMessageXPathContextImpl(loadDefinition());

      pathContext.setMessageBytes(messageData, encoding);

      return new ParsedMessage(this, pathContext);
    }
    catch (XPathException e) {
      throw new MessageFormatException(STRINGS[0], e);
    }
  }

  @Override
  public int hashCode()
    { return getType().hashCode() | definition.hashCode(); }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
      return true;

    if (!(other instanceof EDIMessageFormat))
      return false;

    EDIMessageFormat otherFormat = ((EDIMessageFormat) other);

    // Only the definition is compared; the format type plays no part in equality.
    return definition.equals(otherFormat.definition);
  }
}
