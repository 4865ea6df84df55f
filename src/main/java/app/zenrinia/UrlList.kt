/*
 * Splits one text field into its http and https addresses, so a single setting or M3U attribute
 * can hold several guide addresses in order.
 */
package app.zenrinia

object UrlList {
    /**
     * The http(s) addresses in [text], in their order. Entries are separated by newlines, commas
     * or spaces (an M3U header may list several guides in one attribute); anything that is not an
     * http:// or https:// address is dropped. Null or blank text gives an empty list.
     */
    fun split(text: String?): List<String> {
        if (text.isNullOrBlank()) return emptyList()
        // Runs of separators such as ",," leave empty pieces, which fail the prefix test and drop
        // out.
        return text.split(',', '\n', '\r', ' ', '\t')
            .map { it.trim() }
            .filter { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
    }
}
