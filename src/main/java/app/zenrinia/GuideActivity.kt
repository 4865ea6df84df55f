/*
 * Shows a programme guide as a vertical list of channel rows that all draw one time window at one
 * horizontal scroll. onResume calls load, which rebuilds the window and the programme rows from
 * EpgSession. Once the header has its width, load calls focus. focus is the single place that
 * changes the focused channel and programme, the scroll and the time labels, and then rebinds
 * every row. Key presses and taps feed focus and open; open leads to play or record, and both of
 * those sit behind LicenceGate.
 */
package app.zenrinia

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.ceil

/**
 * The programme guide: one [GuideRowView] per channel of [Session.channels] (the list
 * MainActivity.openGuide hands over, opened on [Session.index]), with that channel's programmes
 * from [EpgSession.index]. All rows share one timeline, one scale and one scroll, so a time sits at
 * the same x in every row. The focus is one programme of one row: the D-pad moves it, OK or a tap
 * opens [ProgrammeDialog] on it.
 */
class GuideActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var header: TextView
    private lateinit var whenText: TextView
    private lateinit var status: TextView
    private lateinit var list: RecyclerView

    /** The channels as handed over; row i is channels[i]. */
    private var channels: List<Channel> = emptyList()
    /**
     * Programmes per channel, index-aligned with channels; rebuilt by load.
     */
    private var rows: List<List<Programme>> = emptyList()
    private var channelIndex = 0
    /**
     * The index into the focused row's programmes. -1, or any index outside the row, means no
     * programme is focused; focus and open both read it through getOrNull.
     */
    private var programmeIndex = -1
    /**
     * Fixed at load time, so every row draws the same now marker until the next load.
     */
    private var nowMs = 0L
    /**
     * windowStart and windowEnd bound the timeline in epoch millis; scrollPx is the shared
     * horizontal offset in pixels from windowStart.
     */
    private var windowStart = 0L
    private var windowEnd = 0L
    private var scrollPx = 0
    /** Start of the last programme focused, kept while the focus crosses rows without programmes. */
    private var anchorMs = 0L

    /** The rows' timelines are as wide as the time ruler above them. */
    private val viewport get() = header.width
    /**
     * header.width is 0 until the header is laid out, which is why load computes its scroll inside
     * header.post.
     */
    private val pxPerMin get() = TvMetrics.pxPerMin(viewport)

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareWindow()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        prefs = Prefs(this)
        header = findViewById(R.id.guide_header)
        whenText = findViewById(R.id.guide_when)
        status = findViewById(R.id.guide_status)
        list = findViewById(R.id.guide_list)
        channels = Session.channels
        // Clamped so a stale Session.index cannot point past the list. Example: an empty list
        // gives the range 0..0, so the index is 0, and the later getOrElse and getOrNull reads
        // cope with that.
        channelIndex = Session.index.coerceIn(0, (channels.size - 1).coerceAtLeast(0))
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = Rows()
        // With no item animator, the full rebind that focus triggers on every move is not animated
        // row by row.
        list.itemAnimator = null
    }

    override fun onResume() {
        super.onResume()
        // Back from the player: focus the channel it played last.
        val played = channels.indexOfFirst { it.id == Session.restoreGuideChannelId }
        if (played >= 0) channelIndex = played
        // load runs on every resume, so each return to the guide rereads EpgSession and puts the
        // focus back on what airs now.
        load()
    }

    /**
     * Reads the guide as it stands and focuses what is on now in the focused row. The timeline runs
     * from [Prefs.epgPastDays] days back to 48 hours ahead, the span EpgRepository keeps.
     */
    private fun load() {
        nowMs = System.currentTimeMillis()
        val halfHour = GuideNavigator.floorHalfHour(nowMs)
        // The window runs from epgPastDays whole days before the current half hour to 48 hours
        // after it. With epgPastDays = 2, that is 96 hours in all.
        windowStart = halfHour - prefs.epgPastDays * DAY_MS
        windowEnd = halfHour + AHEAD_MS
        // Mapped per channel, so rows stays index-aligned with channels.
        rows = channels.map { EpgSession.index.timeline(it) }
        // Loading wins over empty: while EpgSession.loading is set, the loading message shows even
        // if every row is empty. Once no load is running and any row has programmes, the status
        // line is hidden.
        val message = when {
            EpgSession.loading -> getString(R.string.epg_loading)
            rows.all { it.isEmpty() } -> getString(R.string.guide_empty)
            else -> null
        }
        status.text = message
        status.visibility = if (message == null) View.GONE else View.VISIBLE
        // anchorMs is reset to now, so a vertical move that starts from a row without programmes
        // looks for what airs now.
        programmeIndex = GuideNavigator.indexAt(rows.getOrElse(channelIndex) { emptyList() }, nowMs)
        anchorMs = nowMs
        // Once the ruler is laid out (it gives the width): the current half hour at the left edge,
        // then the focus shown.
        header.post {
            // This runs inside post because pxPerMin and viewport both come from header.width,
            // which is 0 before layout.
            scrollPx = GuideNavigator.scrollAligning(halfHour, windowStart, pxPerMin, viewport, 0f)
            focus(channelIndex, programmeIndex)
        }
    }

    /** Moves the focus, scrolls the shared timeline just enough to show the programme, redraws. */
    private fun focus(channel: Int, programme: Int) {
        channelIndex = channel
        programmeIndex = programme
        // Only a real programme moves the anchor and the scroll; on an empty row, or with index
        // -1, the scroll stays where it was. maxScroll caps the value so the view never scrolls
        // past windowEnd.
        rows.getOrNull(channel)?.getOrNull(programme)?.let {
            anchorMs = it.startMs
            scrollPx = GuideNavigator.scrollToReveal(it.startMs, it.stopMs, windowStart, pxPerMin, scrollPx, viewport)
                .coerceAtMost(GuideNavigator.maxScroll(windowStart, windowEnd, pxPerMin, viewport))
        }
        // The minute the timeline was scrolled to: the scroll is cut to whole pixels, so it is the first whole
        // minute at or after the left edge.
        val left = windowStart + ceil(scrollPx / pxPerMin).toLong() * 60_000L
        whenText.text = Formatters.dateTime(left)
        header.text = Formatters.timeRange(left, left + (TvMetrics.VISIBLE_MINUTES * 60_000f).toLong())
        // Every row is rebound, because the window and scroll are shared and the previously
        // focused row must drop its selection.
        list.adapter?.notifyDataSetChanged()
        list.scrollToPosition(channel)
        // The row takes the focus once laid out, so a TV highlights it.
        list.post {
            // Posted so that it runs after the rebind has laid the rows out. If the row has no
            // view holder yet, findViewHolderForAdapterPosition gives null and no focus is
            // requested.
            list.findViewHolderForAdapterPosition(channel)?.itemView?.findViewById<View>(R.id.guide_strip)?.requestFocus()
        }
    }

    /** The D-pad moves the focus and OK opens it; their releases are taken too, so no row clicks. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val row = rows.getOrElse(channelIndex) { emptyList() }
        // Only ACTION_DOWN acts, but returning true also consumes the matching ACTION_UP, so the
        // default handling never sees either half of these keys.
        val down = event.action == KeyEvent.ACTION_DOWN
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> if (down) moveVertical(-1)
            KeyEvent.KEYCODE_DPAD_DOWN -> if (down) moveVertical(1)
            KeyEvent.KEYCODE_DPAD_LEFT ->
                if (down) focus(channelIndex, GuideNavigator.moveHorizontal(row, programmeIndex, -1))
            KeyEvent.KEYCODE_DPAD_RIGHT ->
                if (down) focus(channelIndex, GuideNavigator.moveHorizontal(row, programmeIndex, 1))
            // open uses the focused row and programmeIndex, so OK on a row without programmes
            // still opens the dialog, with no programme.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (down) open(channelIndex)
            else -> return super.dispatchKeyEvent(event)
        }
        return true
    }

    /**
     * To the programme of the next row up or down airing at the focused programme's start. A row
     * without programmes has none, so the row after it takes the start focused before it.
     */
    private fun moveVertical(delta: Int) {
        // Records whether a programme was focused before the move. If none was, the programme
        // GuideNavigator returns is ignored and the target row is searched at anchorMs instead.
        val anchored = rows.getOrNull(channelIndex)?.getOrNull(programmeIndex) != null
        val (channel, programme) = GuideNavigator.moveVertical(rows, channelIndex, programmeIndex, delta)
        // A channel outside rows leaves the focus unchanged.
        if (channel !in rows.indices) return
        focus(channel, if (anchored) programme else GuideNavigator.indexAt(rows[channel], anchorMs))
    }

    /**
     * The dialog on the focused programme of row [index] (none for a row without programmes):
     * watch live, play from start or catch-up, a reminder for one still to come, a recording for
     * one not over yet.
     */
    private fun open(index: Int) {
        val channel = channels.getOrNull(index) ?: return
        // This may be null, for an empty row or when nothing is focused. The dialog then gets null
        // and no reminder or record action, since both of those are built from programme.
        val programme = rows[index].getOrNull(programmeIndex)
        // now is read once, so both checks judge against the same instant. A programme that is on
        // air has a stop in the future but a start in the past, so it offers recording but not a
        // reminder.
        val now = System.currentTimeMillis()
        ProgrammeDialog.show(
            this, channel, programme,
            onLive = { play(index, null, null) },
            onCatchup = { url -> play(index, url, programme?.title) },
            onRemind = programme?.takeIf { it.startMs > now }?.let { later -> { Dialogs.offerReminder(this, prefs, channel, later) } },
            onRecord = programme?.takeIf { it.stopMs > now }?.let { airing -> { record(channel, airing) } },
        )
    }

    /** Plays row [index] within the guide's list, or [url] (a programme's start or catch-up) on it. */
    private fun play(index: Int, url: String?, label: String?) {
        // When the check refuses, LicenceGate has already opened its screen, so this simply
        // returns.
        if (LicenceGate.deny(this)) return
        // Session is written only inside the callback given to Dialogs.withChannelUnlocked, and
        // PlayerActivity is started from that same callback.
        Dialogs.withChannelUnlocked(this, prefs, channels[index]) {
            // The whole guide list is handed on, so the player moves within the same channels the
            // guide showed.
            Session.channels = channels
            Session.index = index
            Session.playUrl = url
            Session.playLabel = label
            startActivity(Intent(this, PlayerActivity::class.java))
        }
    }

    /**
     * Records the programme's stream from its start to its stop; one on air records from now. The
     * licence check in front of playback stands in front of recording too.
     */
    private fun record(channel: Channel, programme: Programme) {
        if (LicenceGate.deny(this)) return
        // The plan id joins the channel id and the programme start, so scheduling the same
        // programme again produces the same id.
        PlanScheduler.scheduleRecording(
            this,
            RecordingPlan(
                "rec-${channel.id}-${programme.startMs}", programme.title, channel.name, channel.url,
                programme.startMs, programme.stopMs, null, "scheduled"
            )
        )
        Toast.makeText(this, R.string.record_scheduled, Toast.LENGTH_SHORT).show()
    }

    /** One row per channel: number, logo, name and its timeline at the shared window and scroll. */
    private inner class Rows : RecyclerView.Adapter<Rows.VH>() {

        /**
         * Holds the row's views, looked up once per holder rather than on every bind.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val number: TextView = view.findViewById(R.id.guide_number)
            val logo: ImageView = view.findViewById(R.id.guide_logo)
            val name: TextView = view.findViewById(R.id.guide_name)
            val strip: GuideRowView = view.findViewById(R.id.guide_strip)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_guide_row, parent, false))

        override fun getItemCount(): Int = channels.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val channel = channels[position]
            // ChannelNumbers.label is given the whole list as well as the position.
            holder.number.text = ChannelNumbers.label(channels, position)
            holder.name.text = channel.name
            ChannelLogos.bind(holder.logo, channel.logo, channel.name)
            // Every bind copies the shared window, scale, now and scroll into the strip, which is
            // why focus must rebind all rows after any change.
            holder.strip.programmes = rows.getOrElse(position) { emptyList() }
            holder.strip.windowStart = windowStart
            holder.strip.pxPerMin = pxPerMin
            holder.strip.nowMs = nowMs
            holder.strip.scrollPx = scrollPx
            // Only the focused row carries a selection; every other row gets -1.
            holder.strip.selectedIndex = if (position == channelIndex) programmeIndex else -1
            holder.strip.emptyTitle = getString(R.string.tv_no_info)
            // A tap focuses the programme under it and opens it.
            holder.strip.onPick = { picked ->
                // Read before focus() rebinds the rows, which leaves the holder without a position.
                val row = holder.bindingAdapterPosition
                focus(row, picked)
                open(row)
            }
            holder.strip.invalidate()
        }
    }

    private companion object {
        /**
         * The span of one day, and the 48 hours the window reaches ahead of the current half hour.
         */
        const val DAY_MS = 24 * 3_600_000L
        const val AHEAD_MS = 48 * 3_600_000L
    }
}
