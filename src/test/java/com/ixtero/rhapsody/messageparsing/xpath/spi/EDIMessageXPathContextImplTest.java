/*
 * Checks, with JUnit 4, how a message XPath context built for a delimited HL7-style message reads,
 * validates, writes and translates paths. The constructor defines the "adt" source definition from
 * the engine's PCF sample, takes that definition's message format and parses the HL7 sample. Each
 * test then works on that context or on contexts the same format makes from raw bytes. Paths are
 * dot-separated definition names with zero-based indices, and the assertions pin the XPath each
 * one becomes, so a change to the translation shows up in several tests.
 */
package com.ixtero.rhapsody.messageparsing.xpath.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.messageparsing.Engine;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;
import com.ixtero.rhapsody.model.definition.DefinitionMode;
import com.orion.symphonia3.MessageElement;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.Test;

public class EDIMessageXPathContextImplTest {

    private final MessageFormat format;
    private final MessageXPathContext context;

    /**
     * JUnit 4 makes a new instance for each test method, so every test gets a freshly parsed
     * context and never sees the writes another test made.
     */
    public EDIMessageXPathContextImplTest() throws Exception {
        Engine engine = new Engine();
        format = engine.formats().getMessageFormat(engine.define("adt", DefinitionMode.SOURCE, Engine.PCF));
        context = format.parseMessage(Engine.message(Engine.HL7)).getParsedMessage();
    }

    /**
     * Serialises the context's current state and decodes it with the encoding the output message
     * reports, so the tests can compare whole segments as text.
     */
    private String output() throws Exception {
        ByteBuffer bytes = context.getOutputMessage().getMessageBytes();
        return new String(bytes.array(), context.getOutputMessage().getEncoding());
    }

    @Test
    public void readsByDefinitionPath() throws Exception {
        assertEquals("ADT", context.getMessageName());
        assertEquals("LAB", context.getField("MSH.SendingApplication"));
        assertEquals("A01", context.getField("MSH.MessageType.TriggerEvent"));
        // Indices are zero-based: the repetitions are Smith^John~Doe^Jane (see the expected output
        // below), so [1] is the second, Doe.
        assertEquals("Doe", context.getField("PID.PatientName[1].FamilyName"));
        // Empty brackets match every OBX occurrence; extractValue gives them as a list, while
        // getField joins the same values with commas.
        assertEquals("[72, 120]", context.extractValue("OBX[].ObservationValue").toString());
        assertEquals("72,120", context.getField("OBX[].ObservationValue"));
        // The keys are XPaths in which each occurrence is a child named OBX_0, OBX_1 and so on;
        // the TreeMap sorts them so the printed order is fixed.
        assertEquals("{/OBX/OBX_0/ObservationValue=72, /OBX/OBX_1/ObservationValue=120}",
                new java.util.TreeMap<String, String>(context.extractMap("OBX[].ObservationValue")).toString());
        assertEquals(2, context.getCount("OBX"));
        assertEquals(2, context.getCount("PID.PatientName"));
        assertEquals(1, context.getCount("PID.PatientId"));
        // An index past the last repetition, here 5 of 2, yields one null value rather than an
        // error. A name the definition lacks throws instead, as the end of this test shows.
        assertEquals("[null]", context.extractValue("PID.PatientName[5].FamilyName").toString());
        assertEquals(Collections.emptyList(), context.validate());
        // Names that are not valid XML names are rewritten in XPaths: 2Digit gets a leading
        // underscore and the colon in Alias:Name becomes two underscores.
        assertEquals("[/PID/PatientName, /PID/_2Digit, /PID/Alias__Name]",
                context.extractXPaths("/PID/PatientId/following-sibling::*").toString());
        try {
            context.getField("PID.MotherName");
            fail();
        } catch (XPathException e) {
            assertEquals("No element is found at the path '/PID/MotherName'.", e.getMessage());
        }
    }

    @Test
    public void validatesAgainstTheDefinitionAndRefusesOtherText() throws Exception {
        // Nine characters break the definition's 8-character limit, and validate reports it as
        // text. Clearing the first FamilyName with null adds no second message.
        context.insertValue("PID.PatientId", "123456789");
        context.insertValue("PID.PatientName[0].FamilyName", null);
        assertEquals("[PID.PatientId is longer than 8 characters.]", context.validate().toString());
        // Both MSH.MessageType and PID.PatientId are missing from this text, so validation gives
        // one required-count message for each.
        MessageXPathContext incomplete = format.newMessageXPathContext("MSH|^~\\&|LAB\rPID||Roe".getBytes("UTF-8"))
                .getParsedMessage();
        assertEquals("[MSH.MessageType is required 1 time(s) but is present 0 time(s)., "
                + "PID.PatientId is required 1 time(s) but is present 0 time(s).]", incomplete.validate().toString());
        try {
            // Text the definition cannot parse is refused: the format throws
            // MessageFormatException, and the reason is in its cause.
            format.newMessageXPathContext("not an HL7 message".getBytes("UTF-8"));
            fail();
        } catch (MessageFormatException e) {
            assertEquals("The text is not a message of this definition.", e.getCause().getMessage());
        }
    }

