/*
 * Turns server text typed by a user into an XtreamEndpoint, and builds request and stream URLs
 * from a server, username and password. parse adds a scheme if needed, keeps only the scheme and
 * authority, and takes the username and password from the query. The other functions append fixed
 * paths to that server string. Each credential or id put into a URL goes through enc, so spaces
 * become %20.
 */
package app.zenrinia

import java.net.URLDecoder
import java.net.URLEncoder

object XtreamUrls {

    fun parse(input: String): XtreamEndpoint {
        var s = input.trim()
        require(s.isNotEmpty()) { "Server is empty" }
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"

        // split off query e.g. http://host:port?username=a&password=b
        val qIndex = s.indexOf('?')
        val base = if (qIndex >= 0) s.substring(0, qIndex) else s
        val query = if (qIndex >= 0) s.substring(qIndex + 1) else ""

        val schemeEnd = base.indexOf("://")
        require(schemeEnd >= 0) { "Server is empty" }
        val scheme = base.substring(0, schemeEnd)
        val rest = base.substring(schemeEnd + 3)
        require(rest.isNotEmpty()) { "Server is empty" }
        val authority = rest.substringBefore('/')
        require(authority.isNotEmpty()) { "Server is empty" }

        val params = parseQuery(query)
        val server = "$scheme://$authority".trimEnd(*charArrayOf())
        return XtreamEndpoint(server, params["username"], params["password"])
    }

    fun api(server: String, username: String, password: String, extra: Map<String, String> = emptyMap()): String {
        val q = mutableMapOf<String, String>()
        q["username"] = username
        q["password"] = password
        // Extra entries go in last, so an extra "username" or "password" key replaces the
        // credential, and insertion order carries into the query.
        q.putAll(extra)
        val query = q.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        return "${server.trimEnd(*charArrayOf())}/player_api.php?$query"
    }

    fun live(server: String, username: String, password: String, streamId: String, extension: String): String =
        "${server.trimEnd(*charArrayOf())}/live/${enc(username)}/${enc(password)}/${enc(streamId)}.${cleanExt(extension)}"

    fun movie(server: String, username: String, password: String, streamId: String, extension: String): String =
        "${server.trimEnd(*charArrayOf())}/movie/${enc(username)}/${enc(password)}/${enc(streamId)}.${cleanExt(extension)}"

    fun series(server: String, username: String, password: String, episodeId: String, extension: String): String =
        "${server.trimEnd(*charArrayOf())}/series/${enc(username)}/${enc(password)}/${enc(episodeId)}.${cleanExt(extension)}"

    fun xmltv(server: String, username: String, password: String): String =
        "${server.trimEnd(*charArrayOf())}/xmltv.php?username=${enc(username)}&password=${enc(password)}"

    fun catchup(server: String, username: String, password: String, streamId: String, days: Int): Catchup {
        // The {duration} and {start} markers stay literal because they are outside enc.
        val source = "${server.trimEnd(*charArrayOf())}/timeshift/${enc(username)}/${enc(password)}/" +
            "{duration}/{start}/${enc(streamId)}"
        // Days below 1, such as 0 or -3, become 1.
        return Catchup(mode = "xc", days = days.coerceAtLeast(1), source = source)
    }

    /**
     * URLEncoder writes spaces as "+" and a real plus as %2B, so this swap only changes spaces: "a
     * b+c" becomes "a%20b%2Bc".
     */
    fun enc(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    private fun cleanExt(extension: String): String =
        extension.trim().trimStart(*charArrayOf()).lowercase().ifEmpty { "" }

    private fun parseQuery(q: String): Map<String, String> {
        if (q.isBlank()) return emptyMap()
        val out = mutableMapOf<String, String>()
        q.split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val eq = pair.indexOf('=')
            val k = if (eq >= 0) pair.substring(0, eq) else pair
            val v = if (eq >= 0) pair.substring(eq + 1) else ""
            val key = decode(k)
            // putIfAbsent keeps the first value of a repeated key, a pair without '=' maps to an
            // empty value, and empty keys are skipped.
            if (key.isNotEmpty()) out.putIfAbsent(key, decode(v))
        }
        return out
    }

    private fun decode(value: String): String = try {
        URLDecoder.decode(value, Charsets.UTF_8.name())
    } catch (_: IllegalArgumentException) {
        value
    }
}
