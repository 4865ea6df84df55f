/*
 * XmlEvent holding an element name, its attributes, and a self-closing flag.
 */
package app.zenrinia

internal data class Start(
    val name: String,
    val attrs: Map<String, String>,
    val selfClosing: Boolean,
) : XmlEvent
