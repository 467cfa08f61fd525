/*
 * Tests the parsed-message cache in two ways. One test runs through the engine's EDI format,
 * checking that repeated parses of one message reuse its context and that an edited context is
 * written back to the body. The other drives a standalone cache directly, checking that lookups by
 * format and by a different message miss, and that a context without output leaves the body alone.
 */
package com.ixtero.rhapsody.messageparsing.cache.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.message.Messages;
import com.ixtero.rhapsody.messageparsing.Engine;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.model.definition.DefinitionMode;

import org.junit.Test;

public class ParsedMessageCacheImplTest {

    @Test
    public void aMessageIsParsedOncePerFormatAndSavedBack() throws Exception {
        Engine engine = new Engine();
        MessageFormat edi = engine.formats().getMessageFormat(engine.define("adt", DefinitionMode.SOURCE, Engine.PCF));
        Message message = Engine.message(Engine.HL7);
        MessageXPathContext context = edi.parseMessage(message).getParsedMessage();
        // Parsing the same Message object again returns the identical context, a cache hit. A new
        // Message with the same text is parsed afresh and gets a different context.
        assertSame(context, edi.parseMessage(message).getParsedMessage());
        assertNotSame(context, edi.parseMessage(Engine.message(Engine.HL7)).getParsedMessage());

        // Indexes are zero-based: OBX[1] is the second OBX segment, so its value 120 becomes 121
        // and the first OBX (72) is untouched.
        context.insertValue("OBX[1].ObservationValue", "121");
        engine.service.saveParsedMessage(message, context);
        assertEquals(Engine.HL7.replace("OBX|120", "OBX|121"), new String(Messages.asBytes(message), message.getBodyEncoding()));
    }

    @Test
    public void answersOnlyForTheFormatThatParsedAndLeavesBodiesWithoutOutputAlone() throws Exception {
        // This cache is separate from the one inside the engine's service, so only the entries
        // added below are in it.
        ParsedMessageCacheImpl cache = new ParsedMessageCacheImpl();
        Engine engine = new Engine();
        MessageFormat xml = engine.formats().getXMLMessageFormatType().newMessageFormat(null);
        MessageFormat none = engine.formats().getNonParsingMessageFormatType().newMessageFormat(null);
        Message message = Engine.message(Engine.XML);
        // The NONE format's context has no output message, which the save at the end depends on.
        MessageXPathContext parsed = none.parseMessage(message).getParsedMessage();
        cache.cacheMessage(message, none, parsed);
        assertSame(parsed, cache.getCachedMessage(message, none).getParsedMessage());
        // The entry is stored under the NONE format, so asking with the XML format misses even
        // though the message is the same.
        assertNull(cache.getCachedMessage(message, xml));
        assertNull(cache.getCachedMessage(Engine.message(Engine.XML)));

        // Because the NONE context has no output, the body stays byte-for-byte the original XML.
        cache.saveParsedMessage(message, parsed);
        assertEquals(Engine.XML, new String(Messages.asBytes(message), "UTF-8"));
    }
}
