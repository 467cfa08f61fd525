/*
 * Tests the format factory and its helpers. The factory picks a format by which registered type
 * accepts a definition, and unregistering a type removes it from both listing and picking. The
 * built-in AUTO, NONE and XML types are checked. The serializer maps a format to and from
 * "TYPE:definition" text. FormatIterator yields candidates in a fixed order.
 */
package com.ixtero.rhapsody.messageparsing.format.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.messageparsing.Engine;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatFactory;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.messageparsing.format.spi.edi.EDIMessageFormatType;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;
import com.ixtero.rhapsody.model.PropertyExtractionDefinition;
import com.ixtero.rhapsody.model.Route;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionMode;
import com.ixtero.rhapsody.module.filter.RouteInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class MessageFormatFactoryImplTest {

    private final Engine engine;
    private final MessageFormatFactory formats;
    private final Definition pcf;
    private final Definition xsd;

    /**
     * Each test method gets a fresh engine with two definitions, "adt" (PCF) and "order" (XSD).
     */
    public MessageFormatFactoryImplTest() throws Exception {
        engine = new Engine();
        formats = engine.formats();
        pcf = engine.define("adt", DefinitionMode.SOURCE, Engine.PCF);
        xsd = engine.define("order", DefinitionMode.SOURCE, Engine.XSD);
    }

    @Test
    public void picksTheFormatThatAcceptsTheDefinition() throws Exception {
        assertEquals("EDI", formats.getMessageFormat(pcf).getType().getName());
        assertEquals("XML", formats.getMessageFormat(xsd).getType().getName());
        // An XPF definition is accepted by the XML type, not a separate one.
        assertEquals("XML", formats.getMessageFormat(engine.define("x", DefinitionMode.SOURCE, "<xpf></xpf>")).getType().getName());
        try {
            // No registered type accepts a mapping definition, so the factory throws with the
            // definition's name.
            formats.getMessageFormat(engine.define("m", DefinitionMode.MAPPING, "mapping M\nmap a -> b\n"));
            fail();
        } catch (MessageFormatException e) {
            assertEquals("No message format accepts the definition m.", e.getMessage());
        }
    }

    @Test
    public void unregisteredTypeIsNoLongerListedNorPicked() throws Exception {
        ((MessageFormatFactoryImpl) formats).unregisterMessageFormatType(new EDIMessageFormatType());
        List<String> names = new ArrayList<String>();
        for (Iterator<MessageFormatType> it = formats.getMessageFormatTypes(); it.hasNext();) {
            names.add(it.next().getName());
        }
        // Only XML remains; the AUTO and NONE types are not in this listing.
        assertEquals("[XML]", names.toString());
        try {
            formats.getMessageFormat(pcf);
            fail();
        } catch (MessageFormatException e) {
            assertEquals("No message format accepts the definition adt.", e.getMessage());
        }
    }

    @Test
    public void builtInTypesHaveTheirNamesAndTheXmlTypeParses() throws Exception {
        assertEquals("AUTO", formats.getAutoMessageFormatType().getName());
        assertEquals("NONE", formats.getNonParsingMessageFormatType().getDescription());
        MessageFormat xml = formats.getXMLMessageFormatType().newMessageFormat(null);
        assertEquals("Pen", xml.parseMessage(Engine.message(Engine.XML)).getParsedMessage().getField("/Order/Item[1]/Name"));
        // Given the order schema, the XML format reports the root element name as the message
        // name.
        assertEquals("Order", formats.getXMLMessageFormatType().newMessageFormat(xsd)
                .parseMessage(Engine.message(Engine.XML)).getParsedMessage().getMessageName());
    }

    @Test
    public void nonParsingFormatTakesAnyMessageAndHasNoPaths() throws Exception {
        MessageXPathContext context = formats.getNonParsingMessageFormatType().newMessageFormat(null)
                .parseMessage(Engine.message("anything")).getParsedMessage();
        assertNull(context.getMessageName());
        // The NONE context has neither a message name nor output, and any path lookup throws.
        assertNull(context.getOutputMessage());
        try {
            context.getField("a.b");
            fail();
        } catch (XPathException e) {
            assertEquals("A message that is not parsed has no paths.", e.getMessage());
        }
    }

    private MessageFormatSerializer serializer() {
        return new MessageFormatSerializer(formats, engine.definitionService);
    }

    @Test
    public void serializerEncodesTypeAndDefinitionAndDecodesThemBack() throws Exception {
        MessageFormat edi = formats.getMessageFormat(pcf);
        // A format with a definition encodes as type name and definition name joined by ':'.
        // Decoding that text gives a format equal to the original.
        assertEquals("EDI:adt", serializer().encodeMessageFormat(edi));
        assertEquals(edi, serializer().decodeMessageFormat("EDI:adt"));
        // The first listed type is XML here. Without a definition it encodes as the bare type
        // name, and decoding gives back no definition.
        assertEquals("XML", serializer().encodeMessageFormat(formats.getMessageFormatTypes().next().newMessageFormat(null)));
        assertEquals(null, serializer().decodeMessageFormat("XML").getDefinition());
        // The non-parsing format encodes as the empty string.
        assertEquals("", serializer().encodeMessageFormat(formats.getNonParsingMessageFormatType().newMessageFormat(null)));
    }

    @Test
    public void serializerRefusesWhatCannotBeMadeAgain() throws Exception {
        // Decoding gives null rather than throwing when the format cannot be rebuilt: EDI without
        // a definition, an unknown definition, a definition the type does not accept, or an
        // unknown type.
        assertNull("requires a definition", serializer().decodeMessageFormat("EDI"));
        assertNull("definition not found", serializer().decodeMessageFormat("EDI:gone"));
        assertNull("definition not accepted", serializer().decodeMessageFormat("XML:adt"));
        assertNull("no such type", serializer().decodeMessageFormat("HL7"));
        // NONE must be registered before the decoder can find it by name. Because NONE takes no
        // definition, the ":adt" part is dropped instead of refused.
        engine.service.registerMessageFormatType(new NonParsingMessageFormatType());
        MessageFormat none = serializer().decodeMessageFormat("NONE:adt");
        assertEquals("definition dropped where none is allowed", "NONE", none.getType().getName());
        assertNull(none.getDefinition());
    }

    @Test
    public void formatIteratorTriesPromotedThenRouteDefinitionsThenTypesThatNeedNone() throws Exception {
        Route route = new Route(new RouteInfo("r"));
        route.getPropertyExtractionDefinitions().add(new PropertyExtractionDefinition(pcf));
        route.getPropertyExtractionDefinitions().add(new PropertyExtractionDefinition(
                engine.define("m", DefinitionMode.MAPPING, "mapping M\nmap a -> b\n")));
        route.getPropertyExtractionDefinitions().add(new PropertyExtractionDefinition(xsd));
        MessageFormat promoted = formats.getNonParsingMessageFormatType().newMessageFormat(null);
        List<String> tried = new ArrayList<String>();
        // Candidates come in this order: the promoted format, then each route definition in order
        // (the mapping is skipped because no type accepts it), then each listed type that needs no
        // definition. So EDI appears only with adt, and XML appears both with order and alone.
        for (Iterator<MessageFormat> it = new FormatIterator(formats, promoted, route, formats.getMessageFormatTypes()); it.hasNext();) {
            MessageFormat format = it.next();
            tried.add(format.getType().getName() + ":" + format.getDefinition());
        }
        assertEquals("[NONE:null, EDI:adt, XML:order, XML:null]", tried.toString());
        // With no promoted format, no route and no types, there is nothing to try.
        assertTrue(new FormatIterator(formats, null, null, null).hasNext() == false);
    }
}
