/*
 * Parses the top-level members of a JSON object into a map from member name to that value's raw,
 * still-encoded text, and decodes values only when they are read. Construction runs the parse with
 * JsonStream.Parser. text() unquotes string values, reduces an array to its first element and
 * passes other literals through unchanged, and int() builds on text(). Missing members, JSON null
 * and empty raw values all read as the empty string, while nested objects come back as their raw
 * text.
 */
package app.zenrinia

import java.io.StringReader

class JsonMap(raw: String) {
    private val entries = HashMap<String, String>()

    init {
        fillFrom(raw)
    }

    private fun fillFrom(raw: String) {
        val parser = JsonStream.Parser(StringReader(raw))
        parser.skip()
        // Throws IllegalArgumentException when the first significant character is not '{';
        // JsonStream's emit catches this and drops the object.
        require(parser.peek() == '{'.code) { "object" }
        parser.next()
        while (true) {
            parser.skip()
            // Any unexpected character ends the parse quietly, keeping the members read so far.
            when (parser.peek()) {
                -1, '}'.code -> break
                ','.code -> parser.next()
                '"'.code -> {
                    val name = parser.unquoted()
                    parser.skip()
                    // A missing colon is tolerated, so {"a" 1} still stores a -> 1.
                    if (parser.peek() == ':'.code) {
                        parser.next()
                    }
                    parser.skip()
                    // A repeated name overwrites the earlier value, so the last occurrence wins.
                    entries[name] = parser.rawValue()
                }
                else -> break
            }
        }
    }

    fun text(name: String): String {
        val value = entries[name] ?: return ""
        if (value == "null" || value.isEmpty()) {
            return ""
        }

        return when {
            value.startsWith("\"") -> unquote(value)
            // For example ["x","y"] reads as x, and [] reads as "".
            value.startsWith("[") -> first(value)
            else -> value
        }
    }

    fun int(name: String): Int {
        val text = text(name)
        // For example "3.7" fails toIntOrNull, parses as 3.7 and truncates to 3; "abc" or a
        // missing member gives 0.
        return text.toIntOrNull() ?: text.toDoubleOrNull()?.toInt() ?: 0
    }

    private fun first(array: String): String {
        val parser = JsonStream.Parser(StringReader(array))
        parser.skip()
        if (parser.peek() != '['.code) {
            return ""
        }
        parser.next()
        parser.skip()
        if (parser.peek() == ']'.code) {
            return ""
        }
        val value = parser.rawValue()
        // Wrap the first element under an empty key so text() can decode it.
        return JsonMap("{\"\":$value}").text("")
    }

    private fun unquote(value: String): String {
        // A value that is not wrapped in quotes is returned unchanged.
        if (value.length < 2 || !value.startsWith("\"") || !value.endsWith("\"")) {
            return value
        }
        return decode(value.substring(1, value.length - 1))
    }

    private fun decode(text: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            // A backslash in the last position has nothing to escape, so it is copied literally.
            if (ch != '\\' || i + 1 >= text.length) {
                out.append(ch)
                i++
                continue
            }
            i++
            when (val escaped = text[i]) {
                '"', '\\', '/' -> out.append(escaped)
                'b' -> out.append('\b')
                'f' -> out.append('\u000C')
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                't' -> out.append('\t')
                'u' -> {
                    // A truncated \u escape ends decoding.
                    if (i + 4 >= text.length) {
                        return out.toString()
                    }
                    text.substring(i + 1, i + 5).toIntOrNull(16)?.let { out.append(it.toChar()) }
                    // This leaves i on the last hex digit, and the shared increment below steps
                    // past it.
                    i += 4
                }
                else -> out.append(escaped)
            }
            i++
        }
        return out.toString()
    }
}
