/*
 * Checks how a message XPath context reads and writes an XML message through element paths and raw
 * XPath. The message is the engine's XML sample, parsed with the "order" definition built from the
 * XSD sample. An element path is dot-separated and may leave out the root name. Its zero-based
 * indices become one-based XPath positions, a plain last step names an attribute and #text names
 * element text. A path that starts with a slash or sits in parentheses is used as XPath as it
 * stands.
 */
package com.ixtero.rhapsody.messageparsing.xpath.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.messageparsing.Engine;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;
import com.ixtero.rhapsody.model.definition.DefinitionMode;

import java.util.TreeMap;

import org.junit.Test;

public class XMLMessageXPathContextTest {

    private final Engine engine;
    private final MessageFormat format;
    private final MessageXPathContext context;

    /**
     * The engine is kept in a field so one test can reach the definition service through it.
     */
    public XMLMessageXPathContextTest() throws Exception {
        engine = new Engine();
        format = engine.formats().getMessageFormat(engine.define("order", DefinitionMode.SOURCE, Engine.XSD));
        context = format.parseMessage(Engine.message(Engine.XML)).getParsedMessage();
    }

    @Test
    public void readsByElementPathAndRawXPath() throws Exception {
        assertEquals("Order", context.getMessageName());
        assertEquals("Jane", context.getField("Order.Customer.#text"));
        // A zero-based [1] is the second Item, and the XPath form of this path uses Item[2].
        assertEquals("Ink", context.getField("Item[1].Name.#text"));
        // The last step sku is read as an attribute of the first Item.
        assertEquals("P1", context.getField("Item[0].sku"));
        // With no index the step matches every Item, in document order.
        assertEquals("[Pen, Ink]", context.extractValue("Item.Name.#text").toString());
        // The keys carry a position on every step, Order[1] included, and the TreeMap sorts them
        // into a fixed order.
        assertEquals("{/Order[1]/Item[1]/@sku=P1, /Order[1]/Item[2]/@sku=P2}",
                new TreeMap<String, String>(context.extractMap("Item.sku")).toString());
        assertEquals("[/Order[1]/Item[1], /Order[1]/Item[2]]", context.extractXPaths("/Order/Item").toString());
        assertEquals(2, context.getCount("Item"));
        // A parenthesised path is raw XPath, so [2] here is already the one-based second Item.
        assertEquals("[Ink]", context.extractValue("(/Order/Item[2]/Name)").toString());
        assertEquals("[A1]", context.extractValue("/Order/@id").toString());
        // A missing element yields one null value, not an exception.
        assertEquals("[null]", context.extractValue("Order.Missing.#text").toString());
    }

    @Test
    public void refusesARootThatTheDefinitionDoesNotDeclare() throws Exception {
        try {
            // Shipment is not a root the definition declares, so parsing fails with the reason in
            // the cause.
            format.parseMessage(Engine.message("<Shipment/>"));
            fail();
        } catch (MessageFormatException e) {
            assertEquals("The message's root element is not declared by the definition.", e.getCause().getMessage());
        }
        // The message name follows the actual root, so Invoice must be a declared root as well as
        // Order.
        assertEquals("Invoice", format.newMessageXPathContext("<Invoice>7</Invoice>".getBytes("UTF-8")).getParsedMessage().getMessageName());
        // The bytes are in ISO-8859-1 and the encoding is passed along, so the accented character
        // decodes correctly. A raw XPath to the element gives its text.
        assertEquals("caf\u00e9", format.newMessageXPathContext("<Invoice>caf\u00e9</Invoice>".getBytes("ISO-8859-1"), "ISO-8859-1")
                .getParsedMessage().getField("/Invoice"));
    }

