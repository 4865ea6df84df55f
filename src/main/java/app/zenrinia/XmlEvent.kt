package app.zenrinia

/**
 * One pull-parser event. Start/End are lowercase, namespace-stripped local
 * names; text content is already entity-decoded and CDATA arrives as Text.
 * XMLTV only needs element names and character data, so comments and
 * processing instructions are reported as [Skip] for the caller to ignore.
 */
internal sealed interface XmlEvent
