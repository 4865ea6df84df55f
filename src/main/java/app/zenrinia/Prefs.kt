package app.zenrinia

import org.json.JSONArray
import org.json.JSONObject

// --- (de)serialisation -------------------------------------------------------

private fun PlaylistSource.toJson(): JSONObject = JSONObject().apply {
    put("id", id); put("name", name); put("type", type)
    url?.let { put("url", it) }; server?.let { put("server", it) }
    username?.let { put("username", it) }; password?.let { put("password", it) }
    epgUrl?.let { put("epgUrl", it) }
}

/**
 * Returns null when id, name or type is blank so the caller can drop the entry. Blank optional
 * fields become null, matching toJson, which leaves nulls out.
 */
private fun JSONObject.toSource(): PlaylistSource? {
    val id = optString("id"); val name = optString("name"); val type = optString("type")
    if (id.isBlank() || name.isBlank() || type.isBlank()) return null
    return PlaylistSource(
        id, name, type,
        optString("url").ifBlank { null },
        optString("server").ifBlank { null },
        optString("username").ifBlank { null },
        optString("password").ifBlank { null },
        optString("epgUrl").ifBlank { null },
    )
}

private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    // Empty entries are dropped, so positions in the result can differ from those in the array.
    return (0 until length()).mapNotNull { optString(it).takeIf(String::isNotEmpty) }
}

private fun JSONObject?.toStringMap(): Map<String, String> {
    if (this == null) return emptyMap()
    val out = mutableMapOf<String, String>()
    val it = keys()
    while (it.hasNext()) {
        val k = it.next(); val v = optString(k)
        // A pair with a blank key or a blank value is skipped.
        if (k.isNotBlank() && v.isNotBlank()) out[k] = v
    }
    return out
}
