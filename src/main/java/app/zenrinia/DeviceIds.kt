package app.zenrinia

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

/**
 * Device-identity resolution.
 *
 * Rules:
 * 1. A stored identity is kept as-is — once handed out, never change it.
 * 2. A real, per-device ANDROID_ID hashes stably into a UUID (same across reinstalls).
 * 3. The known shared ANDROID_ID and "no ANDROID_ID" fall back to a random UUID that the
 *    caller persists, so one box is stable and two boxes can never collide.
 */
object DeviceIds {

    /** A known ANDROID_ID that is shared by many devices and so not unique. */
    const val BROKEN_ANDROID_ID = "9774d56d682e549c"

    /**
     * Resolve the device identity. [stored] is the previously persisted value (null on the
     * first launch), [androidId] is the raw ANDROID_ID as returned by the system.
     */
    fun resolve(stored: String?, androidId: String?): String {
        // A stored identity wins even if ANDROID_ID later changes. A blank stored value counts as
        // absent.
        stored?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }

        // The shared ID is compared case-insensitively.
        val aid = androidId?.trim()?.takeUnless { it.isEmpty() || it.equals(BROKEN_ANDROID_ID, ignoreCase = true) }
        if (aid != null) return fromAndroidId(aid)

        // ANDROID_ID missing or shared: random but stable once persisted.
        return UUID.randomUUID().toString()
    }

    /** Stable, namespaced hash of a per-device ANDROID_ID, shaped like a UUID v5. */
    fun fromAndroidId(androidId: String): String {
        // The prefix namespaces the hash, so the result differs from a plain SHA-256 of
        // ANDROID_ID.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("flyingpanda-device:$androidId".toByteArray(Charsets.UTF_8))
        // Keeps the first 16 of the 32 digest bytes.
        val bytes = digest.copyOf(16)
        // RFC 4122 version (5) + variant bits, so the value parses as a genuine UUID.
        bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x50).toByte()
        // Sets variant bits 10xx.
        bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()
        val buf = ByteBuffer.wrap(bytes)
        // ByteBuffer is big-endian by default, so the UUID text follows the byte order above.
        return UUID(buf.getLong(0), buf.getLong(8)).toString()
    }
}
