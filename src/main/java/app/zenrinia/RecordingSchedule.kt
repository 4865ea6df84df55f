/*
 * Tells stream urls apart for recording. The HLS check is a pure string test on the url's path
 * suffix.
 */
package app.zenrinia

object RecordingSchedule {
    /**
     * True when the URL names an HLS playlist: its path, before any query or fragment, ends in
     * ".m3u8" in any case. For example "http://h/live/1.M3U8?token=x" is HLS, "http://h/1.ts" is
     * not.
     */
    fun isHls(url: String): Boolean =
        url.substringBefore('#').substringBefore('?').endsWith(".m3u8", ignoreCase = true)
}
