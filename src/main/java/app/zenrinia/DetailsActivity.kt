/*
 * Shows a detail screen for one VOD item built entirely from Intent string extras, with a
 * favourite toggle and a play button. Favourite state is read and written through Prefs under the
 * active playlist id, and the button label is repainted after each toggle. Play checks
 * LicenceGate, then replaces Session's channel list with a single Channel built from the extras
 * and opens PlayerActivity at index 0.
 */
package app.zenrinia

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Movie / episode detail: poster + title + plot, plus "Play" and "Add to favourites".
 * Metadata comes wholly from the Intent extras.
 */
class DetailsActivity : AppCompatActivity() {

    companion object {
        // Intent extras (strings only).
        const val EXTRA_ID = "detail_id"
        const val EXTRA_NAME = "detail_name"
        const val EXTRA_GROUP = "detail_group"
        const val EXTRA_URL = "detail_url"
        const val EXTRA_LOGO = "detail_logo"
        const val EXTRA_KIND = "detail_kind"
        const val EXTRA_PLOT = "detail_plot"
        const val EXTRA_YEAR = "detail_year"
        const val EXTRA_RATING = "detail_rating"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)

        val id = intent.getStringExtra(EXTRA_ID).orEmpty()
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        val group = intent.getStringExtra(EXTRA_GROUP).orEmpty()
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val logo = intent.getStringExtra(EXTRA_LOGO)
        // A missing kind defaults to "vod", and that value goes into the Channel handed to the
        // player.
        val kind = intent.getStringExtra(EXTRA_KIND) ?: "vod"

        findViewById<TextView>(R.id.detail_title).text = name
        val year = intent.getStringExtra(EXTRA_YEAR)
        val rating = intent.getStringExtra(EXTRA_RATING)
        // Only null parts are dropped, plus a blank group; e.g. year "2019", rating "7.4" and
        // group "Drama" give "2019  ·  7.4  ·  Drama".
        findViewById<TextView>(R.id.detail_meta).text =
            listOfNotNull(year, rating, group.takeIf { it.isNotBlank() }).joinToString("  ·  ")
        findViewById<TextView>(R.id.detail_plot).text =
            intent.getStringExtra(EXTRA_PLOT).orEmpty()
        ChannelLogos.bind(findViewById<ImageView>(R.id.detail_hero), logo, name, crop = true)

        val prefs = Prefs(this)
        // Read once at creation. With no active playlist the button shows the add label and its
        // clicks change nothing.
        val playlistId = prefs.activePlaylistId
        val favBtn = findViewById<Button>(R.id.detail_favourite)
        fun paintFav() {
            val isFav = playlistId != null && prefs.isFavorite(playlistId, id)
            favBtn.text = getString(if (isFav) R.string.fav_remove else R.string.fav_add)
        }
        paintFav()
        favBtn.setOnClickListener {
            if (playlistId != null) {
                prefs.toggleFavorite(playlistId, id)
                paintFav()
            }
        }

        findViewById<Button>(R.id.detail_play).setOnClickListener {
            // When the gate denies, Session is left untouched and the player is not started.
            if (LicenceGate.deny(this)) return@setOnClickListener
            // Hand the VOD item to the player as a one-off Session list.
            Session.channels = listOf(
                Channel(id = id, name = name, url = url, logo = logo, group = group, tvgId = null, kind = kind)
            )
            // Also clears playUrl and playLabel so values from earlier playback do not remain in
            // Session next to the new list.
            Session.index = 0
            Session.playUrl = null
            Session.playLabel = null
            startActivity(Intent(this, PlayerActivity::class.java))
        }
    }
}
