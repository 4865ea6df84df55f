/*
 * Turns a character stream into pull-parser events for XMLTV. `read` and `unread` supply
 * characters from an 8K buffer refilled from the reader, and a LIFO pushback stack is checked
 * before the buffer. `readOne` consumes one run of text or one `<...>` construct and returns
 * `Text`, `End`, `Start` or the `Skip` marker, and `next` loops past `Skip`. Each scanning helper
 * stops at its delimiter and pushes it back when the caller still has to see it. Element and
 * attribute names pass through `local`, and text and attribute values pass through `decode`; CDATA
 * content is returned as it stands.
 */
package app.zenrinia

import java.io.Reader
import java.util.ArrayDeque

/**
 * Minimal streaming XML tokenizer over a [Reader]. It understands the subset
 * of XML that XMLTV documents use — no DOCTYPE validation, no namespaces
 * beyond prefix stripping, no custom entities.
 *
 * A pushback stack of characters keeps the lookahead states (`<`, `-`, `]`)
 * simple.
 */
internal class XmlChars(private val reader: Reader) {
    /**
     * Holds characters read from the reader; `len` is how many are valid and `pos` is the next one
     * to hand out.
     */
    private val buf = CharArray(8192)
    private var len = 0
    private var pos = 0
    /**
     * Used as a stack: `read` takes from the same end `unread` adds to, so the last character
     * pushed back is the first returned.
     */
    private val unread = ArrayDeque<Int>()

    fun read(): Int {
        // Pushed-back characters always come before new buffer data.
        if (unread.isNotEmpty()) return unread.removeLast()
        if (pos >= len) {
            len = reader.read(buf)
            pos = 0
            if (len <= 0) return -1
        }
        // Each UTF-16 unit is returned separately, so a surrogate pair arrives as two calls.
        return buf[pos++].code
    }

    fun unread(c: Int) {
        // Negative values (EOF) are not stored, so callers can push back whatever `read` returned
        // without checking for end of stream first.
        if (c >= 0) unread.addLast(c)
    }

    /** Returns the next meaningful event, skipping comments/PIs, or null at EOF. */
    fun next(): XmlEvent? {
        while (true) {
            val ev = readOne() ?: return null
            if (ev !== Skip) return ev
        }
    }

    private fun readOne(): XmlEvent? {
        val c = read()
        if (c < 0) return null
        // A text run goes up to the next '<' or EOF, so whitespace between elements also arrives
        // as `Text`.
        if (c != '<'.code) {
            val sb = StringBuilder().append(c.toChar())
            while (true) {
                val n = read()
                if (n < 0) break
                if (n == '<'.code) {
                    unread(n)
                    break
                }
                sb.append(n.toChar())
            }
            return Text(decode(sb.toString()))
        }

        val n = read()
        // A lone '<' at end of input ends the stream.
        if (n < 0) return null
        return when (n) {
            '/'.code -> {
                // Anything after the name is discarded through '>', e.g. "</tv:Title >" gives
                // `End("title")`.
                val name = local(readName())
                skipTo('>')
                End(name)
            }
            '!'.code -> {
                // The two characters after "<!" choose among comment, CDATA and declaration. They
                // are consumed, not pushed back, and a failed `expect` also leaves its characters
                // consumed before falling through to `skipDeclaration`.
                val a = read()
                val b = read()
                if (a == '-'.code && b == '-'.code) {
                    skipUntil("-->")
                    Skip
                } else if (a == '['.code && b == 'C'.code && expect("DATA[")) {
                    // CDATA content is returned raw, without entity decoding.
                    Text(readUntil("]]>"))
                } else {
                    skipDeclaration()
                    Skip
                }
            }
            '?'.code -> {
                skipUntil("?>")
                Skip
            }
            else -> {
                // The character after '<' is the first character of the element name.
                unread(n)
                val name = local(readName())
                val attrs = LinkedHashMap<String, String>()
                var selfClosing = false
                while (true) {
                    skipSpace()
                    val cc = read()
                    if (cc < 0) break
                    if (cc == '>'.code) break
                    // A stray '<' ends the malformed tag and goes back to start the next one.
                    if (cc == '<'.code) {
                        unread(cc)
                        break
                    }
                    // A '/' marks the tag self-closing, and everything up to '>' is discarded.
                    if (cc == '/'.code) {
                        skipTo('>')
                        selfClosing = true
                        break
                    }
                    unread(cc)
                    val attrName = local(readName())
                    skipSpace()
                    val eq = read()
                    // A name not followed by '=' is dropped, e.g. `<x checked y="1">` keeps only
                    // y. The look-ahead character is pushed back so the loop sees it next.
                    if (eq != '='.code) {
                        if (eq >= 0) unread(eq)
                        continue // attribute without a value: ignored
                    }
                    skipSpace()
                    val q = read()
                    // A quoted value runs to the matching quote. An unquoted value runs to
                    // whitespace, '>' or '/'.
                    val value = when (q) {
                        '"'.code, '\''.code -> readQuoted(q.toChar())
                        else -> {
                            if (q >= 0) unread(q)
                            readUnquoted()
                        }
                    }
                    // Attributes with an empty name are dropped. A repeated name overwrites the
                    // earlier value but keeps its original position in the map.
                    if (attrName.isNotEmpty()) attrs[attrName] = decode(value)
                }
                Start(name, attrs, selfClosing)
            }
        }
    }

