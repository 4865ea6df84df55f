package app.zenrinia

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * SharedPreferences-backed config store. Playlists are persisted as a JSON
 * array so multiple sources (one active at a time) survive restarts.
 */
class Prefs(context: Context) {
    /**
     * The application context keeps a long-lived Prefs from holding a reference to an Activity.
     */
    private val sp =
        context.applicationContext.getSharedPreferences("iptvpanda", Context.MODE_PRIVATE)

    /**
     * Runs on every construction, but migrateTo1 records schema 1, so the move happens at most
     * once per install.
     */
    init {
        // Run once: move the old single playlist_url into the new playlists array.
        if (sp.getInt("schema", 0) < 1) migrateTo1()
    }

    /**
     * The getter treats a blank value as unset. Passing null to putString removes the key.
     */
    var activePlaylistId: String?
        get() = sp.getString("active_playlist", null)?.ifBlank { null }
        set(value) = sp.edit().putString("active_playlist", value).apply()

    /**
     * The setter trims, so storing "   " saves "" and the getter then returns the built-in
     * default.
     */
    var userAgent: String
        get() = sp.getString("user_agent", null)?.ifBlank { null } ?: "ZenriNia/1.0"
        set(value) = sp.edit().putString("user_agent", value.trim()).apply()

    /** Stream buffer, in seconds; one of BUFFER_CHOICES. */
    var bufferSeconds: Int get() =
        sp.getInt("buffer_seconds", 30).let { if (it in BUFFER_CHOICES) it else 30 }
    /**
     * Any value is stored. The getter reads anything outside BUFFER_CHOICES back as 30, so
     * 45 reads as 30.
     */
        set(value) = sp.edit().putInt("buffer_seconds", value).apply()

    /** Video aspect mode; one of ASPECT_MODES, "fit" by default. */
    var aspectMode: String get() =
        sp.getString("aspect_mode", null)?.takeIf { it in ASPECT_MODES } ?: "fit"
    /**
     * Stored unchecked. Anything outside ASPECT_MODES, compared case-sensitively, reads back as
     * "fit".
     */
        set(value) = sp.edit().putString("aspect_mode", value).apply()

    /** Preferred live-stream container to fetch: "m3u8" (HLS, default) or "ts" (raw MPEG-TS). */
    var streamExtension: String get() = if (sp.getString("stream_ext", "m3u8") == "ts") "ts" else "m3u8"
    /**
     * Anything other than exactly "ts" is normalised to "m3u8", including "TS".
     */
        set(value) = sp.edit().putString("stream_ext", if (value == "ts") "ts" else "m3u8").apply()

    /** Auto-refresh playlist after this many hours; 0 = off (manual only). */
    var playlistRefreshHours: Int get() = sp.getInt("playlist_refresh_hours", 12).coerceIn(0, 168)
    /**
     * Clamped to 0..168 on both write and read, so 200 is stored as 168 and -3 as 0 (off).
     */
        set(value) = sp.edit().putInt("playlist_refresh_hours", value.coerceIn(0, 168)).apply()

    /** Auto-refresh EPG after this many hours; 0 = off (manual only). */
    var epgRefreshHours: Int get() = sp.getInt("epg_refresh_hours", 6).coerceIn(0, 168)
        set(value) = sp.edit().putInt("epg_refresh_hours", value.coerceIn(0, 168)).apply()

    /** UI text/icon scale: "small" | "medium" | "large". */
    var uiScale: String get() =
        sp.getString("ui_scale", null)?.takeIf { it in UI_SCALES } ?: "medium"
    /**
     * An unknown scale is stored as "medium" rather than rejected.
     */
        set(value) = sp.edit().putString("ui_scale", if (value in UI_SCALES) value else "medium").apply()

    /** Open the last viewed channel automatically on start. */
    var openLastChannel: Boolean get() = sp.getBoolean("open_last_channel", false)
        set(value) = sp.edit().putBoolean("open_last_channel", value).apply()

    /** Refresh the playlist on app start. */
    var updatePlaylistOnStart: Boolean get() = sp.getBoolean("update_playlist_on_start", false)
        set(value) = sp.edit().putBoolean("update_playlist_on_start", value).apply()

