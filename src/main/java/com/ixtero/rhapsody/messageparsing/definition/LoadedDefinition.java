package com.ixtero.rhapsody.messageparsing.definition;

import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;
import com.ixtero.rhapsody.model.definition.Definition;
import com.orion.mapper.Mapper;
import com.orion.symphonia3.MessageFactory;
import com.orionhealth.symphonia.xml.xpf.XPFDefinition;

/**
 * Represents a loaded {@link Definition} in the rhapsody system.
 */
public interface LoadedDefinition {

    /**
     * Gets the definition from which this definition was created.
     * 
     * @return the definition
     */
    Definition getDefinition();

    /**
     * Provides the type of definition this definition holds.
     * 
     * @return the type of definition
     */
    DefinitionType getDefinitionType();

    /**
     * Returns the Symphonia-compatible EDI message definition, if the underlying
     * definition is an EDI message definition. If the underlying definition is
     * not an EDI message definition, this method will throw an
     * IllegalStateException().
     * 
     * @return the definition
     */
    MessageFactory getEdiMessageFactory();

    /**
     * Returns the Symphonia-compatible XML message definition, if the underlying
     * definition is an XML message definition. If the underlying definition is
     * not an XML message definition, this method will throw an
     * IllegalStateException().
     * 
     * @return the definition
     */
    XPFDefinition getXmlMessageDefinition();

    /**
     * Returns the Rimu-Mapper Mapping, if the underlying
     * definition is a Rimu-Mapper Mapping. If the underlying definition is
     * not an mapping, this method will throw an
     * IllegalStateException().
     * 
     * @return the definition
     */
    Mapper getMapper();

    /**
     * Gets an appropriate XPath context for this definition type.
     * @return an XPath context for the definition type
     * @throws XPathException if it is determined that there is no way to produce an XPath context for this definition type
     */
    MessageXPathContext getXPathContext()  throws XPathException;


}