    @Test
    public void writesValuesAndGivesTheBytesBack() throws Exception {
        // The writes replace existing text, create the missing Note element, add a colour
        // attribute to the second Item and set values through raw XPath. In the expected output
        // Note follows the Items.
        context.insertValue("Order.Customer.#text", "Bob");
        context.insertValue("Order.Note.#text", "new element");
        context.insertValue("Item[1].colour", "blue");
        context.insertXPathValue("/Order/@id", "A2");
        context.insertValue("(/Order/Item[1]/Name)", "Quill");
        String output = new String(context.getOutputMessage().getMessageBytes().array(), context.getOutputMessage().getEncoding());
        assertTrue(output, output.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        // Whitespace between tags is dropped so that the check does not depend on how the output
        // is indented.
        String compact = output.replaceAll(">\\s+<", "><");
        assertTrue(compact, compact.contains("<Order id=\"A2\"><Customer>Bob</Customer><Item sku=\"P1\"><Name>Quill</Name></Item>"
                + "<Item colour=\"blue\" sku=\"P2\"><Name>Ink</Name></Item><Note>new element</Note></Order>"));
    }

    @Test
    public void aNullValueRemovesTheValueAndMarksTheElementNil() throws Exception {
        // A null written to an attribute removes it and sets the element's nil attribute to
        // "true". Nulling the nil attribute itself then leaves nothing to read.
        context.insertValue("Item[0].sku", null);
        assertNull(context.getField("Item[0].sku"));
        assertEquals("true", context.getField("Item[0].nil"));
        context.insertXPathValue("/Order/Item[2]/@nil", null);
        assertEquals("[null]", context.extractValue("Item[1].nil").toString());
        // Nulling the text of every Item leaves no Item for getCount to find.
        context.insertValue("Item.#text", null);
        assertEquals(0, context.getCount("Item"));
    }

    @Test
    public void elementPathRules() throws Exception {
        // Element paths become XPaths relative to the root, with or without the root name. A #text
        // step maps to the element's own path, and a path with a leading slash passes through
        // unchanged.
        assertEquals("Order/Item[2]/@sku", context.toXPath("Item[1].sku"));
        assertEquals("Order/Item[2]/@sku", context.toXPath("Order.Item[1].sku"));
        assertEquals("Order/Customer", context.toXPath("Customer.#text"));
        assertEquals("/Order/Customer", context.toXPath("/Order/Customer"));
        assertEquals("Order/Item/Name", context.toElementXPath("Item.Name"));
        assertEquals("Order/Item/Name", context.toElementXPath("Order.Item.Name"));
        assertEquals("Order/Item/Name", context.toElementXPath("Item.Name"));
        assertEquals("Order/Item/Name", context.toElementXPath("Order.Item.Name"));
        try {
            // Unlike the HL7 context, the error names the path with the root prefixed.
            context.toXPath("Item[a].sku");
            fail();
        } catch (XPathException e) {
            assertEquals("Order.Item[a].sku has an invalid index.", e.getMessage());
        }
        try {
            // A context taken from the loaded definition holds no message, so it has no root to
            // resolve an element path against.
            engine.service.getLoadedDefinition(format.getDefinition()).getXPathContext().toXPath("Customer.#text");
            fail("a context with a definition and no message has no root to resolve against");
        } catch (XPathException e) {
            assertEquals("The path 'Customer.#text' cannot be resolved.", e.getMessage());
        }
    }

    @Test
    public void resolvesSubFunctionParameters() throws Exception {
        // The actual element replaces the formal path's matching steps and every step gets a
        // position. A formal path reaching past the actual element, such as @sku, is appended to
        // it.
        assertEquals("/Order[1]/Item[2]/Name[1]", context.getActualParamPointer("Order/Item[2]/Name", "Order/Item/Name"));
        assertEquals("/Order[1]/Item[2]/@sku", context.getActualParamPointer("Order/Item[2]", "Order/Item/@sku"));
        // The write lands in the second Item, which the zero-based path Item[1] reads back.
        context.insertActualParam("Order/Item[2]", "Order/Item/Name", "Nib");
        assertEquals("Nib", context.getField("Item[1].Name.#text"));
        // An actual path as long as the formal one is returned as given.
        assertEquals("Order/Item[2]/Name", context.getActualElementPath("Order/Item[2]/Name", "Order/Item/Name"));
        assertEquals(2, context.extractReadonlyElements("/Order/Item").size());
    }
}