    /** Refresh the EPG on app start. */
    var updateEpgOnStart: Boolean get() = sp.getBoolean("update_epg_on_start", false)
        set(value) = sp.edit().putBoolean("update_epg_on_start", value).apply()

    /** Screen shown when the app starts: "live" | "movies" | "shows". */
    var startupScreen: String get() =
        sp.getString("startup_screen", null)?.takeIf { it in STARTUP_SCREENS } ?: "live"
    /**
     * An unknown screen is stored as "live" rather than rejected.
     */
        set(value) = sp.edit().putString("startup_screen", if (value in STARTUP_SCREENS) value else "live").apply()

    /** Scale factor for the selected UI scale. */
    fun uiScaleFactor(): Float = when (uiScale) {
        "small" -> 0.85f; "large" -> 1.15f; else -> 1f
    }

    /** Live-TV display toggles. */
    var showLogos: Boolean get() = sp.getBoolean("show_logos", true)
        set(value) = sp.edit().putBoolean("show_logos", value).apply()
    var showChannelNumbers: Boolean get() = sp.getBoolean("show_numbers", true)
        set(value) = sp.edit().putBoolean("show_numbers", value).apply()
    var showClock: Boolean get() = sp.getBoolean("show_clock", true)
        set(value) = sp.edit().putBoolean("show_clock", value).apply()
    var showPreview: Boolean get() = sp.getBoolean("show_preview", true)
        set(value) = sp.edit().putBoolean("show_preview", value).apply()

    /** EPG time offset in hours (-12..+12) applied to all programme times. */
    var epgOffsetHours: Int get() = sp.getInt("epg_offset_hours", 0).coerceIn(-12, 12)
    /**
     * Clamped to -12..12, so 15 is stored as 12.
     */
        set(value) = sp.edit().putInt("epg_offset_hours", value.coerceIn(-12, 12)).apply()

    /** How many past days of EPG to keep (0..7). */
    var epgPastDays: Int get() = sp.getInt("epg_past_days", 1).coerceIn(0, 7)
    /**
     * Clamped to 0..7, so 10 is stored as 7.
     */
        set(value) = sp.edit().putInt("epg_past_days", value.coerceIn(0, 7)).apply()

    /** Video decode mode: "hardware" (default) or "software". */
    var videoDecoder: String get() =
        if (sp.getString("video_decoder", "hardware") == "software") "software" else "hardware"
    /**
     * Any value other than exactly "software" is stored as "hardware".
     */
        set(value) = sp.edit().putString("video_decoder", if (value == "software") "software" else "hardware").apply()

    /** Preferred audio language (lang code); "" = default. */
    var audioLanguage: String get() = sp.getString("audio_language", "") ?: ""
    /**
     * Trimmed, so " en " is stored as "en". A blank value means the default track.
     */
        set(value) = sp.edit().putString("audio_language", value.trim()).apply()

    /** Preferred subtitle language (lang code); "" = none. */
    var subtitleLanguage: String get() = sp.getString("subtitle_language", "") ?: ""
    /**
     * Trimmed. A blank value means no subtitles.
     */
        set(value) = sp.edit().putString("subtitle_language", value.trim()).apply()

    /** Hand playback to an external player instead of the built-in one. */
    var externalPlayer: Boolean get() = sp.getBoolean("external_player", false)
        set(value) = sp.edit().putBoolean("external_player", value).apply()

    /** Whether a d-pad OK / confirm on a channel goes straight to fullscreen. */
    var okFullscreenImmediately: Boolean get() = sp.getBoolean("ok_fullscreen", true)
        set(value) = sp.edit().putBoolean("ok_fullscreen", value).apply()

    /** True once at least one playlist has loaded channels. */
    fun hasLoadedChannels(context: Context): Boolean =
        playlists().any { playlistLooksLoaded(context, it.id) }

