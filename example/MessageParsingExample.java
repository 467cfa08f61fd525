// Example start of the message-parsing component. It does the engine's part and no more: creates the
// XML parser factory, the engine's definition and model services (stand-ins, see stubs/), the
// definition factory and the parsing service, and registers the XML and EDI formats. Then it loads
// a definition file, parses a message file with the format that the factory picks for it, and
// prints the format, the message name and the value of each path asked for.
//
// Usage: MessageParsingExample DEFINITION MESSAGE [PATH...]
import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.messageparsing.definition.spi.LoadableDefinitionFactoryImpl;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.spi.edi.EDIMessageFormatType;
import com.ixtero.rhapsody.messageparsing.format.spi.xml.XMLMessageFormatType;
import com.ixtero.rhapsody.messageparsing.spi.MessageParsingServiceImpl;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;
import com.ixtero.rhapsody.model.ModelService;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionMode;
import com.ixtero.rhapsody.model.definition.DefinitionService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

public class MessageParsingExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: MessageParsingExample DEFINITION MESSAGE [PATH...]");
            System.exit(2);
        }
        // One parser factory is shared by the definition factory and the XML format type.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DefinitionService definitionService = new DefinitionService();
        LoadableDefinitionFactoryImpl definitionFactory = new LoadableDefinitionFactoryImpl();
        // The factory gets its parser factory before anything can ask it to load a definition.
        bind(definitionFactory, documentBuilderFactory);
        // As a listener, the factory hears when a definition is updated or deleted and drops what
        // it loaded for it.
        definitionService.addDefinitionChangeListener(definitionFactory);
        MessageParsingServiceImpl service = new MessageParsingServiceImpl(new ModelService(), definitionService, definitionFactory);
        XMLMessageFormatType xmlType = new XMLMessageFormatType();
        bind(xmlType, documentBuilderFactory);
        service.registerMessageFormatType(xmlType);
        service.registerMessageFormatType(new EDIMessageFormatType());

        File definitionFile = new File(args[0]);
        // The definition is named after the file and always loaded in SOURCE mode.
        Definition definition = new Definition(definitionFile.getName(), DefinitionMode.SOURCE, definitionFile);
        definitionService.addDefinition(definition);
        // Throws MessageFormatException when no registered format type accepts the definition.
        MessageFormat format = service.getMessageFormatFactory().getMessageFormat(definition);
        // The body is always read as UTF-8, whatever the file holds.
        Message message = new Message(Files.readAllBytes(new File(args[1]).toPath()), "UTF-8");
        MessageXPathContext parsed = format.parseMessage(message).getParsedMessage();

        System.out.println("format: " + format.getType().getName());
        System.out.println("message: " + parsed.getMessageName());
        // Arguments from index 2 on are paths. A path that cannot be resolved prints its error,
        // and the loop goes on to the next one.
        for (int i = 2; i < args.length; i++) {
            try {
                System.out.println(args[i] + " = " + parsed.getField(args[i]));
            } catch (XPathException e) {
                System.out.println(args[i] + ": " + e.getMessage());
            }
        }
    }

    /** Binds the document builder factory as declarative services do: through the protected bind method. */
    private static void bind(Object component, DocumentBuilderFactory documentBuilderFactory) throws Exception {
        // getDeclaredMethod finds only methods declared on the component's own class, not
        // inherited ones. setAccessible is needed because the method is protected.
        Method method = component.getClass().getDeclaredMethod("setDocumentBuilderFactory", DocumentBuilderFactory.class);
        method.setAccessible(true);
        method.invoke(component, documentBuilderFactory);
    }
}
