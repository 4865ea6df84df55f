package app.zenrinia

/**
 * Both collections are filled in one streaming pass by XmltvParser.
 */
data class XmltvParse(
    /** All in-window programmes, in document order. */
    val programmes: List<Programme>,
    /**
     * Every channel with its display names, keyed by XMLTV channel id. Unlike
     * [programmes] this keeps channels even when they have no in-window
     * listings.
     */
    val channelNames: Map<String, List<String>>,
)
