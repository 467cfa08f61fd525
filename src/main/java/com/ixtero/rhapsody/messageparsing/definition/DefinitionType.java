package com.ixtero.rhapsody.messageparsing.definition;

/**
 * The kinds of definition that can be loaded.
 */
public enum DefinitionType {
    /** An XML schema definition (plain or zipped). */
    XML,
    /** An XPF definition. */
    XPF,
    /** An EDI (PCF) message definition. */
    PCF,
    /** A mapping (ECC) definition. */
    ECC
}
