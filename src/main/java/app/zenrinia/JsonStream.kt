/*
 * Streams a JSON document and hands each object it finds to a callback as a JsonMap, without
 * building a tree of the whole document. eachObject peeks at the first significant character and
 * dispatches to Parser.array or Parser.obj. Those walk the structure, recursing into nested arrays
 * and array-valued members, while each object is captured whole as raw text by rawValue and handed
 * to JsonMap. Parser keeps a single-character lookahead over a buffered reader, so code peeks
 * first and then consumes with next or skip. Inner objects that fail to parse are skipped;
 * top-level structural problems throw IllegalStateException through error().
 */
package app.zenrinia

import java.io.BufferedReader
import java.io.Reader
import java.io.StringReader

object JsonStream {

    fun eachObject(text: String, block: (JsonMap) -> Unit) {
        // use() closes the StringReader once parsing ends, including when it throws.
        StringReader(text).use { eachObject(it, block) }
    }

    /**
     * The reader is not closed here, so the caller keeps ownership of it.
     */
    fun eachObject(reader: Reader, block: (JsonMap) -> Unit) {
        val parser = Parser(reader)
        parser.skip()
        // With a top-level object, that object itself is never emitted; only objects found in its
        // member values reach the callback.
        when (parser.peek()) {
            -1 -> error("Empty response")
            '['.code -> parser.array(block)
            '{'.code -> parser.obj(block)
            else -> error("The server did not return a list")
        }
    }

    class Parser(reader: Reader) {
        /**
         * An existing BufferedReader is reused rather than wrapped again.
         */
        private val input = if (reader is BufferedReader) reader else BufferedReader(reader, 8 * 1024)

        // -2 marks an empty lookahead slot.
        private var pushed = -2

        /**
         * Reads at most one character into an empty slot. After end of input the slot holds -1, so
         * later peeks return -1 without reading again.
         */
        fun peek(): Int {
            if (pushed == -2) {
                pushed = input.read()
            }
            return pushed
        }

        /**
         * Throws at end of input, which is what makes unterminated strings and nested values fail
         * in readQuoted and readNested.
         */
        fun next(): Char {
            val ch = peek()
            if (ch < 0) {
                error("Unexpected end of list")
            }
            pushed = -2
            return ch.toChar()
        }

        fun skip() {
            while (true) {
                val ch = peek()
                // A U+FEFF byte order mark is skipped like whitespace wherever it appears.
                if (ch < 0 || !ch.toChar().let { it == '\uFEFF' || it.isWhitespace() }) {
                    return
                }
                pushed = -2
            }
        }

        /**
         * Emits object elements, recurses into nested arrays, and reads and discards every other
         * element.
         */
        fun array(block: (JsonMap) -> Unit) {
            expect('[')
            while (true) {
                skip()
                when (peek()) {
                    -1 -> break
                    ','.code -> next()
                    '['.code -> array(block)
                    ']'.code -> break
                    '{'.code -> emit(rawValue(), block)
                    else -> {
                        val before = peek()
                        val stray = rawValue()
                        // Stop when nothing could be consumed.
                        if (stray.isEmpty() && peek() == before) {
                            // For example a stray '}' inside an array makes readLiteral return ""
                            // without consuming anything; without this check the loop would spin
                            // forever. This early return also leaves any closing ']' unconsumed.
                            return
                        }
                    }
                }
            }
            if (peek() == ']'.code) {
                next()
            }
        }

        /**
         * Member names are read and discarded. Object values are emitted, array values are walked
         * by array(), and any other value is read and dropped.
         */
        fun obj(block: (JsonMap) -> Unit) {
            expect('{')
            while (true) {
                skip()
                when (peek()) {
                    -1, '}'.code -> break
                    ','.code -> next()
                    '"'.code -> {
                        unquoted()
                        skip()
                        if (peek() == ':'.code) {
                            next()
                        }
                        skip()
                        when (peek()) {
                            '['.code -> array(block)
                            '{'.code -> emit(rawValue(), block)
                            else -> if (peek() >= 0) rawValue()
                        }
                    }
                    else -> return
                }
            }
            if (peek() == '}'.code) {
                next()
            }
        }

        fun unquoted(): String {
            val quoted = readQuoted()
            if (quoted.length < 2) {
                return quoted
            }
            val inner = quoted.substring(1, quoted.length - 1)
            if ('\\' !in inner) {
                return inner
            }
            val out = StringBuilder()
            var i = 0
            while (i < inner.length) {
                val ch = inner[i]
                i += if (ch == '\\' && i + 1 < inner.length) {
                    out.append(inner[i + 1])
                    2
                } else {
                    out.append(ch)
                    1
                }
            }
            return out.toString()
        }

        /**
         * Returns the exact source text of the next value, with quotes and escapes intact. A
         * literal stops just before its delimiter, and that delimiter is left for the caller.
         */
        fun rawValue(): String {
            skip()
            return when (peek()) {
                '"'.code -> readQuoted()
                '{'.code, '['.code -> readNested()
                else -> readLiteral()
            }
        }

        /**
         * Raw text that is not an object is ignored, and an object that JsonMap rejects is dropped
         * so the walk can continue.
         */
        private fun emit(raw: String, onObject: (JsonMap) -> Unit) {
            if (!raw.startsWith("{")) {
                return
            }
            val map = try {
                JsonMap(raw)
            } catch (ignored: Exception) {
                return
            }
            onObject(map)
        }

        private fun expect(ch: Char) {
            skip()
            if (next() != ch) {
                error("The server did not return a list")
            }
        }

        /**
         * The character after a backslash is appended without being checked, so an escaped quote
         * does not end the string.
         */
        private fun readQuoted(): String {
            val out = StringBuilder()
            out.append(next())
            while (true) {
                val ch = next()
                out.append(ch)
                if (ch == '\\') {
                    out.append(next())
                } else if (ch == '"') {
                    return out.toString()
                }
            }
        }

        /**
         * One depth counter covers both bracket kinds, and brackets inside strings are ignored.
         * For example {"a":"}"} returns only at the final '}', when depth reaches 0.
         */
        private fun readNested(): String {
            val out = StringBuilder()
            var depth = 0
            var inString = false
            var escaped = false
            while (true) {
                val ch = next()
                out.append(ch)
                when {
                    inString -> when {
                        escaped -> escaped = false
                        ch == '\\' -> escaped = true
                        ch == '"' -> inString = false
                    }
                    ch == '"' -> inString = true
                    ch == '{' || ch == '[' -> depth++
                    ch == '}' || ch == ']' -> {
                        depth--
                        if (depth == 0) {
                            return out.toString()
                        }
                    }
                }
            }
        }

        /**
         * For example, in true, this returns true and leaves the comma as the lookahead. A colon
         * is not a stop character.
         */
        private fun readLiteral(): String {
            val out = StringBuilder()
            while (true) {
                val ch = peek()
                if (ch < 0) {
                    break
                }
                val char = ch.toChar()
                if (char.isWhitespace() || char == ',' || char == '}' || char == ']') {
                    break
                }
                out.append(next())
            }
            return out.toString()
        }
    }
}
