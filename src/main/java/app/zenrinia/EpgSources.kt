package app.zenrinia

/** Picks which XMLTV guide(s) to use: the playlist's manual override wins,
 *  then the provider-advertised [headerUrls], then (Xtream only) the
 *  server's XMLTV endpoint. */
object EpgSources {
    fun resolve(source: PlaylistSource, headerUrls: List<String>): List<String> {
        // A non-empty manual value means the header URLs are never consulted.
        val manual = UrlList.split(source.epgUrl)
        if (manual.isNotEmpty()) return manual
        if (headerUrls.isNotEmpty()) return headerUrls.distinct()
        if (source.type == "xtream") {
            val server = source.server
            val username = source.username
            val password = source.password
            // All three credentials must be non-blank. Otherwise the result is empty, which load
            // turns into EpgIndex.EMPTY.
            if (!server.isNullOrBlank() &&
                !username.isNullOrBlank() &&
                !password.isNullOrBlank()
            ) {
                return listOf(
                    XtreamUrls.xmltv(
                        server,
                        username,
                        password,
                    ),
                )
            }
        }
        return emptyList()
    }
}
