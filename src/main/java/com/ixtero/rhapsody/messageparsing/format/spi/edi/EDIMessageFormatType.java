/*
 * Factory for EDIMessageFormat objects, turning a Definition into a format bound to it once the
 * definition loads. acceptsDefinition accepts only definitions whose loaded type is PCF. The
 * parsing service must be set through setMessageParsingService before newMessageFormat or
 * acceptsDefinition runs, since both call it directly. EDIMessageFormat reads that service back
 * through getParsingService.
 */
package com.ixtero.rhapsody.messageparsing.format.spi.edi;

import com.ixtero.rhapsody.messageparsing.MessageParsingService;
import com.ixtero.rhapsody.messageparsing.definition.DefinitionType;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatTypeInternal;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;

public class EDIMessageFormatType implements MessageFormatTypeInternal
{
  // Strings are stored XOR-encoded with this repeating key.
  private static final int[] KEY = { 100, 45, 101, 50, 61 };

  /**
   * Must follow KEY, since static initializers run in text order and decode reads KEY.
   */
  private static final String[] STRINGS = {
    decode("!i,"),
    decode("0E\000\022Y\001K\014\\T\020D\012\\\035"),
    decode("DN\012GQ\000\015\013]IDO\000\022Q\013L\001WYJ")
  };

  /**
   * Null until setMessageParsingService is called; it is injected after construction, so it cannot
   * be final.
   */
  private MessageParsingService parsingService;

  public EDIMessageFormatType()
  { }

  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();

    for (int i = 0; i < chars.length; i++)
      chars[i] ^= KEY[i % KEY.length];

    return new String(chars).intern();
  }

  @Override
  public void setMessageParsingService(MessageParsingService parsingService)
    { this.parsingService = parsingService; }

  MessageParsingService getParsingService()
    { return parsingService; }

  @Override
  public MessageFormat newMessageFormat(Definition definition)
    throws MessageFormatException
  {
    try {
      return new EDIMessageFormat(this,
        parsingService.getLoadedDefinition(definition));
    }
    catch (DefinitionException e) {
      // The message joins STRINGS[1], the definition name and STRINGS[2], and the original
      // exception is kept as the cause.
      throw new MessageFormatException(
        STRINGS[1]
        + definition.getDefinitionName() + STRINGS[2], e);
    }
  }

  @Override
  public boolean requiresDefinition()
    { return true; }

  @Override
  public boolean allowsDefinition()
    { return true; }

  /**
   * getName and getDescription return the same decoded entry.
   */
  @Override
  public String getName()
    { return STRINGS[0]; }

  @Override
  public String getDescription()
    { return STRINGS[0]; }

  @Override
  public boolean acceptsDefinition(Definition definition)
    throws DefinitionException
  {
    // Loads the definition to read its type, so a definition that fails to load throws
    // DefinitionException instead of returning false.
    return parsingService.getLoadedDefinition(definition).getDefinitionType()
      == DefinitionType.PCF;
  }
}
