/*
 * Shows the episodes of one Xtream series and hands the chosen one to the player. It reads a
 * playlist id, series id and display name from the launching intent, then fetches the episode list
 * off the main thread. Each episode becomes a Channel with a generated id and stream URL. A tap
 * checks the licence, then loads the full list and start index into Session before opening
 * PlayerActivity.
 */
package app.zenrinia

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Series browser for Xtream playlists. The episode list feeds a synthetic channel list that plays
 * through the ordinary player.
 */
class SeriesActivity : AppCompatActivity() {

    /**
     * Episode plots keyed by channel id ("ep:" + episode id), so the adapter's subtitle can look
     * them up directly.
     */
    private val plots = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)
        val prefs = Prefs(this)

        val playlistId = intent.getStringExtra(EXTRA_PLAYLIST)
        val seriesId = intent.getStringExtra(EXTRA_SERIES)
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        val playlist = if (playlistId != null) prefs.playlist(playlistId) else null

        findViewById<TextView>(R.id.series_title).text = name
        val status = findViewById<TextView>(R.id.series_status)
        val progressBar = findViewById<ProgressBar>(R.id.series_progress)
        val list = findViewById<RecyclerView>(R.id.series_list)

        // Any missing or blank credential, a non-Xtream playlist, or an unknown playlist id (null
        // playlist) ends the activity before any view wiring or network work.
        if (playlist?.type != "xtream" ||
            seriesId.isNullOrBlank() || playlist.server.isNullOrBlank() ||
            playlist.username.isNullOrBlank() || playlist.password.isNullOrBlank()) {
            finish(); return
        }

        // The `episodes` reference is filled once the fetch completes.
        var episodes: List<Channel> = emptyList()
        val adapter = ChannelAdapter(
            isFavorite = { _ -> false },
            subtitle = { plots[it.id] },  // the episode plot
            onClick = { episode ->
                if (!LicenceRepository(this).current().allowsPlayback) {
                    startActivity(Intent(this, LicenceActivity::class.java))
                } else {
                    Session.channels = episodes
                    // The list stays in episode order, so the player can step to neighbouring
                    // episodes; if the id is not found, indexOfFirst gives -1, which is clamped to
                    // 0.
                    Session.index = episodes.indexOfFirst { it.id == episode.id }.coerceAtLeast(0)
                    Session.playUrl = null   // play from the channel list, not a direct URL
                    Session.playLabel = null
                    startActivity(Intent(this, PlayerActivity::class.java))
                }
            },
            onLongClick = { _ -> }
        )
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        list.itemAnimator = null
        progressBar.visibility = View.VISIBLE

        // These values were checked as not blank above, so the assertions hold at this point.
        val server = playlist.server!!
        val username = playlist.username!!
        val password = playlist.password!!
        lifecycleScope.launch {
            try {
                val episodeList = withContext(Dispatchers.IO) {
                    // Network work runs on the IO dispatcher; results return to the main thread
                    // for the view updates below.
                    XtreamClient(prefs.userAgent).fetchEpisodes(server, username, password, seriesId)
                }
                val asChannels = episodeList.map { episode ->
                    episode.plot?.takeIf { it.isNotBlank() }?.let { plots["ep:" + episode.id] = it.take(120) }
                    // Season 1, episode 3, titled "Pilot" gives "S01E03  Pilot"; an episode number
                    // of 0 or less keeps the bare title.
                    val title = if (episode.number > 0) {
                        "S%02dE%02d  %s".format(episode.season, episode.number, episode.title)
                    } else {
                        episode.title
                    }
                    Channel(
                        id = "ep:" + episode.id,
                        name = title,
                        url = XtreamUrls.series(server, username, password, episode.id, episode.ext),
                        logo = null,
                        group = name.ifBlank { "Series" },
                        tvgId = null, streamId = episode.id, kind = "vod"
                    )
                }
                episodes = asChannels
                adapter.submitList(asChannels)
                status.text = if (asChannels.isEmpty()) getString(R.string.series_empty) else ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.text = getString(R.string.series_failed, e.message ?: e.javaClass.simpleName)
            } finally {
                // Runs on success, failure and cancellation alike, so the spinner never stays
                // visible.
                progressBar.visibility = View.GONE
            }
        }
    }

    companion object {
        const val EXTRA_PLAYLIST = "playlist"
        const val EXTRA_SERIES = "series"
        const val EXTRA_NAME = "name"
    }
}