    private fun readName(): String {
        val sb = StringBuilder()
        while (true) {
            val c = read()
            if (c < 0) break
            val ch = c.toChar()
            // The terminator is pushed back so the caller can act on it.
            if (ch.isWhitespace() || ch == '=' || ch == '/' || ch == '>' || ch == '<') {
                unread(c)
                break
            }
            sb.append(ch)
        }
        return sb.toString()
    }

    private fun readQuoted(quote: Char): String {
        val sb = StringBuilder()
        while (true) {
            val c = read()
            // The closing quote is consumed, and '<' or '>' inside quotes is kept as value text.
            if (c < 0 || c == quote.code) break
            sb.append(c.toChar())
        }
        return sb.toString()
    }

    private fun readUnquoted(): String {
        val sb = StringBuilder()
        while (true) {
            val c = read()
            if (c < 0) break
            val ch = c.toChar()
            if (ch.isWhitespace() || ch == '>' || ch == '/') {
                unread(c)
                break
            }
            sb.append(ch)
        }
        return sb.toString()
    }

    private fun skipSpace() {
        while (true) {
            val c = read()
            if (c < 0) return
            if (!c.toChar().isWhitespace()) {
                unread(c)
                return
            }
        }
    }

    private fun skipTo(target: Char) {
        while (true) {
            val c = read()
            // The target character itself is consumed.
            if (c < 0 || c == target.code) return
        }
    }

    private fun skipUntil(marker: String) {
        readUntil(marker)
    }

    /** Reads everything up to (and consuming) [marker]. */
    private fun readUntil(marker: String): String {
        val sb = StringBuilder()
        var i = 0
        while (true) {
            val c = read()
            if (c < 0) break
            // `i` counts how many marker characters are matched so far. On a mismatch the matched
            // prefix becomes text again, and the current character may start a new match. Example
            // with "]]>" on "a]b]]>": 'a' is kept, ']' sets i=1, 'b' mismatches, so "]b" is
            // appended, then "]]>" ends the read and the result is "a]b".
            if (c == marker[i].code) {
                i++
                if (i == marker.length) break
            } else {
                // mismatched — keep the partial match and the current char as text.
                if (i > 0) {
                    sb.append(marker, 0, i)
                    i = 0
                    if (c == marker[0].code) {
                        i = 1
                        continue
                    }
                    sb.append(c.toChar())
                } else {
                    sb.append(c.toChar())
                }
            }
        }
        return sb.toString()
    }

    private fun expect(literal: String): Boolean {
        for (ch in literal) {
            // Characters read before a mismatch are not pushed back.
            if (read() != ch.code) return false
        }
        return true
    }

    /** Skips a `<!...>` declaration (DOCTYPE), tolerating bracketed subsets. */
    private fun skipDeclaration() {
        // `depth` counts unclosed '[' so that a '>' inside an internal subset does not end the
        // skip. In `<!DOCTYPE tv [<!ENTITY a "b">]>` the skip ends only at the final '>'.
        var depth = 0
        while (true) {
            val c = read()
            if (c < 0) return
            if (c == '['.code) depth++
            else if (c == ']'.code && depth > 0) depth--
            else if (c == '>'.code && depth == 0) return
        }
    }

    private fun local(name: String): String {
        val idx = name.indexOf(':')
        // Keeps the text after the first colon and lowercases it, e.g. "xmltv:Programme" becomes
        // "programme".
        return (if (idx >= 0) name.substring(idx + 1) else name).lowercase()
    }

    private fun decode(value: String): String {
        // Fast path: with no '&' the value is returned unchanged.
        if ('&' !in value) return value
        val sb = StringBuilder()
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (c != '&') {
                sb.append(c)
                i++
                continue
            }
            val semi = value.indexOf(';', i + 1)
            // Without a ';' within 12 characters the '&' is literal, so "AT&T rocks" stays as it
            // is.
            if (semi < 0 || semi - i > 12) {
                sb.append(c)
                i++
                continue
            }
            val body = value.substring(i + 1, semi)
            val replacement = when (body) {
                "amp" -> "&"
                "lt" -> "<"
                "gt" -> ">"
                "quot" -> "\""
                "apos" -> "'"
                // A numeric reference names a code point; one above U+FFFF becomes a surrogate pair.
                else -> when {
                    // "&#x26;" and "&#38;" both decode to "&"; the "x" may be either case.
                    body.startsWith("#x", true) -> body.drop(2).toIntOrNull(16)
                    body.startsWith("#") -> body.drop(1).toIntOrNull()
                    else -> null
                }?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) }
            }
            // An unrecognised reference such as "&nbsp;" is kept: only the '&' is copied here, and
            // the rest follows as ordinary characters.
            if (replacement != null) {
                sb.append(replacement)
                i = semi + 1
            } else {
                sb.append(c)
                i++
            }
        }
        return sb.toString()
    }
}
