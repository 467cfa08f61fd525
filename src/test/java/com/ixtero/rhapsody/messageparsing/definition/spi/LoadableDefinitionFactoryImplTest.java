/*
 * Tests how the definition factory loads definition text into typed loaded definitions. Loads go
 * through the engine's service, and failures go directly through the factory. The tests cover
 * detection of each kind (PCF, XML schema plain or zipped, XPF, combined source/target, mapping),
 * the error messages for bad input, and reuse of a loaded definition until the definition service
 * updates or deletes it.
 */
package com.ixtero.rhapsody.messageparsing.definition.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.messageparsing.Engine;
import com.ixtero.rhapsody.messageparsing.definition.DefinitionType;
import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;
import com.ixtero.rhapsody.model.definition.DefinitionMode;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class LoadableDefinitionFactoryImplTest {

    private final Engine engine;

    public LoadableDefinitionFactoryImplTest() throws Exception {
        engine = new Engine();
    }

    /**
     * Gives each definition loaded through load a fresh name (d0, d1, ...), so no two calls share
     * a name and each one is a separate load.
     */
    private int count;

    private LoadedDefinition load(DefinitionMode mode, String text) throws DefinitionException {
        return engine.service.getLoadedDefinition(engine.define("d" + count++, mode, text));
    }

    /**
     * Builds a combined definition: a header, then a Source section holding the PCF text and, if
     * asked, a Target section holding the XSD. Each section states its length as String.length(),
     * which equals the byte count only because both texts are ASCII.
     */
    static String rimu(boolean withTarget) {
        return "#RIMU\nSource 0 " + Engine.PCF.length() + "\n" + Engine.PCF
                + (withTarget ? "\nTarget 3 " + Engine.XSD.length() + "\n" + Engine.XSD : "");
    }

    @Test
    public void loadsEachKindOfDefinitionByItsHeader() throws Exception {
        assertEquals(DefinitionType.PCF, load(DefinitionMode.SOURCE, Engine.PCF).getDefinitionType());
        assertNotNull(load(DefinitionMode.SOURCE, Engine.PCF).getEdiMessageFactory());
        assertEquals(2, load(DefinitionMode.SOURCE, Engine.XSD).getXmlMessageDefinition().getDocumentCount());
        assertEquals(DefinitionType.XPF, load(DefinitionMode.SOURCE, "<xpf><field name=\"a\"/></xpf>").getDefinitionType());
        // The same combined text loads as its PCF part in SOURCE mode and as its XSD part in
        // TARGET mode.
        assertEquals(DefinitionType.PCF, load(DefinitionMode.SOURCE, rimu(true)).getDefinitionType());
        assertEquals(DefinitionType.XML, load(DefinitionMode.TARGET, rimu(true)).getDefinitionType());
        LoadedDefinition mapping = load(DefinitionMode.MAPPING, "mapping M\nmap PID.PatientId -> Order.id\n");
        assertEquals(DefinitionType.ECC, mapping.getDefinitionType());
        assertNotNull(mapping.getMapper());

        // A zip with one schema entry is also recognised as an XML definition. Closing the stream
        // is what writes the zip's trailing data before toByteArray.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry("order.xsd"));
        out.write(Engine.XSD.getBytes("UTF-8"));
        out.close();
        LoadedDefinition zipped = engine.service.getLoadedDefinition(engine.define("z", DefinitionMode.SOURCE, zip.toByteArray()));
        assertEquals(DefinitionType.XML, zipped.getDefinitionType());
        assertEquals("Invoice", zipped.getXmlMessageDefinition().getDocumentAt(1).getName());
    }

    /**
     * Passes only if loading throws a DefinitionException whose message contains the expected
     * text. A successful load fails the test, and the message is shown if the text check fails.
     */
    private static void assertRefused(String expected, Definition definition, LoadableDefinitionFactory factory) {
        try {
            factory.loadDefinition(definition);
            fail("loaded " + definition);
        } catch (DefinitionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    @Test
    public void refusesShortBrokenAndIncompleteDefinitions() {
        LoadableDefinitionFactory factory = engine.definitionFactory;
        assertRefused("too short", engine.define("short", DefinitionMode.SOURCE, "abc"), factory);
        // The segment line lacks the counts the PCF parser needs, and the error points at the
        // line, counted from 1.
        assertRefused("Line 2", engine.define("pcf", DefinitionMode.SOURCE, "message X\nsegment PID\n"), factory);
        // Without a Target section, TARGET mode has nothing to load.
        assertRefused("no target", engine.define("rimu", DefinitionMode.TARGET, rimu(false)), factory);
        assertRefused("could not be loaded", engine.define("xpf", DefinitionMode.SOURCE, "<xpf><unclosed></xpf>"), factory);
        // The mapping line has no "->", so it is rejected, and the message names the definition,
        // an error number and the line.
        assertRefused("The mapping m could not be loaded: error 2: line 2",
                engine.define("m", DefinitionMode.MAPPING, "mapping M\nmap a b\n"), factory);
    }

    @Test
    public void keepsALoadedDefinitionUntilItIsUpdatedOrDeleted() throws Exception {
        Definition definition = engine.define("adt", DefinitionMode.SOURCE, Engine.PCF);
        LoadedDefinition first = engine.service.getLoadedDefinition(definition);
        // Loading the same definition twice returns the same object, so loads are cached.
        assertSame(first, engine.service.getLoadedDefinition(definition));

        Definition changed = new Definition("adt", DefinitionMode.SOURCE, Engine.XSD.getBytes("UTF-8"));
        // Updating under the same name replaces the cached load. The new text is a schema, so the
        // type changes from PCF to XML.
        engine.definitionService.updateDefinition(changed);
        LoadedDefinition updated = engine.service.getLoadedDefinition(changed);
        assertEquals(DefinitionType.XML, updated.getDefinitionType());

        engine.definitionService.deleteDefinition(changed);
        // After deletion a later load builds a new object rather than returning the earlier one.
        assertNotSame(updated, engine.service.getLoadedDefinition(changed));
    }
}
