/*
 * Runs a first-run setup flow that collects a playlist source and loads its catalogue before
 * closing with RESULT_OK. An Xtream login, an M3U address or a picked M3U file is each turned into
 * a PlaylistSource and passed to beginLoad. beginLoad stores it in pending, shows the loading
 * screen and calls PlaylistRepository.load on the IO dispatcher, posting channel and group counts
 * back to the UI thread. A non-empty catalogue is saved through Prefs and made active, while an
 * error or an empty result shows the failure screen, where Retry reloads the pending source.
 */
package app.zenrinia

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The first-run wizard: a welcome screen, then a server login, an M3U
 * address or a local M3U file, and the catalogue loads right inside the app
 * behind a progress screen.
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * Initialised first in onCreate, and every submit path reads it, so nothing may run before
     * onCreate.
     */
    private lateinit var prefs: Prefs
    /**
     * Only set when onboarding actually starts; on the early-finish path it stays uninitialised.
     */
    private lateinit var repo: PlaylistRepository
    /** The playlist currently being built — reused on a failed attempt. */
    private var pending: PlaylistSource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareWindow()
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Early exit: the layout is never inflated and repo never assigned, so no listener or
        // loader exists for this instance.
        if (prefs.hasLoadedChannels(this)) {
            // Channels are already loaded: nothing to onboard.
            setResult(RESULT_OK)
            finish()
            return
        }
        repo = PlaylistRepository(this)
        setContentView(R.layout.activity_onboarding)

        findViewById<View>(R.id.welcome_start).setOnClickListener { showAdd() }

        findViewById<View>(R.id.xtream_go).setOnClickListener { submitXtream() }
        findViewById<View>(R.id.m3u_go).setOnClickListener { submitM3u() }
        // Any MIME type may be picked; copyImport rejects files that cannot be opened or that are
        // empty.
        findViewById<View>(R.id.m3u_file).setOnClickListener { importM3u.launch(arrayOf("*/*")) }

        findViewById<View>(R.id.onboarding_licence).setOnClickListener {
            startActivity(Intent(this, LicenceActivity::class.java))
        }

        // Retry reloads the last submitted source; it is a no-op when nothing was submitted, and
        // showFailure hides the button in that case.
        findViewById<View>(R.id.load_retry).setOnClickListener { pending?.let(::beginLoad) }
        findViewById<View>(R.id.load_back).setOnClickListener { showAdd() }
        findViewById<View>(R.id.load_watch).setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }

        findViewById<View>(R.id.welcome_start).requestFocus()
    }

    // --- Screens ----------------------------------------------------------

    internal fun showAdd() {
        findViewById<View>(R.id.step_welcome).visibility = View.GONE
        findViewById<View>(R.id.step_loading).visibility = View.GONE
        findViewById<View>(R.id.step_add).visibility = View.VISIBLE
        findViewById<View>(R.id.xtream_server).requestFocus()
    }

    private fun showLoading(message: String) {
        findViewById<View>(R.id.step_welcome).visibility = View.GONE
        findViewById<View>(R.id.step_add).visibility = View.GONE
        findViewById<View>(R.id.step_loading).visibility = View.VISIBLE
        findViewById<View>(R.id.load_progress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.load_status).text = message
        findViewById<TextView>(R.id.load_counts).text = ""
        findViewById<View>(R.id.load_retry).visibility = View.GONE
        findViewById<View>(R.id.load_back).visibility = View.GONE
        findViewById<View>(R.id.load_watch).visibility = View.GONE
    }

    /**
     * Returns the trimmed field text, with null text read as an empty string.
     */
    private fun text(id: Int): String = findViewById<TextView>(id).text?.toString()?.trim().orEmpty()

    // --- Submitting a playlist --------------------------------------------

    private fun submitXtream() {
        val typedServer = text(R.id.xtream_server)
        val typedUser = text(R.id.xtream_user)
        val typedPass = text(R.id.xtream_pass)
        // A blank EPG field is stored as null, not as an empty address.
        val typedEpg = text(R.id.xtream_epg).ifBlank { null }

        // A parse error shows the failure screen without touching pending, so Retry there reloads
        // the earlier source, if any.
        val endpoint = try {
            XtreamUrls.parse(typedServer)
        } catch (e: Exception) {
            showFailure(getString(R.string.bad_server)); return
        }
        // Typed fields win; a pasted full URL fills the blanks.
        val user = typedUser.ifBlank { endpoint.username.orEmpty() }
        val pass = typedPass.ifBlank { endpoint.password.orEmpty() }
        if (user.isBlank() || pass.isBlank()) {
            showFailure(getString(R.string.playlist_need_login)); return
        }
        // Reusing pending's id means a resubmission replaces the same saved entry in finishLoad
        // instead of adding a duplicate.
        val source = PlaylistSource(
            id = pending?.id ?: newId(),
            name = user,
            type = "xtream",
            server = endpoint.server,
            username = user,
            password = pass,
            epgUrl = typedEpg
        )
        beginLoad(source)
    }

    private fun submitM3u() {
        val url = text(R.id.m3u_url)
        // Only the scheme is checked; the rest of the address is left for the loader to reject.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            showFailure(getString(R.string.bad_url)); return
        }
        val source = PlaylistSource(
            id = pending?.id ?: newId(),
            name = getString(R.string.onboarding_m3u_url),
            type = "m3u_url",
            url = url,
            epgUrl = text(R.id.m3u_epg).ifBlank { null }
        )
        beginLoad(source)
    }

    /**
     * The file door: the picked file is copied into app storage and loaded
     * as a local M3U source.
     */
    private val importM3u = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri ?: return@registerForActivityResult
        try {
            val copy = copyImport(uri)
            // Example: "My List.m3u" gives "My List" and "a.b.m3u" gives "a.b"; ".m3u" leaves ""
            // and falls back to the default string.
            val name = displayName(uri)?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
            val source = PlaylistSource(
                id = newId(),
                name = name ?: getString(R.string.m3u_file),
                type = "m3u_file",
                url = copy.absolutePath
            )
            beginLoad(source)
        } catch (e: Exception) {
            // Copy or read errors appear on the failure screen.
            showFailure(e.message ?: e.javaClass.simpleName)
        }
    }

    // --- Loading ----------------------------------------------------------

    /** Loads the catalogue in the background with progress, then offers Watch. */
    private fun beginLoad(source: PlaylistSource) {
        // Set before loading so Retry can reuse the source after a failure.
        pending = source
        showLoading(getString(R.string.onboarding_downloading))
        lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                try {
                    // The progress callback can run off the main thread, so its text update goes
                    // through runOnUiThread.
                    val catalog = repo.load(
                        source,
                        true,
                        0L,
                        prefs.userAgent,
                        prefs.streamExtension
                    ) { channels, groups ->
                        runOnUiThread {
                            // Skips progress updates that arrive after the activity has started
                            // finishing.
                            if (isFinishing) return@runOnUiThread
                            findViewById<TextView>(R.id.load_counts).text =
                                getString(R.string.onboarding_counts, channels, groups)
                        }
                    }
                    LoadOk(catalog)
                } catch (e: Throwable) {
                    // Any Throwable becomes a LoadFail value, so errors reach the UI as a message
                    // rather than crashing the coroutine.
                    LoadFail(e.message ?: e.javaClass.simpleName)
                }
            }
            // No screen changes once the activity is finishing.
            if (isFinishing) return@launch
            when (outcome) {
                is LoadFail -> showFailure(getString(R.string.onboarding_failed, outcome.reason))
                is LoadOk -> finishLoad(source, outcome.catalog)
            }
        }
    }

    private fun finishLoad(source: PlaylistSource, catalog: PlaylistRepository.Catalog) {
        // Example: 120 live, 30 films and 5 series give a total of 155.
        val total = catalog.live.size + catalog.films.size + catalog.series.size
        // Distinct non-empty group names across live, films and series.
        val groups = (catalog.live.map { it.group } + catalog.films.map { it.group } +
                catalog.series.map { it.category })
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .size

        if (total == 0) {
            // Loaded but empty: shown as a failure, with a retry.
            showFailure(getString(R.string.onboarding_empty))
            return
        }

        // Replace any saved list with the same id, activate it, record its stats.
        val all = prefs.playlists().filterNot { it.id == source.id } + source
        prefs.savePlaylists(all)
        prefs.activePlaylistId = source.id
        // Records the count, group total and the load time in epoch milliseconds.
        prefs.notePlaylistStats(source.id, total, groups, System.currentTimeMillis())

        findViewById<View>(R.id.load_progress).visibility = View.GONE
        findViewById<TextView>(R.id.load_status).text = source.name
        findViewById<TextView>(R.id.load_counts).text =
            getString(R.string.onboarding_counts, total, groups)
        findViewById<View>(R.id.load_watch).visibility = View.VISIBLE
        findViewById<View>(R.id.load_watch).requestFocus()
    }

    private fun showFailure(message: String) {
        findViewById<View>(R.id.step_welcome).visibility = View.GONE
        findViewById<View>(R.id.step_add).visibility = View.GONE
        findViewById<View>(R.id.step_loading).visibility = View.VISIBLE
        findViewById<View>(R.id.load_progress).visibility = View.GONE
        findViewById<TextView>(R.id.load_status).text = message
        findViewById<TextView>(R.id.load_counts).text = ""
        // Retry is shown only when a source has been submitted.
        findViewById<View>(R.id.load_retry).visibility = if (pending != null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.load_back).visibility = View.VISIBLE
        findViewById<View>(R.id.load_watch).visibility = View.GONE
        findViewById<View>(R.id.load_retry).requestFocus()
    }

    /**
     * Sealed, so the when in beginLoad covers both outcomes with no else branch.
     */
    private sealed interface LoadOutcome
    private class LoadOk(val catalog: PlaylistRepository.Catalog) : LoadOutcome
    private class LoadFail(val reason: String) : LoadOutcome

    // --- File import -------------------------------------------------------

    private fun copyImport(uri: Uri): File {
        val dir = File(filesDir, "imports").apply { mkdirs() }
        // The name comes from the hex nanoTime, so repeated imports do not overwrite one another.
        val file = File(dir, "m3u-${System.nanoTime().toString(16)}.m3u")
        // A null stream from the resolver is turned into an exception that the import handler
        // shows.
        contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { out -> input.copyTo(out) }
        } ?: throw IllegalStateException("Could not read the file")
        // An empty copy is deleted before throwing, so no empty import is left in storage.
        if (file.length() == 0L) {
            file.delete()
            throw IllegalStateException("The file is empty")
        }
        return file
    }

    /**
     * Reads DISPLAY_NAME from the first row; a missing row or a failed query gives null and the
     * caller uses its default name.
     */
    private fun displayName(uri: Uri): String? = try {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
    } catch (_: Exception) {
        null
    }

    /**
     * Example: a nanoTime of 255 yields "pl-ff".
     */
    private fun newId(): String = "pl-${System.nanoTime().toString(16)}"
}
