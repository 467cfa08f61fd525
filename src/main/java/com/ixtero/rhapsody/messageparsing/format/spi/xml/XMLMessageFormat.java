/*
 * Turns a message body or raw bytes into a ParsedMessage backed by an XMLMessageXPathContext,
 * optionally bound to a definition. Each instance holds a DocumentBuilderFactory, its owning
 * XMLMessageFormatType and a Definition, which is null when the format was made without one. Every
 * parse call first runs loadDefinition, which resolves the definition again through the type's
 * parsing service. It then builds the context with or without the loaded definition.
 * XPathException and DefinitionException are rethrown as MessageFormatException. Equality and
 * hashing depend on the definition.
 */
package com.ixtero.rhapsody.messageparsing.format.spi.xml;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.messageparsing.format.ParsedMessage;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;
import com.ixtero.rhapsody.messageparsing.xpath.spi.XMLMessageXPathContext;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

class XMLMessageFormat implements MessageFormat
{
	/**
	 * Decoded once when the class loads; each index is used by exactly one error or log path
	 * below.
	 */
	private static final String[] STRINGS = decode(":\013\012hs#/O%N\035\020\016/NN\001\026<N\035C\014'^\002\007O&D\032C\015-\013\036\002\035;N\012M", "N\000\000=G\012C\001'_N\001\012hG\001\002\013-O@", ":\013\012hO\013\005\006&B\032\012\000&\013", ":\013\012hs#/O%N\035\020\016/NN\001\026<N\035C\014'^\002\007O&D\032C\015-\013\036\002\035;N\012C\006&\013\032\013\012hL\007\025\012&\013\013\015\014'O\007\015\010f", ":\013\012hF\013\020\034)L\013C\034<Y\013\002\002hH\001\026\003,\013\000\014\033hI\013C\014$D\035\006\013f", ":\013\012hs#/O%N\035\020\016/NN\000\000=G\012C\001'_N\001\012h[\017\021\034-O@");
	
	private static final Logger LOG = Logger.getLogger(XMLMessageFormat.class.getName());
	
	/**
	 * Owning type; it supplies the parsing service that loadDefinition uses.
	 */
	private final XMLMessageFormatType type;
	/**
	 * Null when built without a definition; it then selects the definition-less context
	 * constructors.
	 */
	private final Definition definition;
	private final DocumentBuilderFactory documentBuilderFactory;
	
	// Message texts are stored XOR-masked with a repeating five-value key
	private static String[] decode(String... encoded)
	{
		final int[] key = {110, 99, 111, 72, 43};
		String[] decoded = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for(int j = 0; j < chars.length; j++)
				chars[j] = (char)(chars[j] ^ key[j % key.length]);
			// Interned, so equal texts share one String instance.
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}
	
	XMLMessageFormat(DocumentBuilderFactory documentBuilderFactory, XMLMessageFormatType type)
	{
		this.documentBuilderFactory = documentBuilderFactory;
		this.type = type;
		// With no definition, loadDefinition returns null and every context is built without one.
		this.definition = null;
	}
	XMLMessageFormat(DocumentBuilderFactory documentBuilderFactory, XMLMessageFormatType type, LoadedDefinition loadedDefinition)
	{
		this.documentBuilderFactory = documentBuilderFactory;
		this.type = type;
		// Only the Definition is kept and the loaded form is discarded; loadDefinition looks it up
		// again on each parse, and a null argument fails here.
		this.definition = loadedDefinition.getDefinition();
	}
	
	public MessageFormatType getType()
	{
		return type;
	}

	private LoadedDefinition loadDefinition() throws MessageFormatException
	{
		// The do/while(false) lets a null definition break straight through to return null.
		do // for breaking purpose only
		{
			if(definition == null) break;
			
			try
			{
				return type.getParsingService().getLoadedDefinition(definition);
			}
			catch(DefinitionException e)
			{
				// The message is built around the definition's toString, with the cause kept.
				throw new MessageFormatException(STRINGS[2]+definition+STRINGS[1], e);
			}
		}
		while(false); // for breaking purpose only
		
		
		return null;
	}
	public ParsedMessage parseMessage(Message message) throws MessageFormatException
	{
		// InputStream is required to parse the XML. After parsing it can be safely closed.
		
		InputStream is = message.getBody().getInputStream();
		// The finally block closes the stream whether context construction succeeds or throws, so
		// the stream is closed once this method returns.
		try
		{
			LoadedDefinition loadedDefinition = loadDefinition();
			if(loadedDefinition != null)
				return new ParsedMessage(this, new XMLMessageXPathContext(documentBuilderFactory, loadedDefinition, is));
			else
				return new ParsedMessage(this, new XMLMessageXPathContext(documentBuilderFactory, is));
		}
		catch(XPathException e)
		{
			throw new MessageFormatException(STRINGS[5], e);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch(IOException e)
			{
				// A close failure is only logged, so it never replaces the returned ParsedMessage
				// or a MessageFormatException already in flight.
				LOG.error(STRINGS[4], e);
			}
		}
	}
	public Definition getDefinition()
	{
		return definition;
	}
	/**
	 * The array is wrapped in a ByteArrayInputStream, which holds no external resource, so unlike
	 * parseMessage there is nothing to close.
	 */
	public ParsedMessage newMessageXPathContext(byte[] input) throws MessageFormatException
	{
		try
		{
			LoadedDefinition loadedDefinition = loadDefinition();
			if(loadedDefinition != null)
				return new ParsedMessage(this, new XMLMessageXPathContext(documentBuilderFactory, loadedDefinition, new ByteArrayInputStream(input)));
			else
				return new ParsedMessage(this, new XMLMessageXPathContext(documentBuilderFactory, new ByteArrayInputStream(input)));
		}
		catch(XPathException e)
		{
			throw new MessageFormatException(STRINGS[0], e);
		}
	}
	/**
	 * The context is created empty and then filled by setMessageBytes with the given encoding
	 * name; an XPathException from either step becomes a MessageFormatException.
	 */
	public ParsedMessage newMessageXPathContext(byte[] input, String encoding) throws MessageFormatException
	{
		try
		{
			LoadedDefinition loadedDefinition = loadDefinition();
			XMLMessageXPathContext pathContext;
			
			if(loadedDefinition != null)
				pathContext = new XMLMessageXPathContext(documentBuilderFactory, loadedDefinition);
			else
				pathContext = new XMLMessageXPathContext(documentBuilderFactory);
			
			pathContext.setMessageBytes(input, encoding);
			return new ParsedMessage(this, pathContext);
		}
		catch(XPathException e)
		{
			throw new MessageFormatException(STRINGS[3], e);
		}
	}
	public int hashCode()
	{
		// When a definition is present, the type's hash and the definition's hash are combined
		// with a bitwise OR.
		if(definition != null)
			return getType().hashCode() | definition.hashCode();
		else
			return getType().hashCode();
	}
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		
		if(obj instanceof XMLMessageFormat)
		{
			XMLMessageFormat format = (XMLMessageFormat)obj;
			
			// Only definitions are compared, so any two formats without a definition are equal.
			if(definition != null) return definition.equals(format.definition);
			else return format.definition == null;
		}
		else
			return false;
	}
}
