/*
 * Loads a definition's bytes into an in-memory parser object and records which of three kinds it
 * is: PCF, XPF or XML. The constructor reads the first eight bytes of the stream to pick the kind.
 * For a Rimu mapper file, it instead reads the source or target user data chosen by the
 * definition's mode. It then hands the stream to createFactory, which builds the matching parser
 * object. The type and that object are fixed at construction; the accessors check the type before
 * casting the object, and getXPathContext picks an EDI or XML XPath context from it, while
 * equality and hashing follow the wrapped definition alone.
 */
package com.ixtero.rhapsody.messageparsing.definition.spi;

import com.ixtero.rhapsody.messageparsing.definition.DefinitionType;
import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;
import com.ixtero.rhapsody.messageparsing.xpath.spi.EDIMessageXPathContextImpl;
import com.ixtero.rhapsody.messageparsing.xpath.spi.XMLMessageXPathContext;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;
import com.ixtero.rhapsody.model.definition.DefinitionMode;
import com.orion.mapper.Mapper;
import com.orion.mapper.rimu.Rimu;
import com.orion.mapper.rimu.UserData;
import com.orion.mapper.rimu.xml.XMLParserFile;
import com.orion.symphonia3.InvalidFileException;
import com.orion.symphonia3.MessageFactory;
import com.orionhealth.symphonia.xml.xpf.XPFDefinition;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Wrapper for allowing a definition to be loaded into memory.
 */
public class LoadableDefinition implements LoadedDefinition {

    public static boolean flag;
    /**
     * Message texts used by the exceptions below, filled once by the static block; each throw
     * refers to a fixed index, so reordering the array changes which message each throw uses.
     */
    private static final String[] strings;

