/*
 * Converts bytes to and from the URL-safe Base64 alphabet without padding. [encode] packs three
 * bytes into 24 bits and emits four 6-bit characters, handling a short tail separately; [decode]
 * checks every character against [REVERSE], then streams 6-bit values through a bit buffer.
 */
package app.zenrinia

/** Minimal Base64url (RFC 4648 §5, no padding) helper. */
object Base64Url {
    private const val TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
    /**
     * Maps a character code to its 6-bit value, or -1 when outside the alphabet; codes of 128 or
     * more are rejected by the size check in [decode].
     */
    private val REVERSE = IntArray(128) { -1 }.also { arr ->
        TABLE.forEachIndexed { i, c -> arr[c.code] = i }
    }

    fun encode(data: ByteArray): String {
        val sb = StringBuilder(4 * ((data.size + 2) / 3))
        var i = 0
        while (i + 2 < data.size) {
            val triple = ((data[i].toInt() and 0xFF) shl 16) or
                ((data[i + 1].toInt() and 0xFF) shl 8) or
                (data[i + 2].toInt() and 0xFF)
            sb.append(TABLE[(triple shr 18) and 0x3F])
            sb.append(TABLE[(triple shr 12) and 0x3F])
            sb.append(TABLE[(triple shr 6) and 0x3F])
            sb.append(TABLE[triple and 0x3F])
            i += 3
        }
        // A one-byte tail gives two characters and a two-byte tail three, with unused low bits
        // zero; so 4 bytes encode to 4 + 2 = 6 characters.
        when (data.size - i) {
            1 -> {
                val b = data[i].toInt() and 0xFF
                sb.append(TABLE[b shr 2])
                sb.append(TABLE[(b and 0x03) shl 4])
            }
            2 -> {
                val b1 = data[i].toInt() and 0xFF
                val b2 = data[i + 1].toInt() and 0xFF
                sb.append(TABLE[b1 shr 2])
                sb.append(TABLE[((b1 and 0x03) shl 4) or (b2 shr 4)])
                sb.append(TABLE[(b2 and 0x0F) shl 2])
            }
        }
        return sb.toString()
    }

    /**
     * Standard Base64 (RFC 4648 §4: '+' '/' '=') → decode. Strips '=' padding and
     * maps '+'/'/' to their url-safe equivalents ('-'/'_') before delegating to
     * [decode]; returns null on invalid characters.
     */
    fun decodeStandard(input: String): ByteArray? {
        val cleaned = input.trim()
            .replace('+', '-')
            .replace('/', '_')
            .trimEnd('=')
        return decode(cleaned)
    }

    /** @return decoded bytes, or null on invalid characters. Unpadded input. */
    fun decode(input: String): ByteArray? {
        val s = input.trim().replace("=", "")
        for (c in s) {
            if (c.code >= REVERSE.size || REVERSE[c.code] < 0) return null
        }
        val out = ArrayList<Byte>(s.length * 3 / 4 + 1)
        var buffer = 0
        var bits = 0
        for (c in s) {
            // Older bits shift off the top of the Int, which is harmless because only the newest
            // few bits are ever read.
            buffer = (buffer shl 6) or REVERSE[c.code]
            bits += 6
            // A byte is emitted whenever eight bits are pending and leftover bits are dropped, so
            // 6 characters (36 bits) give 4 bytes and a lone trailing character gives none.
            if (bits >= 8) {
                bits -= 8
                out.add(((buffer shr bits) and 0xFF).toByte())
            }
        }
        return out.toByteArray()
    }
}
