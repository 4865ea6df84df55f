package app.zenrinia

/**
 * A playlist source: a plain M3U URL, a local M3U file, or an Xtream Codes
 * server account.
 */
data class PlaylistSource(
    val id: String,
    val name: String,
    val type: String,
    val url: String? = null,
    val server: String? = null,       // xtream
    val username: String? = null,     // xtream
    val password: String? = null,     // xtream
    val epgUrl: String? = null,
) {
    /**
     * Allowed values for type; toSource rejects only a blank type, so other strings still load.
     */
    companion object {
        const val M3U_URL = "m3u_url"
        const val M3U_FILE = "m3u_file"
        const val XTREAM = "xtream"
    }
}
