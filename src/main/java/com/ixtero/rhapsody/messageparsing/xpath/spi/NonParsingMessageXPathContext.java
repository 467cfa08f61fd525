/*
 * Implements MessageXPathContext without keeping any message. The byte setters and
 * setIteratingElements discard their input. The other methods fall into three groups: some return
 * an empty list, zero or null; the field, element, map, extraction and insertion methods throw
 * XPathException; and the root-element accessors and validate throw UnsupportedOperationException.
 * The exception texts come from MESSAGES, which the static initializer fills once by passing each
 * literal through decode. The class has no instance fields, so calls can come in any order.
 */
package com.ixtero.rhapsody.messageparsing.xpath.spi;

import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NonParsingMessageXPathContext implements MessageXPathContext {

	/**
	 * The bytes are dropped, so later queries never reflect them.
	 */
	@Override
	public void setMessageBytes(byte[] data) {
	}

	@Override
	public void setMessageBytes(byte[] data, String encoding) {
	}

	/**
	 * Returns an empty list rather than null, so callers can iterate over the result directly.
	 */
	@Override
	public List<String> extractXPaths(String xpath) {
		return Collections.emptyList();
	}

	@Override
	public int getCount(String xpath) {
		return 0;
	}

	@Override
	public String getActualElementPath(String xpath, String context) {
		return null;
	}

	@Override
	public OutputMessage getOutputMessage() {
		return null;
	}

	@Override
	public String toXPath(String path) {
		return null;
	}

	/**
	 * Uses message index 0, like every other method that throws XPathException here.
	 */
	@Override
	public String toElementXPath(String path) throws XPathException {
		throw new XPathException(MESSAGES[0]);
	}

	/**
	 * Returns null, not an empty list, unlike extractXPaths, so callers must check for null.
	 */
	@Override
	public List<String> extractValue(String xpath) {
		return null;
	}

	@Override
	public Map<String, String> extractMap(String xpath) throws XPathException {
		throw new XPathException(MESSAGES[0]);
	}

	@Override
	public void insertXPathValue(String xpath, String value) throws XPathException {
		throw new XPathException(MESSAGES[0]);
	}

	@Override
	public void insertValue(String path, String value) throws XPathException {
		throw new XPathException(MESSAGES[0]);
	}

	@Override
	public String getActualParamPointer(String xpath, String context) {
		return null;
	}

	@Override
	public void insertActualParam(String xpath, String context, String value) throws XPathException {
		throw new XPathException(MESSAGES[0]);
	}

	@Override
	public String getMessageName() {
		return null;
	}

	/**
	 * Uses message index 1; the writable accessor uses index 3 and validate uses index 2.
	 */
	@Override
	public Object getReadableRootElement() {
		throw new UnsupportedOperationException(MESSAGES[1]);
	}

	@Override
	public Object getWritableRootElement() {
		throw new UnsupportedOperationException(MESSAGES[3]);
	}

	@Override
	public List<Object> validate() {
		throw new UnsupportedOperationException(MESSAGES[2]);
	}

	@Override
	public String getField(String xpath) throws XPathException {
		throw new XPathException(MESSAGES[0]);
	}

	/**
	 * The set is ignored and not stored.
	 */
	@Override
	public void setIteratingElements(Set<String> iteratingElements) {
	}

	@Override
	public List<Object> extractReadonlyElements(String xpathText) throws XPathException {
		throw new XPathException(MESSAGES[0]);
	}

	@Override
	public List<Object> extractWritableElements(String xpathText) throws XPathException {
		throw new XPathException(MESSAGES[0]);
	}

	/**
	 * Holds four entries, indexed 0 to 3. Class initialization fills it before any instance method
	 * can run.
	 */
	private static final String MESSAGES[];

	static {
		// Builds the array in a local and assigns the final field once at the end.
		String messages[] = new String[4];
		messages[0] = decode("+0M)\021\031qG)B\036xA8B\003c\000\"\015\0360P-\020\031uDl\012\013c\000\"\015J`A8\012\031>");
		messages[1] = decode("+0M)\021\031qG)B\036xA8B\003c\000\"\015\0360P-\020\031uDl\012\013c\000\"\015JbE-\006\013rL)B\030\177O8B\017|E!\007\004d\016");
		messages[2] = decode("+0M)\021\031qG)B\036xA8B\003c\000\"\015\0360P-\020\031uDl\001\013~N#\026JrEl\024\013|I(\003\036uDb");
		messages[3] = decode("+0M)\021\031qG)B\036xA8B\003c\000\"\015\0360P-\020\031uDl\012\013c\000\"\015JgR%\026\013rL)B\030\177O8B\017|E!\007\004d\016");
		MESSAGES = messages;
	}

	// XORs each character with a key that repeats every five positions;
	// the first character is always processed.
	private static String decode(String encoded) {
		// toCharArray returns a new array, so the literal itself is not altered.
		char msgChars[] = encoded.toCharArray();
		int i = 0;
		do {
			int key;
			// The key comes from the position modulo 5. For example, position 7 gives 7 % 5 = 2,
			// so the key is 32, and position 10 returns to key 106.
			switch (i % 5) {
				case 0:
					key = 106;
					break;

				case 1:
					key = 16;
					break;

				case 2:
					key = 32;
					break;

				case 3:
					key = 76;
					break;

				default:
					key = 98;
					break;
			}
			msgChars[i] = (char) (msgChars[i] ^ key);
			i++;
		} while (i < msgChars.length);
		// intern returns the canonical instance, so equal decoded texts share one String.
		return (new String(msgChars)).intern();
	}

}