    fun playlistLooksLoaded(context: Context, id: String): Boolean {
        // A recorded positive channel count is enough on its own. The file check below is used
        // only when stats are missing or report zero.
        val st = playlistStats(id)
        if (st != null && st.first > 0) return true
        // Fall back to a cached playlist file with more than a trivial size.
        val dir = java.io.File(context.filesDir, "playlists/$id")
        // Either cached file is enough, whichever source type produced it.
        return listOf("playlist.m3u", "live.json").any {
            val f = java.io.File(dir, it)
            // isFile excludes a directory of the same name. Files of 32 bytes or less do not count
            // as loaded.
            f.isFile && f.length() > 32L
        }
    }

    /** id of the last channel that played, for "resume where I left off". */
    var lastChannelId: String? get() = sp.getString("last_channel", null)
    /**
     * Null removes the key.
     */
        set(value) = sp.edit().putString("last_channel", value).apply()

    fun playlistMaxAgeMs(): Long = CachePolicy.hoursToMillis(playlistRefreshHours)
    fun epgMaxAgeMs(): Long = CachePolicy.hoursToMillis(epgRefreshHours)

    // ---- Playlists ----

    fun playlists(): List<PlaylistSource> {
        val raw = sp.getString("playlists", null) ?: return emptyList()
        return try {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.toSource() }
        } catch (e: Exception) {
            // A corrupt stored array reads as no playlists instead of throwing. The next
            // savePlaylists overwrites it.
            emptyList()
        }
    }

    fun savePlaylists(list: List<PlaylistSource>) {
        val arr = JSONArray().apply { list.forEach { put(it.toJson()) } }
        val e = sp.edit().putString("playlists", arr.toString())
        // Keep the active id valid; default to the first playlist.
        val active = activePlaylistId
        // If the current active id is absent from the new list, it resets to the first id. With an
        // empty list it becomes null, which removes the key. Both writes share one editor.
        if (list.none { it.id == active }) e.putString("active_playlist", list.firstOrNull()?.id)
        e.apply()
    }

    fun playlist(id: String): PlaylistSource? = playlists().firstOrNull { it.id == id }

    /** Persist a playlist's last-ingest summary (channels | groups | epoch ms). */
    fun notePlaylistStats(id: String, channels: Int, groups: Int, atMs: Long) {
        // Stored as "channels|groups|atMs", for example 120 channels in 8 groups at 5000 ms gives
        // "120|8|5000".
        sp.edit().putString("pl_stats_$id", "$channels|$groups|$atMs").apply()
    }

    /** Last-ingest summary for a playlist, or null if never recorded. */
    fun playlistStats(id: String): Triple<Int, Int, Long>? {
        // A missing record, or one without exactly three "|"-separated fields, reads as null.
        val parts = sp.getString("pl_stats_$id", null)?.split("|") ?: return null
        if (parts.size != 3) return null
        // Any non-numeric field makes the whole record null rather than partly filled.
        val c = parts[0].toIntOrNull() ?: return null
        val g = parts[1].toIntOrNull() ?: return null
        val t = parts[2].toLongOrNull() ?: return null
        return Triple(c, g, t)
    }

    fun activePlaylist(): PlaylistSource? {
        val id = activePlaylistId
        val all = playlists()
        // Falls back to the first playlist when the active id is unset or stale. Returns null only
        // when no playlists exist.
        return all.firstOrNull { it.id == id } ?: all.firstOrNull()
    }

    // ---- Favorites (scoped per playlist) ----
    // The flat favourite set mirrors the default favourite list's membership.

    fun favoriteIds(playlistId: String): Set<String> =
        sp.getStringSet(favKey(playlistId), emptySet()) ?: emptySet()

    fun isFavorite(playlistId: String, channelId: String): Boolean =
        favoriteIds(playlistId).contains(channelId)

    /** Toggle a channel's membership of the *default* favourite list; returns the new state. */
    fun toggleFavorite(playlistId: String, channelId: String): Boolean {
        // Lists are rebuilt from storage on each toggle. If there is no stored default list, one
        // is made from the flat set and inserted at the front.
        val lists = favouriteLists(playlistId).toMutableList()
        val di = lists.indexOfFirst { it.id == "default" }
        val base = if (di >= 0) lists[di] else FavouriteList(
            "default",
            "Favourites",
            favoriteIds(playlistId).toList(),
        )
        // The new state is the inverse of current membership in the default list, not in the flat
        // set.
        val favourite = channelId !in base.channelIds
        val updated = FavouriteLists.withChannel(base, channelId, favourite)
        if (di >= 0) lists[di] = updated else lists.add(0, updated)
        // Saving rewrites the lists blob and mirrors the default list into the flat set in one
        // edit.
        saveFavouriteLists(playlistId, lists)
        return favourite
    }

    /** Replace the flat favourite set. */
    fun setFavoriteIds(playlistId: String, ids: Set<String>) {
        // Only the flat set is written. When a fav_lists blob exists, favouriteLists reads the
        // default list from the blob rather than from this set.
        sp.edit().putStringSet(favKey(playlistId), HashSet(ids)).apply()
    }

    // ---- Recently played channels (per playlist, most-recent-first) ----

    fun recentIds(playlistId: String): List<String> =
        sp.getString("recent_$playlistId", null)?.split("\n")?.filter { it.isNotEmpty() }
            ?: emptyList()

    /**
     * For example, with recent [a, b, c], remembering b gives [b, a, c], and remembering d gives
     * [d, a, b, c].
     */
    fun remember(playlistId: String, channelId: String) {
        // Move to front; setRecentIds dedupes and caps at 40.
        setRecentIds(playlistId, listOf(channelId) + recentIds(playlistId).filter { it != channelId })
    }

    /** Replace the recent list wholesale. */
    fun setRecentIds(playlistId: String, ids: List<String>) {
        // distinct keeps the first occurrence, then the list is capped at 40. For example, [a, b,
        // a] is stored as "a\nb". Ids are newline-joined, so an id must not contain a newline.
        sp.edit().putString("recent_$playlistId", ids.distinct().take(40).joinToString("\n")).apply()
    }

    // ---- Group visibility / order / rename / lock (per playlist) ----

    fun groupPrefs(playlistId: String): GroupPrefs {
        val raw = sp.getString("groups_$playlistId", null) ?: return GroupPrefs()
        return try {
            val o = JSONObject(raw)
            fun list(name: String): List<String> = o.optJSONArray(name)?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            } ?: emptyList()
            GroupPrefs(
                hidden = list("hidden").toSet(),
                order = list("order"),
                names = o.optJSONObject("names")?.let { n ->
                    n.keys().asSequence().associateWith { n.optString(it) }
                } ?: emptyMap(),
                locked = list("locked").toSet(),
            )
        } catch (e: Exception) {
            // A malformed stored object reads back as all defaults: nothing hidden, no order, no
            // renames, nothing locked.
            GroupPrefs()
        }
    }

    fun saveGroupPrefs(playlistId: String, prefs: GroupPrefs) {
        val names = JSONObject().apply { prefs.names.forEach { (k, v) -> put(k, v) } }
        val obj = JSONObject()
            .put("hidden", JSONArray(prefs.hidden.toList()))
            .put("order", JSONArray(prefs.order))
            .put("names", names)
            .put("locked", JSONArray(prefs.locked.toList()))
        // The whole object is rewritten on each save. A field left empty in prefs is stored as
        // empty.
        sp.edit().putString("groups_$playlistId", obj.toString()).apply()
    }

    // ---- Last EPG source(s) per playlist ----

    fun lastEpgUrls(playlistId: String): List<String> =
        UrlList.split(sp.getString("epg_urls_$playlistId", null))

    fun setLastEpgUrls(playlistId: String, urls: List<String>) =
        sp.edit().putString("epg_urls_$playlistId", urls.joinToString("\n")).apply()

    // ---- Device identity and licence ----

    fun deviceId(androidId: String?): String =
        sp.getString("device_id", null)?.takeIf { it.isNotBlank() } ?: run {
            // The id is generated and stored on the first call only. Later calls return the stored
            // id without consulting androidId again.
            val id = DeviceIds.resolve(null, androidId)
            sp.edit().putString("device_id", id).apply()
            id
        }

    /** Stored licence token; null when unset. */
    fun getLicenceToken(): String? = sp.getString("licence_token", null)?.takeIf { it.isNotBlank() }
        fun setLicenceToken(value: String?) { if (value.isNullOrBlank()) sp.edit().remove("licence_token").apply()
                     else sp.edit().putString("licence_token", value).apply() }

    /** Stored licence key; null when unset. */
    fun getLicenceKey(): String? = sp.getString("licence_key", null)?.takeIf { it.isNotBlank() }
        fun setLicenceKey(value: String?) { if (value.isNullOrBlank()) sp.edit().remove("licence_key").apply()
                     else sp.edit().putString("licence_key", value).apply() }

    /** Local trial clock anchor (epoch ms); null = not armed. */
    fun getLocalTrialStartedAtMs(): Long? = if (sp.contains("local_trial_started")) sp.getLong("local_trial_started", 0L) else null
        fun setLocalTrialStartedAtMs(value: Long?) = if (value == null) sp.edit().remove("local_trial_started").apply()
                     else sp.edit().putLong("local_trial_started", value).apply()

    /** Epoch ms of the last licence check. */
    fun getLastLicenceCheckMs(): Long = sp.getLong("licence_checked", 0L)
        fun setLastLicenceCheckMs(value: Long) = sp.edit().putLong("licence_checked", value).apply()

    /** Whether the trial has been registered. */
    fun getTrialRegistered(): Boolean = sp.getBoolean("trial_registered", false)
        fun setTrialRegistered(value: Boolean) = sp.edit().putBoolean("trial_registered", value).apply()

    /** Whether this device has been blocked. */
    fun getDeviceBlocked(): Boolean = sp.getBoolean("device_blocked", false)
        fun setDeviceBlocked(value: Boolean) = sp.edit().putBoolean("device_blocked", value).apply()

    /** Whether the paywall must be shown. */
    fun getPaywallRequired(): Boolean = sp.getBoolean("paywall_required", false)
        fun setPaywallRequired(value: Boolean) = sp.edit().putBoolean("paywall_required", value).apply()

    // ---- Per-channel hide / lock (per playlist) ----
    // Hidden channels also keep a name label per id.

    fun hiddenChannelIds(playlistId: String): Set<String> = stringSet("hide_ch_$playlistId")
    fun setHiddenChannelIds(playlistId: String, ids: Set<String>) =
        sp.edit().putStringSet("hide_ch_$playlistId", HashSet(ids)).apply()

    fun hiddenChannelLabels(playlistId: String): Map<String, String> {
        val raw = sp.getString("hide_labels_$playlistId", null) ?: return emptyMap()
        return try {
            val o = JSONObject(raw)
            o.keys().asSequence().associateWith { o.optString(it) }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun setHiddenChannel(playlistId: String, channelId: String, name: String, hidden: Boolean) {
        val ids = hiddenChannelIds(playlistId).toMutableSet()
        val labels = hiddenChannelLabels(playlistId).toMutableMap()
        if (hidden) {
            ids.add(channelId); labels[channelId] = name
        } else {
            ids.remove(channelId); labels.remove(channelId)
        }
        val obj = JSONObject().apply { labels.forEach { (k, v) -> put(k, v) } }
        sp.edit()
            .putStringSet("hide_ch_$playlistId", HashSet(ids))
            .putString("hide_labels_$playlistId", obj.toString())
            .apply()
    }

    fun lockedChannelIds(playlistId: String): Set<String> = stringSet("lock_ch_$playlistId")
    fun setLockedChannelIds(playlistId: String, ids: Set<String>) =
        sp.edit().putStringSet("lock_ch_$playlistId", HashSet(ids)).apply()

    // ---- Settings lock ----

    /** When true, the settings are locked against changes. Defaults to unlocked. */
    var settingsLocked: Boolean
        get() = sp.getBoolean("settings_locked", false)
        set(value) = sp.edit().putBoolean("settings_locked", value).apply()

    // ---- Update check (update-source URL + last-check bookkeeping) ----

    /** Base URL checked for app updates; falls back to the default download location. */
    var updateSource: String
        get() = sp.getString("update_source", null)?.takeIf { it.isNotBlank() }
            ?: "https://downloads.example/download/"
        set(value) = sp.edit().putString("update_source", value).apply()

    var lastUpdateCheckMs: Long
        get() = sp.getLong("update_checked", 0L)
        set(value) = sp.edit().putLong("update_checked", value).apply()

    /** Result of the last update check; "" when never checked. */
    var lastUpdateResult: String
        get() = sp.getString("update_result", null) ?: ""
        set(value) = sp.edit().putString("update_result", value).apply()

    /** Version last offered by an update check; null when none. */
    var lastUpdateOffered: String?
        get() = sp.getString("update_offered", null)?.takeIf { it.isNotBlank() }
        set(value) {
            // Null or blank removes the key, keeping the getter's null case consistent.
            val e = sp.edit()
            if (value.isNullOrBlank()) e.remove("update_offered") else e.putString("update_offered", value)
            e.apply()
        }

    /**
     * Each assignment applies its own edit, so the three values are not written as one atomic
     * change.
     */
    fun noteUpdateCheck(result: String, offered: String?) {
        lastUpdateCheckMs = System.currentTimeMillis()
        lastUpdateResult = result
        lastUpdateOffered = offered
    }

    // ---- Reminders + recordings ----

    /** Reminder lead time in minutes; the alarm fires this long before programme
     *  start. 0 = fire at start. */
    var reminderLeadMinutes: Int
        get() = sp.getInt("reminder_lead", 5).coerceIn(0, 120)
        set(value) = sp.edit().putInt("reminder_lead", value.coerceIn(0, 120)).apply()

    /** Chosen SAF folder (tree URI string) for recording files; null = unset. */
    fun getRecordingTreeUri(): String? = sp.getString("recording_tree", null)?.takeIf { it.isNotBlank() }
        fun setRecordingTreeUri(value: String?) {
            // Null or blank removes the key rather than storing an empty URI.
            val e = sp.edit()
            if (value.isNullOrBlank()) e.remove("recording_tree") else e.putString("recording_tree", value)
            e.apply()
        }

    /**
     * Favourite lists for a playlist, in order.
     *
     * The stored `fav_lists_<pl>` blob is read when present; a default list is
     * always included, derived from the flat set when the blob lacks one, is
     * unreadable or was never written.
     */
    fun favouriteLists(playlistId: String): List<FavouriteList> {
        val raw = sp.getString("fav_lists_$playlistId", null)
        // A blank blob is treated the same as one never written.
        if (!raw.isNullOrBlank()) {
            return try {
                val arr = JSONArray(raw)
                // An entry with a blank id becomes "default" and a blank name becomes
                // "Favourites". Blank channel ids are dropped, and non-object entries are skipped.
                val lists = (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { o ->
                        FavouriteList(
                            id = o.optString("id").ifBlank { "default" },
                            name = o.optString("name").ifBlank { "Favourites" },
                            channelIds = o.optJSONArray("channels")?.let { a ->
                                (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
                            } ?: emptyList(),
                        )
                    }
                }
                // Heal a blob damaged to have no default: fold the flat set in
                // rather than invent a new list.
                if (lists.none { it.id == "default" })
                    // The rebuilt default list goes first, ahead of the stored lists.
                    listOf(FavouriteList(
                        "default", "Favourites",
                        favoriteIds(playlistId).toList()
                    )) + lists
                else lists
            } catch (e: Exception) {
                // An unparseable blob yields only the default list from the flat set. The stored
                // non-default lists are not returned until a save overwrites the blob.
                listOf(FavouriteList(
                    "default", "Favourites",
                    favoriteIds(playlistId).toList()
                ))
            }
        }
        // Never written: derive the default list from the flat set.
        return listOf(FavouriteList("default", "Favourites", favoriteIds(playlistId).toList()))
    }

    /** Persist favourite lists; mirrors the default list into the flat set so the
     *  favourite indicators stay correct. */
    fun saveFavouriteLists(playlistId: String, lists: List<FavouriteList>) {
        val arr = JSONArray().apply {
            lists.forEach { l ->
                put(JSONObject().put("id", l.id).put("name", l.name)
                    .put("channels", JSONArray(l.channelIds)))
            }
        }
        val e = sp.edit().putString("fav_lists_$playlistId", arr.toString())
        // The flat set is updated only when the input holds a "default" list. Otherwise the
        // previous flat set stays as it was.
        lists.firstOrNull { it.id == "default" }?.let {
            e.putStringSet(favKey(playlistId), HashSet(it.channelIds))
        }
        e.apply()
    }

    private fun stringSet(key: String): Set<String> =
        sp.getStringSet(key, emptySet()) ?: emptySet()

    // ---- PIN ----
    // Stored as a hash, never plaintext.

    fun hasPin(): Boolean = !pinHash().isNullOrBlank()

    /**
     * A blank stored hash counts as no PIN, so hasPin and checkPin agree.
     */
    fun pinHash(): String? = sp.getString("pin_hash", null)?.ifBlank { null }

    fun setPin(pin: String) = setPinHash(PinHash.hash(pin))

    /**
     * Null or blank removes the key instead of storing an empty hash.
     */
    fun setPinHash(hash: String?) {
        sp.edit().apply {
            if (hash.isNullOrBlank()) remove("pin_hash") else putString("pin_hash", hash)
        }.apply()
    }

    /** True when [pin] hashes to the stored value. */
    fun checkPin(pin: String): Boolean = PinHash.matches(pin, pinHash())

    fun clearPin() = setPinHash(null)

    private fun favKey(playlistId: String) = "fav_$playlistId"

    companion object {
        /** Allowed buffer choices, in seconds. */
        val BUFFER_CHOICES = listOf(5, 15, 30, 60, 120)
        /**
         * Membership checks against these sets are exact and case-sensitive.
         */
        val ASPECT_MODES = setOf("fit", "fill", "zoom", "16:9", "4:3")
        val UI_SCALES = setOf("small", "medium", "large")
        val STARTUP_SCREENS = setOf("live", "movies", "shows")
    }

    /** One-time move of the legacy single-playlist config. */
    private fun migrateTo1() {
        // A single editor carries the moved playlist, the active id, the favourites and the schema
        // marker, so they are applied together.
        val e = sp.edit()
        val legacyUrl = sp.getString("playlist_url", null)
        val legacyFav = sp.getStringSet("favorites", emptySet()) ?: emptySet()
        // Migration happens only when a legacy URL exists and no playlists array is stored yet, so
        // an existing array is never overwritten. The legacy "playlist_url" and "favorites" keys
        // are left in place.
        if (!legacyUrl.isNullOrBlank() && sp.getString("playlists", null).isNullOrBlank()) {
            val arr = JSONArray().apply {
                put(JSONObject().put("id", "pl-legacy").put("name", "Playlist")
                    .put("type", "m3u_url").put("url", legacyUrl))
            }
            e.putString("playlists", arr.toString())
            e.putString("active_playlist", "pl-legacy")
            // Legacy favourites go into the flat set for "pl-legacy". favouriteLists later builds
            // the default list from that set, because no fav_lists blob exists yet.
            if (legacyFav.isNotEmpty()) e.putStringSet(favKey("pl-legacy"), HashSet(legacyFav))
        }
        // The schema marker is written even when nothing was moved, so the init check skips this
        // method on every later start.
        e.putInt("schema", 1).apply()
    }
}

/**
 * Per-playlist group settings. hidden and locked hold group keys, order lists keys, and names maps
 * a key to its alias.
 */
data class GroupPrefs(
    val hidden: Set<String> = emptySet(),
    val order: List<String> = emptyList(),
    val names: Map<String, String> = emptyMap(),   // key -> custom name (alias). Absent key = original.
    val locked: Set<String> = emptySet(),
)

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
    val names = keys()
    while (names.hasNext()) {
        val k = names.next(); val v = optString(k)
        // A pair with a blank key or a blank value is skipped.
        if (k.isNotBlank() && v.isNotBlank()) out[k] = v
    }
    return out
}
