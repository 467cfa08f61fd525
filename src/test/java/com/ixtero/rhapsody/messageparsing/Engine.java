/*
 * Wires the components for the tests the same way the example program does, and holds shared
 * sample data. The constructor creates one definition factory and a parsing service, with XML and
 * EDI formats registered. The definition service and model service are public so tests can add
 * definitions and routes directly. The define helpers register definitions by name, and message
 * wraps a string as a UTF-8 message.
 */
package com.ixtero.rhapsody.messageparsing;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.messageparsing.definition.spi.LoadableDefinitionFactoryImpl;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatFactory;
import com.ixtero.rhapsody.messageparsing.format.spi.edi.EDIMessageFormatType;
import com.ixtero.rhapsody.messageparsing.format.spi.xml.XMLMessageFormatType;
import com.ixtero.rhapsody.messageparsing.spi.MessageParsingServiceImpl;
import com.ixtero.rhapsody.model.ModelService;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionMode;
import com.ixtero.rhapsody.model.definition.DefinitionService;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Joins the component as the example (and the engine) does, for the tests.
 */
public class Engine {

    /**
     * Loaded by the tests as an EDI (PCF) definition for message ADT with segments MSH, PID and
     * OBX. Paths such as MSH.SendingApplication and OBX.ObservationValue in the tests take their
     * names from here.
     */
    public static final String PCF = "message ADT\n"
            + "segment MSH 1 1\n field FieldSeparator 1 1 1\n field EncodingCharacters 1 1 4\n"
            + " field SendingApplication 0 1 20\n field MessageType 1 1\n  component MessageCode 1 1 3\n"
            + "  component TriggerEvent 0 1 3\n"
            + "segment PID 1 1\n field PatientId 1 1 8\n field PatientName 0 *\n  component FamilyName 1 1 30\n"
            + "  component GivenName 0 1 30\n field 2Digit 0 1\n field Alias:Name 0 1\n"
            + "segment OBX 0 *\n field ObservationValue 0 1 60\n";
    /**
     * An HL7-style message that the PCF above parses. Segments end in carriage returns, fields are
     * split by '|', components by '^' and repetitions by '~'. The Java "\\&" is one backslash. The
     * tests read "LAB" as MSH.SendingApplication and rewrite the second OBX value, 120.
     */
    public static final String HL7 = "MSH|^~\\&|LAB|ADT^A01\rPID|123|Smith^John~Doe^Jane|7|x:y\rOBX|72\rOBX|120\r";
    /**
     * Declares two top-level elements, so the tests expect a document count of 2, with Invoice at
     * index 1.
     */
    public static final String XSD = "<?xml version=\"1.0\"?>\n<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xs:element name=\"Order\"/><xs:element name=\"Invoice\"/></xs:schema>";
    /**
     * A sample Order document. The tests read Customer "Jane" and the first Item's Name "Pen".
     */
    public static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<Order id=\"A1\"><Customer>Jane</Customer><Item sku=\"P1\"><Name>Pen</Name></Item>"
            + "<Item sku=\"P2\"><Name>Ink</Name></Item></Order>";

    public final DefinitionService definitionService = new DefinitionService();
    public final ModelService modelService = new ModelService();
    public final LoadableDefinitionFactoryImpl definitionFactory = new LoadableDefinitionFactoryImpl();
    public final MessageParsingServiceImpl service;

    /**
     * The factory must be bound before any definition is loaded. Adding it as a change listener
     * lets updates and deletes in the definition service reach it, which
     * keepsALoadedDefinitionUntilItIsUpdatedOrDeleted relies on. The types are registered only
     * after the service exists because registration hands them that service.
     */
    public Engine() throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        bind(definitionFactory, documentBuilderFactory);
        definitionService.addDefinitionChangeListener(definitionFactory);
        service = new MessageParsingServiceImpl(modelService, definitionService, definitionFactory);
        XMLMessageFormatType xmlType = new XMLMessageFormatType();
        bind(xmlType, documentBuilderFactory);
        service.registerMessageFormatType(xmlType);
        service.registerMessageFormatType(new EDIMessageFormatType());
    }

    /**
     * Reflection is needed because the setter is not public. getDeclaredMethod looks only at
     * methods declared on the runtime class itself, so a subclass that does not redeclare
     * setDocumentBuilderFactory fails here with NoSuchMethodException.
     */
    private static void bind(Object component, DocumentBuilderFactory documentBuilderFactory) throws Exception {
        Method method = component.getClass().getDeclaredMethod("setDocumentBuilderFactory", DocumentBuilderFactory.class);
        method.setAccessible(true);
        method.invoke(component, documentBuilderFactory);
    }

    public MessageFormatFactory formats() {
        return service.getMessageFormatFactory();
    }

    /** Adds a definition to the definition service. */
    public Definition define(String name, DefinitionMode mode, String text) {
        return define(name, mode, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each call creates a new Definition and adds it to the definition service before returning
     * it, so formats and loaders can find it by name.
     */
    public Definition define(String name, DefinitionMode mode, byte[] bytes) {
        Definition definition = new Definition(name, mode, bytes);
        definitionService.addDefinition(definition);
        return definition;
    }

    /**
     * The body is encoded as UTF-8 and the message is told the same encoding, so tests can decode
     * bodies back with "UTF-8".
     */
    public static Message message(String body) {
        return new Message(body.getBytes(StandardCharsets.UTF_8), "UTF-8");
    }
}
