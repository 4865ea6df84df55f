package app.zenrinia

/**
 * Character data, already entity-decoded; CDATA sections arrive as Text too.
 */
internal data class Text(val text: String) : XmlEvent
