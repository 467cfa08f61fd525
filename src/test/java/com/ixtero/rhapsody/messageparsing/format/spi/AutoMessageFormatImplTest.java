/*
 * Tests the automatic format for a route whose single property-extraction definition is the sample
 * PCF. The auto format tries the route's definition first and, failing that, the types that need
 * no definition. It records the chosen format on the message as "TYPE:definition". Paths starting
 * with "$" read and write message properties.
 */
package com.ixtero.rhapsody.messageparsing.format.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.messageparsing.Engine;
import com.ixtero.rhapsody.messageparsing.format.AutoMessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.ParsedMessage;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.model.PropertyExtractionDefinition;
import com.ixtero.rhapsody.model.Route;
import com.ixtero.rhapsody.model.definition.DefinitionMode;
import com.ixtero.rhapsody.module.filter.RouteInfo;

import org.junit.Test;

public class AutoMessageFormatImplTest {

    private final Engine engine;
    private final AutoMessageFormat auto;

    /**
     * Adding the route to the model service before asking for the auto format lets the factory
     * find the route's definitions through its route info.
     */
    public AutoMessageFormatImplTest() throws Exception {
        engine = new Engine();
        RouteInfo info = new RouteInfo("route");
        Route route = new Route(info);
        route.getPropertyExtractionDefinitions().add(
                new PropertyExtractionDefinition(engine.define("adt", DefinitionMode.SOURCE, Engine.PCF)));
        engine.modelService.addRoute(route);
        auto = engine.formats().getAutoMessageFormat(info);
    }

    @Test
    public void parsesWithTheRouteDefinitionAndStoresTheFormat() throws Exception {
        Message message = Engine.message(Engine.HL7);
        ParsedMessage parsed = auto.parseMessage(message);
        assertEquals("EDI", parsed.getMessageFormat().getType().getName());
        assertEquals("LAB", parsed.getParsedMessage().getField("MSH.SendingApplication"));
        // The recorded format uses the same "TYPE:definition" text as the format serializer, here
        // the EDI type with definition adt.
        assertEquals("EDI:adt", message.getCurrentMessageFormat());
        // The second call finds the cached context for this message and format instead of parsing
        // again.
        assertSame(parsed.getParsedMessage(), auto.parseMessageOnRoute(message).getParsedMessage());

        Message promoted = Engine.message(Engine.HL7);
        // A message that already names its format is parsed with that format, here giving message
        // name ADT.
        promoted.setCurrentMessageFormat("EDI:adt");
        assertEquals("ADT", auto.parseMessageOnRoute(promoted).getParsedMessage().getMessageName());
        assertEquals("ADT", auto.newMessageXPathContext(Engine.HL7.getBytes("UTF-8")).getParsedMessage().getMessageName());
    }

    @Test
    public void fallsBackToTheTypesThatNeedNoDefinition() throws Exception {
        Message message = Engine.message(Engine.XML);
        // The PCF cannot parse XML, so the auto format falls back to the XML type without a
        // definition, and the message's recorded format is just "XML".
        assertEquals("Jane", auto.parseMessage(message).getParsedMessage().getField("/Order/Customer"));
        assertEquals("XML", message.getCurrentMessageFormat());
        // With no route info there are no route definitions, and XML is still found among the
        // types that need none.
        assertEquals("XML", engine.formats().getAutoMessageFormat(null).parseMessage(Engine.message(Engine.XML))
                .getMessageFormat().getType().getName());
        try {
            // The text fits neither EDI nor XML, so every candidate fails and the auto format
            // throws.
            auto.parseMessage(Engine.message("neither EDI nor XML"));
            fail();
        } catch (MessageFormatException e) {
            assertEquals("No message format could parse the message.", e.getMessage());
        }
    }

    @Test
    public void readsAndSetsMessagePropertiesAsDollarPaths() throws Exception {
        Message message = Engine.message(Engine.XML);
        MessageXPathContext context = auto.parseMessage(message).getParsedMessage();
        // "$status" is read from the message's properties; before anything is set there is none,
        // so the result is null.
        assertNull(context.getField("$status"));
        context.insertValue("$status", "seen");
        assertEquals("seen", message.getProperty("status").getValue());
        assertEquals("seen", context.getField("$status"));
        // As a single value, the property is a one-element list, a map keyed by the path itself,
        // and a count of 1. toXPath returns the path unchanged.
        assertEquals("[seen]", context.extractValue("$status").toString());
        assertEquals("{$status=seen}", context.extractMap("$status").toString());
        assertEquals(1, context.getCount("$status"));
        assertEquals("$status", context.toXPath("$status"));
        // Ordinary paths still resolve against the parsed XML alongside the property paths.
        assertEquals("Jane", context.getField("/Order/Customer"));
    }
}
