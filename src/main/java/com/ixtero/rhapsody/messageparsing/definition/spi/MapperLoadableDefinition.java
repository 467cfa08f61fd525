package com.ixtero.rhapsody.messageparsing.definition.spi;

import com.ixtero.rhapsody.messageparsing.definition.DefinitionType;
import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;
import com.orion.mapper.Mapper;
import com.orion.symphonia3.MessageFactory;
import com.orionhealth.symphonia.xml.xpf.XPFDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * <p/>
 * This class represents a definition loaded from an ECC file.
 */
class MapperLoadableDefinition implements LoadedDefinition {
    private final Definition definition;
    private final Mapper mapper;

    /**
     * Construct a new module definition from the given definition. Loading and parsing the definition for this object
     * as a side effect.
     *
     * @param moduleDefinition The module definition to load.
     * @throws DefinitionException If the definition could not be loaded.
     * @throws IOException         If the initial read of the definition failed.
     */
    MapperLoadableDefinition(final Definition moduleDefinition) throws DefinitionException, IOException {
        definition = moduleDefinition;

        mapper = new Mapper();

        final InputStream definitionStream = moduleDefinition.getInputStream();

        try {
            if (!mapper.LoadDefinition(definitionStream)) {
                long errorNumber = -1;
                String errorDescription = null;
                final LinkedList<com.orion.mapper.Error> errors = mapper.GetErrors();
                if (errors != null) {
                    // the last reported error is the one used in the message
                    for (final com.orion.mapper.Error error : errors) {
                        errorNumber = error.GetErrorNumber();
                        errorDescription = error.GetDescription();
                    }
                }

                if (errorNumber != -1) {
                    throw new DefinitionException(strings[3] +
                            moduleDefinition.getDefinitionName() +
                            strings[2] +
                            errorNumber +
                            strings[0] +
                            errorDescription
                    );
                }

                throw new DefinitionException(strings[3] +
                        moduleDefinition.getDefinitionName() +
                        strings[1]
                );
            }
        } finally {
            try {
                definitionStream.close();
            } catch (final IOException ignore) {
            }
        }
    }

    /**
     * Retrieve a reference to the definition loaded by this object.
     *
     * @return The definition which was loaded by this object.
     */
    public Definition getDefinition() {
        return definition;
    }

    /**
     * Retrieve the type of this definition.
     *
     * @return The type of this definition.
     */
    public DefinitionType getDefinitionType() {
        return DefinitionType.ECC;
    }

    /**
     * Retrieve the message XPath context for the definition referenced by this loaded definition.
     *
     * @throws com.ixtero.rhapsody.messageparsing.xpath.XPathException
     *          This definition does not have an XPath context (all calls to this method will throw an exception).
     */
    public MessageXPathContext getXPathContext() throws XPathException {
        throw new XPathException(strings[5]);
    }

    /**
     * Retrieve the EDI message factory for the definition referenced by this loaded definition.
     *
     * @return An EDI message factory for the definition referenced by this definition.
     * @throws IllegalStateException
     *          This definition does not reference a reference EDI message factory (all calls to this method will
     *          result in an exception).
     */
    public MessageFactory getEdiMessageFactory() {
        throw new IllegalStateException(strings[6]);
    }

    /**
     * Retrieve the mapper for the definition referenced by this loaded definition.
     *
     * @return The mapper for the definition referenced by this definition.
     */
    public Mapper getMapper() {
        return mapper;
    }

    /**
     * Retrieve the XML message definition for the definition referenced by this loaded definition.
     *
     * @return The XML message definition for the definition referenced by this definition.
     * @throws IllegalStateException This definition does not reference an XML message definition (all calls to
     *                               this method will result in an exception).
     */
    public XPFDefinition getXmlMessageDefinition() {
        throw new IllegalStateException(strings[4]);
    }

    /**
     * Equality is decided based on the module definition this loaded definition refers to.
     *
     * @param otherObject The object to compare for equality.
     * @return True iff the given object is equal to this.
     */
    @Override
    public boolean equals(final Object otherObject) {
        if (this == otherObject) {
            return true;
        }

        if (otherObject instanceof MapperLoadableDefinition) {
            final MapperLoadableDefinition other = (MapperLoadableDefinition) otherObject;
            // two definitions are equal if they refer to the same definition
            // interface
            return definition.equals(other.definition);
        }

        return false;
    }

    /**
     * Calculate the hash code for this object.
     *
     * @return The hash code for this object.
     */
    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    /**
     * Decoded string table.
     */
    private static final String[] strings;

    static {
        final String[] decoded = new String[7];
        int index = 0;
        String encoded = "s\001";
        int step = -1;
        while (true) {
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            int position = 0;
            // strings of at most one character are decoded before the length check
            boolean decodeNext = length <= 1;
            while (true) {
                if (decodeNext) {
                    final int key;
                    switch (position % 5) {
                        case 0:
                            key = 73;
                            break;
                        case 1:
                            key = 33;
                            break;
                        case 2:
                            key = 66;
                            break;
                        case 3:
                            key = 53;
                            break;
                        default:
                            key = 70;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ key);
                    position++;
                    decodeNext = false;
                    continue;
                }
                if (length <= position) {
                    break;
                }
                decodeNext = true;
            }
            decoded[index] = new String(chars).intern();
            if (step == 5) {
                break;
            }
            index++;
            step++;
            encoded = new String[] { "iB-@*-\001,Z2iC'\025*&@&P\"g", "iB-@*-\001,Z2iC'\025*&@&P\"s\001'G4&Sb", "\035I'\025+(Q2\\(.\001", "\035I'\025+(Q2\\(.\001+Ff'N6\025''\001\032x\012iE'S/'H6\\)'\017", "\010\001/T69H,Rf!@1\025(&\001\032e'=IbV)'U'M2g", "\035I'\025+(Q2\\(.\001+Ff'N6\025''\001\007q\017i\011\022v\000`\001&P  O+A/&Ol" }[step];
        }
        strings = decoded;
    }
}
