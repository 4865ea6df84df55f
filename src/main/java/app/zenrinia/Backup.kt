/*
 * Serialises the playlist list, each playlist's favourites, recent channels and group settings,
 * and the global playback and PIN preferences into one JSON object, and restores them from it.
 * [export] tags the document with version 1; [import] accepts only that version and keeps just the
 * playlists that pass validation. It then overwrites per-playlist data for exactly those ids and
 * changes global settings only where the backup carries a usable value; the private extensions
 * turn absent containers into empty collections.
 */
package app.zenrinia

import org.json.JSONArray
import org.json.JSONObject

/**
 * Exports / imports the whole app configuration (playlist sources, per-playlist
 * favourites + recent channels / group visibility, and global playback settings)
 * as a single JSON document.
 */
object Backup {

    fun export(prefs: Prefs): String {
        val root = JSONObject()
        root.put("version", 1)

        val playlists = JSONArray()
        for (source in prefs.playlists()) {
            playlists.put(JSONObject().apply {
                put("id", source.id)
                put("name", source.name)
                put("type", source.type)
                // Null optional fields are left out rather than written as empty; import turns
                // blank values back into null, so they round-trip.
                source.url?.let { put("url", it) }
                source.server?.let { put("server", it) }
                source.username?.let { put("username", it) }
                source.password?.let { put("password", it) }
                source.epgUrl?.let { put("epgUrl", it) }
            })
        }
        root.put("playlists", playlists)
        prefs.activePlaylistId?.let { root.put("activePlaylistId", it) }

        val favourites = JSONObject()
        val recent = JSONObject()
        val groups = JSONObject()
        // Per-playlist sections are objects keyed by playlist id and cover only the playlists
        // currently stored.
        for (source in prefs.playlists()) {
            favourites.put(source.id, JSONArray(prefs.favoriteIds(source.id).toList()))
            recent.put(source.id, JSONArray(prefs.recentIds(source.id)))
            val gp = prefs.groupPrefs(source.id)
            groups.put(source.id, JSONObject().apply {
                put("hidden", JSONArray(gp.hidden.toList()))
                put("order", JSONArray(gp.order))
                put("names", JSONObject().apply {
                    for ((key, value) in gp.names) put(key, value)
                })
                put("locked", JSONArray(gp.locked.toList()))
            })
        }
        root.put("favourites", favourites)
        root.put("recent", recent)
        root.put("groups", groups)

        root.put("userAgent", prefs.userAgent)
        root.put("bufferSeconds", prefs.bufferSeconds)
        root.put("aspectMode", prefs.aspectMode)
        root.put("streamExtension", prefs.streamExtension)
        root.put("playlistRefreshHours", prefs.playlistRefreshHours)
        root.put("epgRefreshHours", prefs.epgRefreshHours)
        // The PIN hash is written only when one is set, so importing such a backup leaves the
        // target's PIN unchanged.
        prefs.pinHash()?.let { root.put("pinHash", it) }
        return root.toString(2)
    }

    /** @throws IllegalArgumentException if [text] isn't a recognised backup. */
    fun import(prefs: Prefs, text: String) {
        val cleaned = text.trim().trimStart('\uFEFF')
        val root = try {
            JSONObject(cleaned)
        } catch (e: Exception) {
            // Any parse failure, including empty text or a top-level array, is reported with this
            // one message.
            throw IllegalArgumentException("Backup file is not valid")
        }
        // A missing version reads as -1 and is rejected, as is any value other than 1.
        if (root.optInt("version", -1) != 1) {
            throw IllegalArgumentException("Unrecognised backup")
        }

        val playlists = ArrayList<PlaylistSource>()
        val array = root.optJSONArray("playlists") ?: JSONArray()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val id = obj.optString("id")
            val name = obj.optString("name")
            val type = obj.optString("type")
            // Entries lacking an id, name or type, or with a type outside the three known ones,
            // are dropped silently instead of failing the import.
            if (id.isBlank() || name.isBlank() || type.isBlank()) continue
            if (type != "m3u_url" && type != "m3u_file" && type != "xtream") continue
            playlists.add(
                PlaylistSource(
                    id, name, type,
                    url = obj.optString("url").ifBlank { null },
                    server = obj.optString("server").ifBlank { null },
                    username = obj.optString("username").ifBlank { null },
                    password = obj.optString("password").ifBlank { null },
                    epgUrl = obj.optString("epgUrl").ifBlank { null },
                )
            )
        }
        // The stored playlist list is replaced outright; an absent or empty array leaves no
        // playlists.
        prefs.savePlaylists(playlists)

        val activeId = root.optString("activePlaylistId").ifBlank { null }
        // The active id changes only if it names an imported playlist; otherwise the previous
        // value stays.
        if (activeId != null && playlists.any { it.id == activeId }) {
            prefs.activePlaylistId = activeId
        }

        val favourites = root.optJSONObject("favourites")
        val recent = root.optJSONObject("recent")
        val groups = root.optJSONObject("groups")
        // For each imported playlist the favourites, recents and group settings are overwritten; a
        // missing section yields empty sets, lists and maps, clearing what was stored.
        for (source in playlists) {
            prefs.setFavoriteIds(source.id, favourites?.optJSONArray(source.id).toList().toSet())
            prefs.setRecentIds(source.id, recent?.optJSONArray(source.id).toList())
            val gp = groups?.optJSONObject(source.id)
            prefs.saveGroupPrefs(
                source.id,
                GroupPrefs(
                    hidden = gp?.optJSONArray("hidden").toList().toSet(),
                    order = gp?.optJSONArray("order").toList(),
                    names = gp?.optJSONObject("names").toMap(),
                    locked = gp?.optJSONArray("locked").toList().toSet(),
                )
            )
        }

        root.optString("userAgent").ifBlank { null }?.let { prefs.userAgent = it }
        // Checking has keeps the current value when the key is absent; a present but non-numeric
        // value falls back to the default passed to optInt.
        if (root.has("bufferSeconds")) {
            prefs.bufferSeconds = root.optInt("bufferSeconds", 30)
        }
        root.optString("aspectMode").ifBlank { null }?.let { prefs.aspectMode = it }
        root.optString("streamExtension").ifBlank { null }?.let { prefs.streamExtension = it }
        if (root.has("playlistRefreshHours")) {
            prefs.playlistRefreshHours =
                root.optInt("playlistRefreshHours", 12)
        }
        if (root.has("epgRefreshHours")) {
            prefs.epgRefreshHours = root.optInt("epgRefreshHours", 6)
        }
        // A present but blank pinHash clears the PIN; an absent key leaves it as is.
        if (root.has("pinHash")) {
            val hash = root.optString("pinHash")
            prefs.setPinHash(if (hash.isNotBlank()) hash else null)
        }
    }

    private fun JSONArray?.toList(): List<String> {
        if (this == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until length()) {
            // Empty strings are skipped, so ["a", ""] becomes [a].
            optString(i).takeIf { it.isNotEmpty() }?.let(out::add)
        }
        return out
    }

    private fun JSONObject?.toMap(): Map<String, String> {
        if (this == null) return emptyMap()
        val out = LinkedHashMap<String, String>()
        val it = keys()
        while (it.hasNext()) {
            val key = it.next()
            val value = optString(key)
            // Pairs with a blank key or value are dropped; the LinkedHashMap keeps the order
            // keys() returned.
            if (key.isNotBlank() && value.isNotBlank()) out[key] = value
        }
        return out
    }
}
