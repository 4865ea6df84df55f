package app.zenrinia

import java.net.URL

/**
 * Approves the APK address named by the manifest before anything is
 * downloaded from it.
 */
object UpdateUrls {

    const val MANIFEST = "https://downloads.example/download/"

    /**
     * Resolve and approve the APK address, or null to refuse the update.
     *
     * A blank address, or one outside the update host, is refused. A relative
     * address is resolved against the manifest URL.
     */
    fun accept(manifestUrl: String, apk: String): String? {
        val raw = apk.trim()
        if (raw.isEmpty()) return null
        val resolved = if (raw.startsWith("https://") || raw.startsWith("http://")) raw
        else {
            val base = if (manifestUrl.endsWith("/")) manifestUrl else "$manifestUrl/"
            try {
                URL(URL(base), raw.removePrefix("/")).toString()
            } catch (e: Exception) {
                return null
            }
        }
        return resolved.takeIf { it.startsWith("https://downloads.example/") }
    }
}