    static {
        // Encoded message texts, decoded when the class is loaded
        String[] encoded = {
            ">/P\036\015\017!\\P\000\036.ZPI\0034\025P\006\036gTPI/\003|\036A:\004s\027I\016\"SW\007\0033\\Q\007D", ">/P\036\015\017!\\P\000\036.ZPI\011(@R\015J)ZJI\010\"\025R\006\013#PZG", ">/P\036\017\003+P\036\000\031g[Q\035J&[\0361:\001\025Z\014\014.[W\035\003([\020", ">/P\036\015\017!\\P\000\036.ZPI\036>E[I\0034\025P\006\036gFK\031\032(GJ\014\016i", "$(\025f9\0133]\036\012\005)A[\021\036gV_\007J%P\036\004\013#P\036\017\0055\025J\001\0034\025J\020\032\"\025Q\017J#PX\000\004.AW\006\004i", "D", "J#PX\000\004.AW\006\004g\\MI\004(A\036\032\0377EQ\033\036\"Q\020", "J(S\036\035\002\"\025l\000\0072\025X\000\006\"\022MI", ">/P\036\015\017!\\P\000\036.ZPI\036>E[I", "VxMS\005", ">/P\036;\003*@\036\017\003+P\036\001\0134\025P\006J4ZK\033\011\"\025Z\014\014.[W\035\003([\020", ">/P\036;\003*@\036\017\003+P\036\001\0134\025P\006J3TL\016\0173\025Z\014\014.[W\035\003([\020",
            "9(@L\012\017", "V?EX", ">/P\036\015\017!\\P\000\036.ZPI\0034\025J\006\005gFV\006\0303\025J\006J+Z_\015Pg", "I\025|s<", ">/P\036;\003*@\036\017\003+P\036\012\0052YZI\004(A\036\013\017gYQ\010\016\"Q\020", ">&GY\014\036", ">/P\036\015\017!\\P\000\036.ZPI\011(@R\015J)ZJI\010\"\025L\014\013#\017\036", "\031(@L\012\017", "\036&GY\014\036", ">/P\036\015\017!\\P\000\036.ZPI\0034\025P\006\036gTPI2\012y\036\015\017!\\P\000\036.ZPG", ">/P\036\015\017!\\P\000\036.ZPI\0034\025P\006\036gT\036\004\0137EW\007\015gQ[\017\003)\\J\000\005)\033"
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * Each char is XORed with one of five keys chosen by its position modulo 5, so the key
     * sequence repeats every five chars; for example the char at index 7 gives 7 % 5 = 2 and uses
     * the key from case 2. The result is interned.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private final Definition definition;
    private final DefinitionType type;
    /**
     * Holds a MessageFactory for PCF, an XMLParserFile for XPF or an XPFDefinition for XML; the
     * accessors cast it according to type.
     */
    private final Object factory;
    /**
     * Passed on to XMLMessageXPathContext when an XML or XPF XPath context is requested.
     */
    private final DocumentBuilderFactory documentBuilderFactory;

    /**
     * Creates a new loadable definition.
     * 
     * @param definition The definition to load
     * @param documentBuilderFactory
     * @throws DefinitionException
     */
    public LoadableDefinition(DocumentBuilderFactory documentBuilderFactory, Definition definition) throws DefinitionException {
        this.documentBuilderFactory = documentBuilderFactory;
        this.definition = definition;

        // Only TARGET mode reads the target side of a Rimu mapper file; every other mode reads the
        // source side.
        boolean targetMode = (definition.getMode() == DefinitionMode.TARGET);
        
        try {
            // Load the definition
            InputStream inputStream = new BufferedInputStream(definition.getInputStream());

            try {
                // Read the first bytes of the stream. If they match a known structure then we
                // can determine the usage more accurately
                inputStream.mark(10);
                // The mark limit of 10 covers this 8-byte read, so reset returns to byte 0 and
                // each loader sees the whole stream, header included.
                byte[] headerBytes = new byte[8];
                int read = inputStream.read(headerBytes);
                // A read that yields fewer than eight bytes cannot be classified and is rejected
                // with the definition's name in the message.
                if(read < 8) { throw new DefinitionException(strings[14] + definition.getDefinitionName() + strings[5]); }
                else inputStream.reset();
                
                // A "PK" (zip archive) header is loaded as an XML definition
                if((headerBytes[0] == 'P') && (headerBytes[1] == 'K')) {
                    type = DefinitionType.XML;
                    factory = createFactory(type, inputStream, -1);
                } else if(new String(headerBytes).startsWith(strings[9])) {
                    type = DefinitionType.XML;
                    factory = createFactory(type, inputStream, -1);
                } else if(new String(headerBytes).startsWith(strings[15])) {
                    // It has started with the Rimu Mapper file header.
                    Rimu mapper = new Rimu(null);
                    // Load consumes the outer stream; the definition itself is then built from the
                    // embedded user data stream and its length rather than from inputStream.
                    boolean valid = mapper.Load(inputStream);
                    if(!valid) { throw new DefinitionException(strings[16]); }
                    
                    // For target mode, we want the user data for the target.
                    // For source/mapping mode, we want the user data for the source
                    UserData sourceTargetData = null;
                    int definitionType;
                    if(targetMode) {
                        sourceTargetData = mapper.GetUserData(strings[17]);
                        if(sourceTargetData == null) { throw new DefinitionException(strings[11]); }
                        definitionType = mapper.GetTargetType();
                    } else {
                        sourceTargetData = mapper.GetUserData(strings[12]);
                        if(sourceTargetData == null) { throw new DefinitionException(strings[10]); }
                        definitionType = mapper.GetSourceType();
                    }
                    
                    // The numeric source or target type from the mapper selects the kind: 0 gives
                    // PCF, 1 gives XPF and 3 gives XML. Any other code, such as 2, fails with a
                    // message naming the code and whether it was the target or source side.
                    switch(definitionType) {
                        case 0 : {
                            type = DefinitionType.PCF;
                            break;
                        }
                        case 1 : {
                            type = DefinitionType.XPF;
                            break;
                        }
                        case 3 : {
                            type = DefinitionType.XML;
                            break;
                        }
                        default : {
                            throw new DefinitionException(strings[8] + definitionType + strings[7] + (targetMode ? strings[20] : strings[19]) + strings[6]);
                        }
                    }
                    
                    // Load the factory now
                    factory = createFactory(type, sourceTargetData.stream, sourceTargetData.length);
                } else if(new String(headerBytes).startsWith(strings[13])) {
                    type = DefinitionType.XPF;
                    factory = createFactory(type, inputStream, -1);
                } else {
                    // Default to being a PCF file.
                    type = DefinitionType.PCF;
                    // Any eight-byte header not matched above is treated as PCF, so an
                    // unrecognised file fails later inside the PCF loader rather than here.
                    factory = createFactory(type, inputStream, -1);
                }
            } finally {
                // createFactory has finished reading before this close runs, so closing does not
                // cut loading short; a failure to close is ignored so it cannot replace the result
                // or an exception already thrown.
                try {
                    inputStream.close();
                } catch (IOException ignore) {}
            }
        } catch (IOException e) {
            // IOExceptions from opening, reading or resetting the stream become
            // DefinitionExceptions naming the definition; DefinitionExceptions from the steps
            // above pass through unchanged.
            throw new DefinitionException(strings[18] + definition.getDefinitionName() + strings[5], e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Definition getDefinition() {
        
        return definition;
    }

    /**
     * Creates the loaded form of a definition of the given type.
     * 
     * @param definitionType The definition type being loaded
     * @param inputStream Stream for the last Message Definition
     * @param len Length of inputStream. This can be -1 if the length is unknown.
     * @return the loaded definition object
     * @throws DefinitionException
     */
    private static Object createFactory(final DefinitionType definitionType,
                                        final InputStream inputStream, 
                                        final int len) throws DefinitionException {
        
        // len is passed only to the XPF loader; the PCF and XML branches ignore it.
        if(DefinitionType.PCF == definitionType) {
            try {
                MessageFactory factory = new MessageFactory();
                factory.loadDefinition(inputStream);
                return factory;
            } catch(InvalidFileException e) {
                // A PCF file the loader rejects keeps the loader's own message but not the
                // original exception as cause; any other failure is wrapped with a generic message
                // and kept as the cause.
                throw new DefinitionException(e.getMessage());
            } catch(Throwable th) {
                throw new DefinitionException(strings[1], th);
            }
        } else if (DefinitionType.XPF == definitionType) {
            try {
                XMLParserFile file = new XMLParserFile();
                // A false return throws inside this try, so the Throwable handler below catches it
                // and rethrows it as the cause of the generic load-failure exception.
                if(!file.LoadFile(inputStream, len)) {
                   throw new DefinitionException(strings[2]);
               }
                
               return file;
            } catch(Throwable th) {
                throw new DefinitionException(strings[1], th);
            }
        } else if (DefinitionType.XML == definitionType) {
            try {
                XPFDefinition definition = new XPFDefinition();
                definition.load(inputStream, true);
                return definition;
            } catch (Throwable th) {
                throw new DefinitionException(strings[1], th);
            }
        }
        // We shouldn't end up here
        throw new DefinitionException(strings[3]);
    }

    public DefinitionType getDefinitionType() {
        
        return type;
    }

    public MessageXPathContext getXPathContext() throws XPathException {
        
        // PCF yields the EDI XPath context; XML and XPF both yield the XML XPath context built
        // with documentBuilderFactory. The constructor only sets these three types, so the throw
        // below is reached only if that changes.
        if((DefinitionType.XML == type) ||
           (DefinitionType.XPF == type) ||
           (DefinitionType.PCF == type)) {
            return (DefinitionType.PCF == type) ? new EDIMessageXPathContextImpl(this) : new XMLMessageXPathContext(documentBuilderFactory, this);
        }
        else {
            throw new XPathException(strings[4]);
        }
    }

    public MessageFactory getEdiMessageFactory() {
        
        // Only PCF holds a MessageFactory; other types fail here before the cast.
        if(DefinitionType.PCF != type) { throw new IllegalStateException(strings[0]); }
        return (MessageFactory)factory;
    }

    public Mapper getMapper() {
        // Always throws, whatever the type, since this class never holds a mapper.
        throw new IllegalStateException(strings[22]);
    }
    public XPFDefinition getXmlMessageDefinition() {
        
        // Only XML is accepted; an XPF definition holds an XMLParserFile, which has no accessor
        // here.
        if(DefinitionType.XML != type) { throw new IllegalStateException(strings[21]); }
        return (XPFDefinition)factory;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        // Two instances are equal when they wrap equal definitions, whatever their type or loaded
        // object, which keeps equals consistent with hashCode below.
        if(obj instanceof LoadableDefinition) {
            return definition.equals(((LoadableDefinition)obj).definition);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }
}
