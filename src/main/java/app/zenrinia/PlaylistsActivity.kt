/*
 * Lists the saved playlists, lets the user pick the active one, and adds, edits, refreshes or
 * deletes entries. Each editing path (the M3U dialog, the Xtream dialog with its login check, the
 * EPG dialog and the file import) ends in save or addAndUse. Both rewrite the whole playlist list
 * in Prefs. New entries also become active and close the screen with RESULT_OK, while edits and
 * deletes set RESULT_OK and redraw through refresh. Because refresh rereads Prefs, every change
 * must be written there before it is called. Catalog reloads and Xtream login checks run on
 * Dispatchers.IO inside lifecycleScope, and their results are shown back on the main thread.
 */
package app.zenrinia

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The playlist manager: choose which playlist is active, add, edit and refresh them.
 */
class PlaylistsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so reading prefs or repo before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: Prefs
    lateinit var repo: PlaylistRepository
    private lateinit var epgRepo: EpgRepository
    private lateinit var adapter: PlaylistAdapter
    private lateinit var list: RecyclerView
    private lateinit var status: TextView

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity is started. The callback gets a null uri when the picker is cancelled.
     */
    private val importM3u = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            // The playlist stores the absolute path of this private copy, not the content Uri.
            val copied = copyImport(uri)
            // Strips only the last extension: "news.m3u" gives "news", "a.b.m3u" gives "a.b", and
            // a name without a dot stays whole. ".m3u" becomes blank, so the R.string.m3u_file
            // default is used.
            val name = displayName(uri)?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
            addAndUse(PlaylistSource(id = newId(), name = name ?: getString(R.string.m3u_file), type = "m3u_file", url = copied.absolutePath))
        } catch (e: Exception) {
            // Any failure while copying or saving is reported here, and the activity stays open.
            Toast.makeText(this, getString(R.string.playlist_import_failed, e.message ?: e.javaClass.simpleName), Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareWindow()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlists)
        prefs = Prefs(this)
        repo = PlaylistRepository(this)
        epgRepo = EpgRepository(this)

        list = findViewById(R.id.playlist_list)
        status = findViewById(R.id.playlist_status)

        // Only the "xtream" type opens the Xtream dialog; "m3u_file", "m3u_url" and any other type
        // go to editM3u.
        adapter = PlaylistAdapter(
            onUse = { use(it) },
            onEdit = { s -> if (s.type == "xtream") editXtream(s) else editM3u(s) },
            onRefresh = { refreshPlaylist(it) },
            onDelete = { confirmDelete(it) },
        )
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // With no item animator, the full rebinds that submit triggers happen without change
        // animations.
        list.itemAnimator = null

        findViewById<View>(R.id.btn_add_m3u).setOnClickListener { editM3u(existing = null) }
        findViewById<View>(R.id.btn_add_xtream).setOnClickListener { editXtream(existing = null) }
        // The picker offers every MIME type, and copyImport only rejects files it cannot open or
        // that are empty.
        findViewById<View>(R.id.btn_import).setOnClickListener { importM3u.launch(arrayOf("*/*")) }

        refresh()
    }

    /**
     * Reads the list and active id fresh from Prefs on each call, so rows always match what save,
     * addAndUse or confirmDelete last stored.
     */
    private fun refresh() {
        val playlists = prefs.playlists()
        adapter.submit(playlists, prefs.activePlaylistId)
        status.text = if (playlists.isEmpty()) getString(R.string.no_playlists) else ""
    }

    private fun refreshPlaylist(source: PlaylistSource) {
        // This text stays until refresh at the end of the coroutine replaces it with an empty
        // string or no_playlists.
        status.text = getString(R.string.onboarding_downloading)
        lifecycleScope.launch {
            // The block yields null on success or the error text on failure, so only a String
            // crosses back to the main thread.
            val error = withContext(Dispatchers.IO) {
                try {
                    val catalog = repo.load(source, true, 0L, prefs.userAgent, prefs.streamExtension)
                    // The catalog is handed to PlaylistStats.remember; the rebind from refresh
                    // then rereads prefs.playlistStats for each row.
                    PlaylistStats.remember(prefs, source.id, catalog)
                    null
                } catch (e: Exception) {
                    e.message ?: e.javaClass.simpleName
                }
            }
            // Runs in both the success and the failure case, so the downloading status is always
            // cleared.
            refresh()
            if (error != null) Toast.makeText(this@PlaylistsActivity, getString(R.string.onboarding_failed, error), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The entry is already stored, so only the active id changes before the screen closes.
     */
    private fun use(source: PlaylistSource) {
        prefs.activePlaylistId = source.id
        setResult(RESULT_OK)
        finish()
    }

    private fun editM3u(existing: PlaylistSource?) {
        val name = field(existing?.name ?: "", getString(R.string.playlist_name))
        val url = field(existing?.url ?: "", getString(R.string.playlist_url), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val epg = field(existing?.epgUrl ?: "", getString(R.string.playlist_epg_hint), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        // For imported files the URL field is left out of the dialog (column drops nulls), and the
        // stored path is carried over from existing.url. Only the name and the EPG address can
        // change.
        val isFile = existing?.type == "m3u_file"
        val fields = column(name, if (isFile) null else url, epg)
        AlertDialog.Builder(this)
            .setTitle(if (existing == null) R.string.playlist_add_m3u else R.string.playlist_edit)
            .setView(fields)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val playlistName = name.text.toString().trim().ifBlank { "Playlist" }
                // A blank EPG field is stored as null rather than an empty string.
                val epgUrl = epg.text.toString().trim().ifBlank { null }
                if (isFile) {
                    save(existing, "m3u_file", playlistName, existing?.url, null, null, null, epgUrl)
                } else {
                    val urlValue = url.text.toString().trim()
                    if (!urlValue.startsWith("http://") && !urlValue.startsWith("https://")) {
                        Toast.makeText(this, R.string.bad_url, Toast.LENGTH_LONG).show()
                        return@setPositiveButton
                    }
                    save(existing, "m3u_url", playlistName, urlValue, null, null, null, epgUrl)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun editXtream(existing: PlaylistSource?) {
        val name = field(existing?.name ?: "", getString(R.string.playlist_name))
        val server = field(existing?.server ?: "", getString(R.string.playlist_server_hint), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val user = field(existing?.username ?: "", getString(R.string.playlist_username))
        val pass = field(existing?.password ?: "", getString(R.string.playlist_password), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val epg = field(existing?.epgUrl ?: "", getString(R.string.playlist_epg_hint), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        AlertDialog.Builder(this)
            .setTitle(if (existing == null) R.string.playlist_add_xtream else R.string.playlist_edit)
            .setView(column(name, server, user, pass, epg))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val playlistName = name.text.toString().trim()
                val serverText = server.text.toString().trim()
                val username = user.text.toString().trim()
                // Unlike the other fields, the password is not trimmed, so leading and trailing
                // spaces are kept.
                val password = pass.text.toString()
                val epgUrl = epg.text.toString().trim().ifBlank { null }
                // The name may still be blank here; saveXtream substitutes the login name.
                saveXtream(existing, playlistName, serverText, username, password, epgUrl)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Parses the server text, merges the credentials, checks the login off the main thread, and
     * then saves either directly or after the user confirms a failed check.
     */
    private fun saveXtream(
        existing: PlaylistSource?,
        playlistName: String,
        serverText: String,
        username: String,
        password: String,
        epgUrl: String?,
    ) {
        // A parse failure shows bad_server and returns before anything is stored or any network
        // call is made.
        val parsed = try {
            XtreamUrls.parse(serverText)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.bad_server, Toast.LENGTH_LONG).show()
            return
        }
        // Typed credentials take precedence, and values parsed from the server text only fill
        // fields left blank. For example, a blank username with a parsed username of "abc" gives
        // "abc", while a typed "me" always wins.
        val user = username.ifBlank { parsed.username ?: "" }
        val pass = password.ifBlank { parsed.password ?: "" }
        if (user.isBlank() || pass.isBlank()) {
            Toast.makeText(this, R.string.playlist_need_login, Toast.LENGTH_LONG).show()
            return
        }
        // A blank name falls back to the username, so save's "Playlist" default is never reached
        // for Xtream entries.
        val finalName = playlistName.ifBlank { user }

        // The non-cancelable dialog blocks further input while authenticate runs; isShowing guards
        // against dismissing it twice.
        val dialog = AlertDialog.Builder(this).setMessage(R.string.playlist_checking).setCancelable(false).show()
        lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                try {
                    XtreamClient(prefs.userAgent).authenticate(parsed.server, user, pass)
                    null
                } catch (e: Exception) {
                    e.message ?: e.javaClass.simpleName
                }
            }
            if (dialog.isShowing) dialog.dismiss()
            // Shared by the success path and the save_anyway button, so both store the same
            // values: no URL, and the parsed server in place of the raw text.
            val doSave = { save(existing, "xtream", finalName, null, parsed.server, user, pass, epgUrl) }
            if (error == null) {
                doSave()
            } else {
                AlertDialog.Builder(this@PlaylistsActivity)
                    .setTitle(R.string.playlist_auth_failed_title)
                    .setMessage(getString(R.string.playlist_auth_failed, error))
                    .setPositiveButton(R.string.save_anyway) { _, _ -> doSave() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }

    /**
     * A null value from the dialog means it was cancelled. A blank value clears the EPG address,
     * and non-blank text must yield at least one address from UrlList.split.
     */
    private fun editEpg(source: PlaylistSource) {
        Dialogs.text(
            this,
            getString(R.string.epg_address_title),
            getString(R.string.epg_address_message),
            source.epgUrl ?: "",
            getString(R.string.playlist_epg_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
        ) { value ->
            if (value == null) return@text
            val epgUrl = value.trim().ifBlank { null }
            if (epgUrl != null && UrlList.split(epgUrl).isEmpty()) {
                Toast.makeText(this@PlaylistsActivity, R.string.bad_url, Toast.LENGTH_LONG).show()
                return@text
            }
            // Passes every other field through unchanged, so only epgUrl differs. Because existing
            // is non-null, the screen stays open.
            save(source, source.type, source.name, source.url, source.server, source.username, source.password, epgUrl)
            Toast.makeText(this@PlaylistsActivity, R.string.epg_saved, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Rebuilds the entry from the arguments. When editing, the existing id is reused so
     * indexOfFirst finds the entry and replaces it in place, keeping the list order. Otherwise the
     * entry gets a fresh id and is appended.
     */
    fun save(
        existing: PlaylistSource?,
        type: String,
        name: String,
        url: String?,
        server: String?,
        username: String?,
        password: String?,
        epgUrl: String?,
    ) {
        val source = PlaylistSource(
            id = existing?.id ?: newId(),
            name = name.ifBlank { "Playlist" },
            type = type,
            url = url,
            server = server,
            username = username,
            password = password,
            epgUrl = epgUrl,
        )
        // Reads, modifies and writes back the whole list, so an edit never leaves a duplicate
        // entry with the same id.
        val all = prefs.playlists().toMutableList()
        val index = all.indexOfFirst { it.id == source.id }
        // If an edited id is no longer in the list, the entry is appended again, but the else
        // branch below still keeps the screen open.
        if (index >= 0) all[index] = source else all.add(source)
        prefs.savePlaylists(all)
        if (existing == null) {
            // A new playlist becomes the active one straight away.
            prefs.activePlaylistId = source.id
            setResult(RESULT_OK)
            finish()
        } else {
            setResult(RESULT_OK)
            refresh()
        }
    }

    /**
     * Appends without looking up the id, since an import always carries a fresh id from newId.
     */
    private fun addAndUse(source: PlaylistSource) {
        val all = prefs.playlists().toMutableList()
        all.add(source)
        prefs.savePlaylists(all)
        prefs.activePlaylistId = source.id
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Removes the cached data of both repositories by id, then the imported copy, and then the
     * entry itself.
     */
    private fun confirmDelete(source: PlaylistSource) {
        Dialogs.confirm(this, source.name, getString(R.string.playlist_delete_confirm)) {
            repo.deleteCache(source.id)
            epgRepo.deleteCache(source.id)
            if (source.type == "m3u_file") {
                // A null url becomes File(""), which resolves against the working directory,
                // outside imports, so nothing is deleted.
                val file = File(source.url ?: "")
                // Only files under filesDir/imports are removed, so a stored path anywhere else is
                // left on disk.
                if (file.absolutePath.startsWith(File(filesDir, "imports").absolutePath)) file.delete()
            }
            val remaining = prefs.playlists().filterNot { it.id == source.id }
            prefs.savePlaylists(remaining)
            // If the active playlist was deleted, the first remaining entry becomes active, or
            // null when the list is now empty.
            if (prefs.activePlaylistId == source.id) prefs.activePlaylistId = remaining.firstOrNull()?.id
            setResult(RESULT_OK)
            refresh()
        }
    }

    private fun copyImport(uri: Uri): File {
        val dir = File(filesDir, "imports").apply { mkdirs() }
        // The name uses nanoTime in hex; for example, 255 gives "m3u-ff.m3u".
        val file = File(dir, "m3u-${System.nanoTime().toString(16)}.m3u")
        // openInputStream may return null, which turns into the exception below; its message
        // reaches the toast in importM3u.
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { output -> input.copyTo(output) } }
            ?: throw IllegalStateException("Could not read the file")
        // An empty copy is removed before throwing, so no zero-byte playlist is ever registered.
        if (file.length() == 0L) {
            file.delete()
            throw IllegalStateException("The file is empty")
        }
        return file
    }

    /**
     * Returns null when the query fails, returns no row, or the provider gives no cursor;
     * importM3u then falls back to the default name.
     */
    private fun displayName(uri: Uri): String? {
        return try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        } catch (_: Exception) {
            null
        }
    }

    private fun field(initial: String, hint: String, inputType: Int = InputType.TYPE_CLASS_TEXT): EditText =
        EditText(this).apply {
            setText(initial)
            this.hint = hint
            // Each dialog field stays on a single line. The input type is set after it, so a
            // password field keeps its mask.
            setSingleLine()
            this.inputType = inputType
        }

    /**
     * Accepts nullable fields so a caller can leave one out by passing null. The padding is 20dp
     * in pixels; for example, density 2.0 gives 40px at the sides, 20px at the top and none at the
     * bottom.
     */
    private fun column(vararg fields: EditText?): LinearLayout {
        val pad = (20 * resources.displayMetrics.density).toInt()
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            fields.filterNotNull().forEach { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        }
    }

    /**
     * For example, a nanoTime of 4096 gives "pl-1000". Ids stay distinct as long as nanoTime
     * differs between calls.
     */
    private fun newId(): String = "pl-${System.nanoTime().toString(16)}"

    /**
     * Renders the rows and forwards each tap to the activity through the four callbacks; it writes
     * nothing itself.
     */
    private class PlaylistAdapter(
        private val onUse: (PlaylistSource) -> Unit,
        private val onEdit: (PlaylistSource) -> Unit,
        private val onRefresh: (PlaylistSource) -> Unit,
        private val onDelete: (PlaylistSource) -> Unit,
    ) : RecyclerView.Adapter<PlaylistAdapter.VH>() {

        private var items: List<PlaylistSource> = emptyList()
        private var activeId: String? = null

        /**
         * Replaces both the list and the active id, then rebinds every row, since no per-item diff
         * is computed.
         */
        fun submit(items: List<PlaylistSource>, activeId: String?) {
            this.items = items
            this.activeId = activeId
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val source = items[position]
            val context = holder.itemView.context
            val isActive = source.id == activeId
            // The active row gets " · " plus the playlist_active label appended to its name.
            holder.name.text = if (isActive) "${source.name} · ${context.getString(R.string.playlist_active)}" else source.name
            // Any type other than "xtream" or "m3u_file" is labelled as a URL playlist.
            holder.type.text = when (source.type) {
                "xtream" -> context.getString(R.string.playlist_type_xtream)
                "m3u_file" -> context.getString(R.string.playlist_type_file)
                else -> context.getString(R.string.playlist_type_url)
            }

            // The stats are read through a new Prefs on every bind. first and second fill
            // playlist_counts, and third is a millisecond timestamp.
            val stats = Prefs(context).playlistStats(source.id)
            if (stats == null) {
                holder.counts.text = context.getString(R.string.playlist_not_loaded)
                holder.refreshed.text = ""
            } else {
                // Locale.UK fixes the format to day, short English month name and 24-hour time,
                // whatever the device language.
                val date = SimpleDateFormat("d MMM, HH:mm", Locale.UK).format(Date(stats.third))
                holder.counts.text = context.getString(R.string.playlist_counts, stats.first, stats.second)
                holder.refreshed.text = context.getString(R.string.playlist_refreshed, date)
            }

            // Listeners are set again on every bind, so a recycled holder always reports the
            // source of the row it now shows.
            holder.itemView.setOnClickListener { onUse(source) }
            holder.edit.setOnClickListener { onEdit(source) }
            holder.refresh.setOnClickListener { onRefresh(source) }
            holder.delete.setOnClickListener { onDelete(source) }
        }

        /**
         * Looks up the row's views once per inflated item, so binding only sets text and
         * listeners.
         */
        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.playlist_name)
            val type: TextView = view.findViewById(R.id.playlist_type)
            val counts: TextView = view.findViewById(R.id.playlist_counts)
            val refreshed: TextView = view.findViewById(R.id.playlist_refreshed)
            val edit: View = view.findViewById(R.id.playlist_edit)
            val refresh: View = view.findViewById(R.id.playlist_refresh)
            val delete: View = view.findViewById(R.id.playlist_delete)
        }
    }
}
