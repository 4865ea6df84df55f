/*
 * Trims the name; null, blank or "tv" in any case gives "TV".
 */
package app.zenrinia

object PlaylistHeading {

    fun of(name: String?): String {
        val clean = name?.trim().orEmpty()
        return if (clean.isEmpty() || clean.equals("tv", ignoreCase = true)) "TV" else clean
    }
}