    @Test
    public void writesExistingFieldsAndNewRepetitions() throws Exception {
        // The value contains the field separator, so the output escapes it as \F\ while getField
        // gives back the unescaped text. Index 2 is one past the existing repetitions, so it
        // appends ~Roe and a third OBX segment.
        context.insertValue("MSH.SendingApplication", "LAB|2");
        context.insertValue("PID.PatientName[2].FamilyName", "Roe");
        context.insertValue("OBX[2].ObservationValue", "98");
        assertEquals("MSH|^~\\&|LAB\\F\\2|ADT^A01\rPID|123|Smith^John~Doe^Jane~Roe|7|x:y\rOBX|72\rOBX|120\rOBX|98\r", output());
        assertEquals("LAB|2", context.getField("MSH.SendingApplication"));
        // A null written through a raw XPath appears as the HL7 null "" in the field, not as an
        // empty field.
        context.insertXPathValue("/PID/PatientId", null);
        assertEquals("PID|\"\"|", output().split("\r")[1].substring(0, 7));
    }

    @Test
    public void readsAndWritesOneOccurrenceOfARepeatingSegment() throws Exception {
        MessageXPathContext three = format.newMessageXPathContext(
                "MSH|^~\\&|LAB|ADT^A01\rOBX|72\rOBX|120\rOBX|98\r".getBytes("UTF-8")).getParsedMessage();
        assertEquals("72", three.getField("OBX[0].ObservationValue"));
        assertEquals("120", three.getField("OBX[1].ObservationValue"));
        // /OBX/OBX_1 matches the second occurrence alone.
        assertEquals(1, three.extractXPaths("/OBX/OBX_1").size());
        // Writing index 1 changes only the middle segment; the other two keep their bytes.
        three.insertValue("OBX[1].ObservationValue", "X");
        ByteBuffer bytes = three.getOutputMessage().getMessageBytes();
        assertEquals("MSH|^~\\&|LAB|ADT^A01\rOBX|72\rOBX|X\rOBX|98\r", new String(bytes.array(), "UTF-8"));
        // Ten segments hold indices 0 to 9. Writing index 10 appends an eleventh, which is then
        // read back by the same two-digit index.
        StringBuilder ten = new StringBuilder("MSH|^~\\&|LAB|ADT^A01\r");
        for (int i = 0; i < 10; i++) {
            ten.append("OBX|").append(i).append('\r');
        }
        MessageXPathContext eleven = format.newMessageXPathContext(ten.toString().getBytes("UTF-8")).getParsedMessage();
        eleven.insertValue("OBX[10].ObservationValue", "10");
        assertEquals("10", eleven.getField("OBX[10].ObservationValue"));
    }

    @Test
    public void translatesDefinitionPathsToXPaths() throws Exception {
        // An index becomes a PatientName_1 step, and empty brackets become a * step that matches
        // every occurrence.
        assertEquals("/PID/PatientName/PatientName_1/FamilyName", context.toXPath("PID.PatientName[1].FamilyName"));
        assertEquals("/OBX/*/ObservationValue", context.toXPath("OBX[].ObservationValue"));
        assertEquals("/PID/_2Digit", context.toXPath("PID.2Digit"));
        assertEquals("7", context.getField("PID.2Digit"));
        assertEquals("/PID/Alias__Name", context.toXPath("PID.Alias:Name"));
        assertEquals("x:y", context.getField("PID.Alias:Name"));
        // Once OBX is marked as iterating, a bare OBX step gets the * step as if written OBX[]. An
        // explicit child name such as OBX_1 still passes through unchanged.
        context.setIteratingElements(Collections.singleton("OBX"));
        assertEquals("/OBX/*/ObservationValue", context.toXPath("OBX.ObservationValue"));
        assertEquals("/OBX/OBX_1", context.toXPath("OBX.OBX_1"));
        try {
            // A non-numeric index is refused with an XPathException naming the whole path.
            context.toXPath("OBX[x].ObservationValue");
            fail();
        } catch (XPathException e) {
            assertEquals("The path 'OBX[x].ObservationValue' has an invalid index.", e.getMessage());
        }
    }

    @Test
    public void resolvesSubFunctionParametersAndElements() throws Exception {
        assertEquals("/OBX/OBX_1/ObservationValue", context.getActualParamPointer("/OBX/OBX_1", "OBX/*/ObservationValue"));
        context.insertActualParam("/OBX/OBX_1", "OBX/*/ObservationValue", "121");
        assertEquals("121", context.getField("OBX[1].ObservationValue"));
        // The actual element OBX[1] takes the formal path's place, and the rest of the formal
        // path, ObservationValue, is appended to it.
        assertEquals("OBX[1]/ObservationValue", context.getActualElementPath("OBX[1]", "OBX/ObservationValue"));
        // The elements come back as MessageElement objects, and the readable root is named after
        // the message, ADT.
        assertEquals(2, context.extractReadonlyElements("OBX[]").size());
        assertEquals("PID", ((MessageElement) context.extractWritableElements("PID").get(0)).getName());
        assertEquals("ADT", ((MessageElement) context.getReadableRootElement()).getName());
        assertTrue(context.getWritableRootElement() instanceof MessageElement);
    }
}
