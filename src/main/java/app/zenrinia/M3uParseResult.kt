/*
 * Holds the channels and EPG URLs produced by one M3U parse.
 */
package app.zenrinia

data class M3uParseResult(
    val channels: List<Channel>,
    val epgUrls: List<String>
)
