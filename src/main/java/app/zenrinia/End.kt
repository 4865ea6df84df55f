package app.zenrinia

/**
 * A closing tag: the lowercase local name, with any namespace prefix stripped.
 */
internal data class End(val name: String) : XmlEvent
