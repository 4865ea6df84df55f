/*
 * One guide entry: a channel's title and description between start and stop millisecond times.
 */
package app.zenrinia

data class Programme(
    val channelId: String,
    val startMs: Long,
    val stopMs: Long,
    val title: String,
    val description: String,
)
