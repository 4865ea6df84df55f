/*
 * Builds an `XmltvParse` from an XMLTV stream. The top-level loop pulls events and hands each
 * non-self-closing `channel` or `programme` start tag to a sub-reader. Each sub-reader consumes
 * events through the balancing end tag, tracking depth with its own name stack, so the children of
 * that element never reach the top loop. Channel readers add display names to the shared map.
 * Programme readers return a `Programme`, or null once the time and window checks reject it. All
 * other events are ignored, so wrapper elements like `<tv>` are simply passed through.
 */
package app.zenrinia

import java.io.Reader
import java.io.StringReader
import java.util.ArrayDeque

object XmltvParser {
    /**
     * Used when a programme's title is blank after cleaning.
     */
    const val NO_TITLE = "No title"

    private val whitespace = Regex("\\s+")

    fun parse(text: String, windowStartMs: Long? = null, windowEndMs: Long? = null): XmltvParse =
        parse(StringReader(text), windowStartMs, windowEndMs)

    /**
     * Streams [reader] and returns the in-window programmes plus an all-channels
     * name index. [windowStartMs]/[windowEndMs] drop programmes outside the
     * display window; document order is preserved. Channel display-names come
     * from the `<channel>` elements when present. Truncated input simply ends
     * the parse early.
     */
    fun parse(reader: Reader, windowStartMs: Long?, windowEndMs: Long?): XmltvParse {
        val chars = XmlChars(reader)
        val first = chars.read()
        if (first != 0xFEFF && first >= 0) chars.unread(first) // drop a UTF-8 BOM

        val programmes = ArrayList<Programme>()
        val channelNames = LinkedHashMap<String, List<String>>()
        while (true) {
            val ev = chars.next() ?: break
            // `End`, `Text` and `Skip` events outside a channel or programme carry nothing used.
            if (ev !is Start) continue
            when (ev.name) {
                "channel" -> if (!ev.selfClosing) readChannel(chars, ev.attrs, channelNames)
                "programme" -> if (!ev.selfClosing) {
                    readProgramme(chars, ev.attrs, windowStartMs, windowEndMs)?.let(programmes::add)
                }
            }
        }
        return XmltvParse(programmes, channelNames)
    }

    // ----- <channel id="..."><display-name>x</display-name>... </channel> -----

    private fun readChannel(
        chars: XmlChars,
        attrs: Map<String, String>,
        into: MutableMap<String, List<String>>,
    ) {
        val channelId = attrs["id"]?.trim().orEmpty()
        val localNames = ArrayList<String>()

        // Seeded with "channel" because its `Start` is already consumed. Each `End` pops one entry
        // whatever its name, so the loop ends when the depth returns to zero.
        val stack = ArrayDeque<String>().apply { addLast("channel") }
        val text = StringBuilder()
        while (stack.isNotEmpty()) {
            // A truncated channel records nothing.
            val ev = chars.next() ?: return // truncated stream
            when (ev) {
                is Start -> {
                    if (stack.size == 1) text.clear()
                    if (!ev.selfClosing) stack.addLast(ev.name)
                }
                is End -> {
                    val closed = stack.removeLast()
                    // After the pop, a stack size of 1 means the closed element was a direct
                    // child. Only text seen at size 2 is collected, so text from grandchildren is
                    // excluded.
                    if (stack.size == 1 && closed == "display-name") {
                        // Names are capped at 200 characters, and names that are empty after
                        // cleaning are dropped.
                        clean(text.toString(), max = 200).takeIf { it.isNotEmpty() }?.let(localNames::add)
                        text.clear()
                    }
                }
                is Text -> if (stack.size == 2) text.append(ev.text)
                Skip -> Unit
            }
        }
        if (channelId.isNotEmpty() && localNames.isNotEmpty()) {
            // The first `<channel>` with a given id wins. Ids without any display name are never
            // stored.
            into.putIfAbsent(channelId, localNames)
        }
    }

    // ----- <programme channel="..." start=... stop=...><title/><desc/></programme> -----

    private fun readProgramme(
        chars: XmlChars,
        attrs: Map<String, String>,
        windowStartMs: Long?,
        windowEndMs: Long?,
    ): Programme? {
        val channelId = attrs["channel"]?.trim().orEmpty()
        val startMs = XmltvTime.parse(attrs["start"])
        val stopMs = XmltvTime.parse(attrs["stop"])

        var title = ""
        var description = ""

        // depth-track so we only read the <title>/<desc> directly under <programme>.
        val stack = ArrayDeque<String>().apply { addLast("programme") }
        val text = StringBuilder()
        while (stack.isNotEmpty()) {
            // Unlike `readChannel`, a truncated programme still goes through the checks below and
            // may be returned with whatever title was read.
            val ev = chars.next() ?: break // truncated stream
            when (ev) {
                is Start -> {
                    if (stack.size == 1) text.clear() // entering a child of <programme>
                    if (!ev.selfClosing) stack.addLast(ev.name)
                }
                is End -> {
                    val closed = stack.removeLast()
                    // closing a direct child of <programme>: stack.size == 1
                    if (stack.size == 1 && closed == "title" && title.isEmpty()) {
                        title = clean(text.toString(), max = 300)
                        text.clear()
                    } else if (stack.size == 1 && closed == "desc" && description.isEmpty()) {
                        description = clean(text.toString(), max = 600)
                        text.clear()
                    }
                }
                is Text -> if (stack.size == 2) text.append(ev.text) // direct child of <programme>
                Skip -> Unit
            }
        }

        if (channelId.isEmpty()) return null
        // Requires both times and a positive duration.
        if (startMs == null || stopMs == null || stopMs <= startMs) return null
        // Keeps programmes that overlap the half-open window [start, end). With a window of
        // 1000..2000, a programme at 500..1000 is dropped, while one at 1999..2500 is kept.
        if (windowStartMs != null && stopMs <= windowStartMs) return null
        if (windowEndMs != null && startMs >= windowEndMs) return null
        return Programme(channelId, startMs, stopMs, title.ifBlank { NO_TITLE }, description)
    }

    /** Collapses whitespace and truncates a text value to [max] characters. */
    private fun clean(value: String, max: Int): String {
        val flat = value.replace(whitespace, " ").trim()
        // Trims again after cutting so no trailing space remains: "abcd efg" with max 5 cuts to
        // "abcd " and returns "abcd".
        return if (flat.length > max) flat.substring(0, max).trim() else flat
    }
}
