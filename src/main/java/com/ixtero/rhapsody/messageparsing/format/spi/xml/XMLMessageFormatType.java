/*
 * Creates XMLMessageFormat instances and describes the XML format to the parsing framework. It
 * holds a MessageParsingService and a DocumentBuilderFactory, both set through bean-style setters,
 * and passes the factory and itself into each format it creates. The parsing service must be set
 * before newMessageFormat is called with a definition and before acceptsDefinition is called,
 * because both dereference it. A definition is optional, and only XML or XPF definitions are
 * accepted.
 */
package com.ixtero.rhapsody.messageparsing.format.spi.xml;

import com.ixtero.rhapsody.messageparsing.MessageParsingService;
import com.ixtero.rhapsody.messageparsing.definition.DefinitionType;
import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatTypeInternal;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;

import javax.xml.parsers.DocumentBuilderFactory;

public class XMLMessageFormatType implements MessageFormatTypeInternal
{	
	private static final String[] STRINGS = decode("n\0334\037T*X5\005Ln\032>JT!\031?\017\\`", "\032\020>J\\+\0362\004Q:\0214\004\030", "\0265\027");
	
	private MessageParsingService parsingService;
	/**
	 * A default factory exists from construction, so formats can be created before the setter is
	 * called.
	 */
	private DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	
	// Texts are stored XOR-masked with a repeating five-value key
	private static String[] decode(String... encoded)
	{
		final int[] key = {78, 120, 91, 106, 56};
		String[] decoded = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for(int j = 0; j < chars.length; j++)
				chars[j] = (char)(chars[j] ^ key[j % key.length]);
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}
	
	public void setMessageParsingService(MessageParsingService messageParsingService)
	{
		this.parsingService = messageParsingService;
	}
	
	//
	// Bean properties
	//
	protected void setDocumentBuilderFactory(DocumentBuilderFactory documentBuilderFactory)
	{
		this.documentBuilderFactory = documentBuilderFactory;
	}
	protected void unsetDocumentBuilderFactory(DocumentBuilderFactory documentBuilderFactory)
	{
		// The argument is ignored and the field is always cleared.
		this.documentBuilderFactory = null;
	}
	MessageParsingService getParsingService()
	{
		return parsingService;
	}
	
	//
	// MessageFormatTypeInternal
	//
	public MessageFormat newMessageFormat(Definition definition) throws MessageFormatException
	{
		// With no definition, the format has none; otherwise the definition is resolved here, so a
		// failing definition is reported at creation rather than at parse time.
		if(definition == null)
		{
			return new XMLMessageFormat(documentBuilderFactory, this);
		}
		else
		{
			try
			{
				return new XMLMessageFormat(documentBuilderFactory, this, parsingService.getLoadedDefinition(definition));
			}
			catch(DefinitionException e)
			{
				// The message uses the definition's name, and the cause is kept.
				throw new MessageFormatException(STRINGS[1]+definition.getDefinitionName()+STRINGS[0], e);
			}
		}
	}
	public boolean requiresDefinition()
	{
		return false;
	}
	public boolean allowsDefinition()
	{
		return true;
	}
	public String getName()
	{
		// The name and the description return the same text.
		return STRINGS[2];
	}
	public String getDescription()
	{
		return STRINGS[2];
	}
	public boolean acceptsDefinition(Definition definition) throws DefinitionException
	{
		// A DefinitionException from resolving the definition propagates unchanged to the caller.
		LoadedDefinition loadedDefinition = parsingService.getLoadedDefinition(definition);
		if(loadedDefinition.getDefinitionType() == DefinitionType.XML || loadedDefinition.getDefinitionType() == DefinitionType.XPF)
			return true;
		else
			return false;
	}
}
