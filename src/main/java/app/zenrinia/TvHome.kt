/*
 * Drives the TV home screen inside MainActivity. It paints the rail, the live area with a preview
 * player and per-channel guide rows, the poster browse rows, and the search and settings panels,
 * and it routes d-pad keys between columns. MainActivity pushes new rows through refreshGuide. The
 * guide rows, preview and now strip all index into channels by position, and previewIndex follows
 * its channel by id when the list changes. The panel field decides which surface paintSurface
 * shows and which rail item is marked. attach must run first. onStart and onStop create and
 * release the preview player, and release stops the repaint that runs once a minute.
 */
package app.zenrinia

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

/**
 * The TV home surface inside MainActivity's TV layout: the rail, the live area (groups, a preview
 * with its now strip, and one guide row per channel), the poster browse rows with their hero, and
 * the search and settings panels. MainActivity keeps the lists; this class only shows them and
 * moves the d-pad between their columns.
 */
internal class TvHome(val activity: MainActivity) {

    /**
     * The same Prefs as MainActivity, read at each bind or paint, so changed settings show at the
     * next repaint.
     */
    val prefs: Prefs = activity.prefs

    /** The rows shown, as MainActivity last committed them; the guide rows index into it. */
    var channels: List<Channel> = emptyList()
        /**
         * Only refreshGuide replaces the list, and it moves previewIndex and notifies the adapter
         * at the same time.
         */
        private set

    /** Position in [channels] of the channel in the preview; -1 before any preview. */
    var previewIndex = -1

    /**
     * Turns dp sizes into pixels for the columns, rows and panel padding.
     */
    private val density = activity.resources.displayMetrics.density
    private val rail: View = activity.findViewById(R.id.tv_rail)
    private val live: View = activity.findViewById(R.id.tv_live)
    private val browse: View = activity.findViewById(R.id.tv_browse)
    private val searchPanel: View = activity.findViewById(R.id.tv_search_panel)
    private val settingsPanel: View = activity.findViewById(R.id.tv_settings)
    private val settingsList: LinearLayout = activity.findViewById(R.id.tv_settings_list)
    private val groupsList: FocusListView = activity.findViewById(R.id.groups)
    private val guideList: FocusListView = activity.findViewById(R.id.tv_guide_list)
    private val browseRows: RecyclerView = activity.findViewById(R.id.tv_browse_rows)
    private val previewView: PlayerView = activity.findViewById(R.id.tv_preview)
    /**
     * One adapter for the screen's life; refreshGuide notifies it rather than replacing it.
     */
    private val guideRows = GuideRows()
    /**
     * Counts the half-hour steps the guide window sits past now; windowStart adds its steps.
     */
    private val cursor = EpgCursor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null outside onStart–onStop; paintPreview then skips the playback calls but still paints the
     * hold view.
     */
    private var player: ExoPlayer? = null

    /** The open panel (search or settings), or null while the live or browse surface shows. */
    private var panel: View? = null

    /** The poster the hero shows; its play button plays it. */
    private var hero: Channel? = null

    /** The buffer of the PIN pad on screen, so a key press repaints only its digits. */
    private var padEntered: StringBuilder? = null

    /** Repaints the clock, the now strip and the guide's now line once a minute. */
    private val tick = object : Runnable {
        override fun run() {
            paintNow()
            // The STRIP payload moves each row's now line without rebinding numbers, logos and
            // names.
            guideRows.notifyItemRangeChanged(0, guideRows.itemCount, STRIP)
            // Reposts itself, so the loop runs until release removes it.
            handler.postDelayed(this, MINUTE_MS)
        }
    }

    /** Sizes the columns, wires the rail and paints the first state (television is still null here). */
    fun attach() {
        val screen = activity.resources.displayMetrics
        paintRail(false)
        // Fixed column and preview sizes come from TvMetrics, from the density and the screen's
        // pixels.
        activity.findViewById<View>(R.id.tv_groups_column).layoutParams.width = TvMetrics.groups(density)
        activity.findViewById<View>(R.id.tv_preview_frame).layoutParams.apply {
            // height is computed from the width assigned on the line before, read back from the
            // same layout params.
            width = TvMetrics.previewWidth(screen.widthPixels)
            height = TvMetrics.previewHeight(width, screen.heightPixels, density)
        }
        settingsPanel.layoutParams.width = TvMetrics.settings(density)
        for (id in NAV_IDS) {
            // The rail widens and shows its labels while it holds the focus; read once the focus has
            // moved, since the item losing it is told while the rail still holds it.
            activity.findViewById<View>(id).setOnFocusChangeListener { _, _ -> rail.post { paintRail(rail.hasFocus()) } }
        }
        // Each tab item clears any open panel before MainActivity switches the tab.
        activity.findViewById<View>(R.id.nav_tv).setOnClickListener { openTab(MainActivity.TAB_LIVE) }
        activity.findViewById<View>(R.id.nav_movies).setOnClickListener { openTab(MainActivity.TAB_FILMS) }
        activity.findViewById<View>(R.id.nav_shows).setOnClickListener { openTab(MainActivity.TAB_SERIES) }
        activity.findViewById<View>(R.id.nav_search).setOnClickListener {
            // The search field takes the focus once its panel is showing.
            open(searchPanel)
            activity.findViewById<View>(R.id.search).requestFocus()
        }
        activity.findViewById<View>(R.id.nav_recordings).setOnClickListener {
            activity.startActivity(Intent(activity, RecordingsActivity::class.java))
        }
        activity.findViewById<View>(R.id.nav_settings).setOnClickListener { openSettings() }
        activity.findViewById<View>(R.id.tv_settings_check).setOnClickListener { UpdateFlow.check(activity, manual = true) }
        // Does nothing until paintHero has set a poster.
        activity.findViewById<View>(R.id.tv_hero_play).setOnClickListener { hero?.let { activity.playChannel(it) } }
        guideList.layoutManager = LinearLayoutManager(activity)
        guideList.adapter = guideRows
        browseRows.layoutManager = LinearLayoutManager(activity)
        AppVersion.bind(activity)
        // channels is still empty here, so any non-empty committed list counts as a change and
        // builds the rows.
        refreshGuide()
        // The first tick is a minute away, because refreshGuide has just painted the now strip.
        handler.postDelayed(tick, MINUTE_MS)
    }

    /** The preview player exists only while the screen is started, so the fullscreen player gets the decoder. */
    fun onStart() {
        // Cross-protocol redirects let a stream that moves between http and https keep playing in
        // the preview.
        val factory = DefaultHttpDataSource.Factory()
            .setUserAgent(prefs.userAgent).setAllowCrossProtocolRedirects(true)
        player = ExoPlayer.Builder(activity)
            .setMediaSourceFactory(DefaultMediaSourceFactory(activity).setDataSourceFactory(factory))
            .build()
        previewView.player = player
        // Reloads the channel that was previewed before onStop released the earlier player.
        paintPreview()
        // Back from the settings screen, the rows take its channel number and logo choices.
        guideRows.notifyItemRangeChanged(0, guideRows.itemCount)
    }

    fun onStop() {
        // The view is detached before release, so it never holds a released player.
        previewView.player = null
        player?.release()
        player = null
    }

    fun release() {
        handler.removeCallbacks(tick)
    }

    /**
     * Takes the rows MainActivity has just committed (synchronously, because previewChannel and
     * focusChannel look them up right after) and repaints the surface, the guide and the heading.
     * The rows are rebuilt only when the list itself changed; otherwise only their programme strips
     * are repainted, so a guide update keeps the focus.
     */
    fun refreshGuide() {
        val list = activity.tvChannels()
        // Compared by content: MainActivity resubmits an equal list when the guide arrives.
        if (list != channels) {
            // The preview keeps its channel when the rows change around it.
            val previewed = channels.getOrNull(previewIndex)
            channels = list
            // Example: the preview is on id "a" at position 3; if the new list has "a" at 1,
            // previewIndex becomes 1, and it becomes -1 if "a" is gone.
            previewIndex = if (previewed == null) -1 else list.indexOfFirst { it.id == previewed.id }
            // A full rebind, since any position may have moved.
            guideRows.notifyDataSetChanged()
            // The browse rows are rebuilt only here, when the list changed, and only while posters
            // show.
            if (activity.showingPosters()) paintBrowse()
        } else {
            guideRows.notifyItemRangeChanged(0, guideRows.itemCount, STRIP)
        }
        // Example: with the clock at 14:47 and two RIGHT steps taken, the window starts at 14:30 +
        // 2 × 30 minutes = 15:30, and the heading runs VISIBLE_MINUTES on from there.
        val start = windowStart()
        activity.findViewById<TextView>(R.id.tv_guide_when).text =
            Formatters.timeRange(start, start + (TvMetrics.VISIBLE_MINUTES * MINUTE_MS).toLong())
        activity.findViewById<TextView>(R.id.tv_playlist_name).text = PlaylistHeading.of(activity.playlistTitle())
        paintSurface()
        paintNow()
    }

    /** On TV the last channel comes back in the preview, not fullscreen; an unknown id does nothing. */
    fun previewChannel(channelId: String) {
        val index = channels.indexOfFirst { it.id == channelId }
        // An id not in the current rows leaves the preview as it was.
        if (index < 0) return
        previewIndex = index
        paintPreview()
    }

    /** Puts the focus on the channel's row, as when the player returns. */
    fun focusChannel(channelId: String) {
        val index = channels.indexOfFirst { it.id == channelId }
        if (index < 0) return
        // Cleared so the focus lands on the row itself (the channels column), not on its strip.
        guideList.childFocusId = View.NO_ID
        guideList.focusPosition(index)
    }

    /**
     * Moves the d-pad between the rail, groups, channels and guide columns (the lists keep LEFT
     * and RIGHT to themselves). Returns true when it consumed the key; a false return changes
     * nothing, because MainActivity offers the same event twice.
     */
    fun handleColumnKey(event: KeyEvent): Boolean {
        // Only key-down is handled, so the matching key-up returns false and passes on.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val key = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> ColumnKey.RIGHT
            KeyEvent.KEYCODE_DPAD_LEFT -> ColumnKey.LEFT
            KeyEvent.KEYCODE_BACK -> ColumnKey.BACK
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> ColumnKey.OK
            else -> return false
        }
        // With the focus outside the rail and the live columns, the key is left to MainActivity.
        val from = column() ?: return false
        // okOnChannel returns false when the focused position has no channel.
        if (key == ColumnKey.OK && (from == TvColumn.CHANNELS || from == TvColumn.EPG)) return okOnChannel()
        if (from == TvColumn.EPG && key == ColumnKey.RIGHT) {
            // Each RIGHT moves the window half an hour on and repaints the strips and the heading,
            // keeping the focus in the guide.
            cursor.right()
            refreshGuide()
            return true
        }
        // LEFT in the guide steps back in time until the window is at now, then leaves the guide.
        if (from == TvColumn.EPG && key == ColumnKey.LEFT && !cursor.left()) {
            // Reached only when cursor.left() returned false; a true return skips this and lets
            // the key move between columns below.
            refreshGuide()
            return true
        }
        // Counted at each key press, since the selected group can change between presses.
        val groupHasChannels = activity.groupCountAt(activity.selectedGroupPosition()) > 0
        val to = ColumnFocus.move(from, key, groupHasChannels)
        // OK on a group is the group's own click; OK on the rail opens its item, then enters it.
        if (key == ColumnKey.OK && from == TvColumn.RAIL) rail.findFocus()?.performClick()
        else if (to == from) return false
        focusColumn(to)
        return true
    }

    fun posterAdapter(items: List<Channel>): RecyclerView.Adapter<*> = PosterAdapter(items, this)

    /** Fills the hero as DetailsActivity fills its screen. */
    fun paintHero(channel: Channel) {
        hero = channel
        activity.findViewById<TextView>(R.id.tv_hero_title).text = channel.name
        activity.findViewById<TextView>(R.id.tv_hero_meta).text =
            listOfNotNull(channel.year, channel.rating, channel.group.takeIf { it.isNotBlank() }).joinToString("  ·  ")
        activity.findViewById<TextView>(R.id.tv_hero_plot).text = PlotTrimmer(channel.plot.orEmpty())
        ChannelLogos.bind(activity.findViewById(R.id.tv_hero_image), channel.logo, channel.name, crop = true)
    }

    /** A series opens its episodes (through playChannel, as on the phone); anything else its details. */
    fun openDetails(channel: Channel) {
        if (channel.kind == Channel.KIND_SERIES) activity.playChannel(channel) else activity.openDetails(channel)
    }

    /** Paints one settings section into the panel; an unknown key shows the list of sections. */
    fun showSection(key: String) {
        // open marks the settings panel and clears any search query before the rows are painted.
        open(settingsPanel)
        // Back calls showSection with SETTINGS, which no branch names, so it lands on the section
        // list.
        val back = getString(R.string.settings_back) to { showSection(SETTINGS) }
        // Each row is a label with its action, and info rows get a no-op. Every section except the
        // list ends with back, and with no playlists a single info row stands before back.
        when (key) {
            "playback" -> paintPanel(getString(R.string.settings_playback), listOf(
                getString(R.string.settings_audio_lang, language(prefs.audioLanguage)) to { editLanguage(true) },
                getString(R.string.settings_subs_lang, language(prefs.subtitleLanguage)) to { editLanguage(false) },
                getString(R.string.settings_language_note) to InfoRowNoop,
                back,
            ))
            "parental" -> paintPanel(getString(R.string.settings_parental), listOf(
                // Changing a PIN asks for the current one first, as SettingsActivity does.
                getString(if (prefs.hasPin()) R.string.settings_pin_change else R.string.settings_pin_set) to {
                    // The new-PIN pad starts from a fresh empty buffer, so it is painted in full
                    // rather than as a digit update.
                    Dialogs.withPin(activity, prefs) { showPinPad(getString(R.string.pin_new), StringBuilder()) }
                },
                getString(R.string.hidden_groups) to { Dialogs.withPin(activity, prefs) { showHiddenGroups() } },
                getString(R.string.hidden_channels) to { Dialogs.withPin(activity, prefs) { showHiddenChannels() } },
                back,
            ))
            "playlists" -> paintPanel(getString(R.string.settings_playlists),
                prefs.playlists().map<PlaylistSource, Pair<String, () -> Unit>> { source ->
                    source.name + "\n" + (source.epgUrl ?: getString(R.string.playlist_epg)) to { editPlaylistEpg(source) }
                }.ifEmpty { listOf(getString(R.string.no_playlists) to InfoRowNoop) } + back,
            )
            else -> paintPanel(getString(R.string.settings_title), listOf(
                getString(R.string.settings_playback) to { showSection("playback") },
                getString(R.string.settings_parental) to { showSection("parental") },
                getString(R.string.settings_playlists) to { showSection("playlists") },
            ))
        }
    }

    /**
     * Paints the PIN pad: the digits entered so far, keys 0-9, delete and OK, and close. While the
     * same pad is showing only its digits are repainted, so the focus stays on the key pressed.
     */
    fun showPinPad(title: String, entered: StringBuilder) {
        // Example: two digits entered give ●●○○.
        val dots = "●".repeat(entered.length) + "○".repeat(4 - entered.length)
        // Identity, not content: the same buffer means the same pad is up, so only the dots row
        // (child 0) changes and the pressed key keeps the focus.
        if (padEntered === entered) {
            (settingsList.getChildAt(0) as TextView).text = dots
            return
        }
        // paintPanel clears padEntered, so it is set again after the dots row is painted.
        paintPanel(title, listOf(dots to InfoRowNoop))
        padEntered = entered
        // Each line holds three keys of equal weight sharing the panel's width.
        for (keys in PIN_KEYS) {
            val line = LinearLayout(activity)
            for (key in keys) {
                val label = if (key == "OK") activity.getString(android.R.string.ok) else key
                // Each key gets its own action bound to this buffer and title, so its presses land
                // in the buffer on screen.
                line.addView(row(label, PinPadKeyAction(key, entered, this, title)),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            settingsList.addView(line)
        }
        settingsList.addView(row(getString(R.string.close), PinPadCloseAction(this)))
        // Child 1 is the first key line, so the focus starts on a key rather than on the dots row.
        settingsList.getChildAt(1).requestFocus()
    }

    /** Channels hidden one by one in the active playlist; choosing one shows it again. */
    fun showHiddenChannels() {
        // Without an active playlist, a notice is shown and no panel is painted.
        val pid = prefs.activePlaylistId ?: return Notices.show(activity, getString(R.string.no_active_playlist))
        val labels = prefs.hiddenChannelLabels(pid)
        // Rows are sorted by id, not by label.
        val rows = prefs.hiddenChannelIds(pid).sorted().map<String, Pair<String, () -> Unit>> { id ->
            // A channel with no stored label is listed by its id.
            (labels[id] ?: id) to {
                // The same id fallback is passed as the label when unhiding.
                prefs.setHiddenChannel(pid, id, labels[id] ?: id, false)
                // The lists are rebuilt first, then the panel is repainted without the restored
                // channel.
                reloadLists()
                showHiddenChannels()
            }
        }
        // The message row stays on top, and with nothing hidden a single info row replaces the
        // list.
        paintPanel(getString(R.string.hidden_channels),
            listOf(getString(R.string.hidden_channels_message) to HiddenChannelsNoop) +
                rows.ifEmpty { listOf(getString(R.string.hidden_channels_none) to HiddenChannelsNoop) } +
                (getString(R.string.settings_back) to { showSection("parental") }))
    }

    /** Hidden groups of the active playlist; choosing one shows it again. */
    fun showHiddenGroups() {
        val pid = prefs.activePlaylistId ?: return Notices.show(activity, getString(R.string.no_active_playlist))
        // Sorted by group name; each row restores that one group.
        val rows = prefs.groupPrefs(pid).hidden.sorted().map<String, Pair<String, () -> Unit>> { group ->
            group to {
                // Read again at click time, so the copy starts from the stored prefs rather than
                // those read when the panel was painted.
                val groups = prefs.groupPrefs(pid)
                prefs.saveGroupPrefs(pid, groups.copy(hidden = groups.hidden - group))
                reloadLists()
                showHiddenGroups()
            }
        }
        paintPanel(getString(R.string.hidden_groups),
            listOf(getString(R.string.hidden_groups_message) to HiddenGroupsNoop) +
                rows.ifEmpty { listOf(getString(R.string.hidden_none) to HiddenGroupsNoop) } +
                (getString(R.string.settings_back) to { showSection("parental") }))
    }

    /**
     * One row per channel, in the order of [channels]: number, logo and name, then the programmes
     * of the guide window. A row plays its channel fullscreen when clicked or touched.
     */
    inner class GuideRows : RecyclerView.Adapter<GuideRows.VH>() {
        override fun getItemCount() = channels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(activity.layoutInflater.inflate(R.layout.item_guide_row, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val channel = channels[position]
            // Number and logo visibility follow the prefs at every full bind; onStart rebinds all
            // rows so changes made elsewhere show.
            holder.number.visibility = if (prefs.showChannelNumbers) View.VISIBLE else View.GONE
            // The label comes from the whole list and the position, not from the channel alone.
            holder.number.text = ChannelNumbers.label(channels, position)
            holder.logo.visibility = if (prefs.showLogos) View.VISIBLE else View.GONE
            // Logos are loaded only while they are shown.
            if (prefs.showLogos) ChannelLogos.bind(holder.logo, channel.logo, channel.name)
            holder.name.text = channel.name
            paintStrip(holder, channel)
        }

        /** A [STRIP] payload repaints only the programmes, for a new guide, window or minute. */
        override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
            // Any other payload, or none, falls back to a full bind.
            if (STRIP in payloads) paintStrip(holder, channels[position]) else onBindViewHolder(holder, position)
        }

        private fun paintStrip(holder: VH, channel: Channel) {
            // Each paint reads the current guide index, window start and clock, so a new guide,
            // cursor step or minute needs only this.
            holder.strip.programmes = EpgSession.index.timeline(channel)
            holder.strip.windowStart = windowStart()
            holder.strip.nowMs = System.currentTimeMillis()
            holder.strip.invalidate()
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val number: TextView = view.findViewById(R.id.guide_number)
            val logo: ImageView = view.findViewById(R.id.guide_logo)
            val name: TextView = view.findViewById(R.id.guide_name)
            val strip: GuideRowView = view.findViewById(R.id.guide_strip)

            init {
                // The row height comes from TvMetrics, scaled by density.
                view.layoutParams.height = TvMetrics.row(density)
                // The row is the channels column and its strip the guide column.
                view.isFocusable = true
                strip.isFocusable = true
                strip.emptyTitle = getString(R.string.tv_no_info)
                // One handler serves both the strip's pick and the row's click, given the holder's
                // adapter position at click time.
                val click = GuideRowPreviewClick(this@TvHome, this)
                strip.onPick = click
                view.setOnClickListener { click(bindingAdapterPosition) }
                // The scale follows the strip's width at every layout, not only the first (which may be 0 px).
                strip.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                    strip.pxPerMin = TvMetrics.pxPerMin(right - left); strip.invalidate()
                }
            }
        }
    }

    /** Which column holds the focus; null outside the rail and the live columns. */
    private fun column(): TvColumn? = when {
        // The rail is checked first, so it is found even while the live area is hidden.
        rail.hasFocus() -> TvColumn.RAIL
        live.visibility != View.VISIBLE -> null
        groupsList.hasFocus() -> TvColumn.GROUPS
        // The strip check comes before hasFocus, since a focused strip also puts the focus inside
        // guideList.
        guideList.findFocus()?.id == R.id.guide_strip -> TvColumn.EPG
        guideList.hasFocus() -> TvColumn.CHANNELS
        else -> null
    }

    private fun focusColumn(to: TvColumn) {
        // A focused position outside the rows falls back to row 0.
        val row = guideList.focusedPosition.takeIf { it in channels.indices } ?: 0
        when (to) {
            TvColumn.RAIL -> activity.findViewById<View>(markedNav()).requestFocus()
            // Off the live surface the column after the rail is whatever shows.
            TvColumn.GROUPS -> when {
                // With a panel open, the column after the rail is the panel.
                panel != null -> panel?.requestFocus()
                activity.showingPosters() -> browseRows.requestFocus()
                else -> groupsList.focusPosition(activity.selectedGroupPosition())
            }
            TvColumn.CHANNELS, TvColumn.EPG -> {
                // Set before focusPosition, which is then given the same row for either column.
                guideList.childFocusId = if (to == TvColumn.EPG) R.id.guide_strip else View.NO_ID
                guideList.focusPosition(row)
            }
        }
    }

    /** OK on a row: a preview first (unless the setting opens fullscreen at once), then fullscreen. */
    private fun okOnChannel(): Boolean {
        val row = guideList.focusedPosition
        val channel = channels.getOrNull(row) ?: return false
        // decide gets whether this row is already in the preview, and the setting for going
        // fullscreen at once.
        when (PlaybackOk.decide(row == previewIndex, prefs.okFullscreenImmediately)) {
            PlaybackOk.Action.PREVIEW -> {
                previewIndex = row
                paintPreview()
            }
            PlaybackOk.Action.FULLSCREEN -> {
                // Going fullscreen also moves the preview to this row, so the row is in the
                // preview when the player returns.
                previewIndex = row
                activity.playChannel(channel)
            }
        }
        return true
    }

    /**
     * Plays the previewed channel in the preview when the setting allows it and the licence and the
     * channel's lock would let it play fullscreen; otherwise shows its logo and name.
     */
    private fun paintPreview() {
        // Nothing is painted before a preview is chosen or once its channel has left the list.
        val channel = channels.getOrNull(previewIndex) ?: return
        activity.findViewById<TextView>(R.id.tv_preview_number).text = ChannelNumbers.label(channels, previewIndex)
        val pid = prefs.activePlaylistId
        // The lock is checked only with an active playlist; channels unlocked this session count
        // as open.
        val locked = pid != null &&
            ChannelFilter.channelBlocked(channel, prefs.lockedChannelIds(pid), Session.unlockedChannels)
        val play = prefs.showPreview && !locked && activity.licences.current().allowsPlayback
        // INVISIBLE, unlike GONE, keeps the player's space in the frame while the hold view shows.
        previewView.visibility = if (play) View.VISIBLE else View.INVISIBLE
        activity.findViewById<View>(R.id.tv_preview_hold).visibility = if (play) View.GONE else View.VISIBLE
        activity.findViewById<TextView>(R.id.tv_preview_hold_name).text = channel.name
        ChannelLogos.bind(activity.findViewById(R.id.tv_preview_hold_logo), channel.logo, channel.name)
        player?.let {
            if (play) {
                it.setMediaItem(MediaItem.fromUri(channel.url))
                it.prepare()
                it.playWhenReady = true
            } else {
                // Stops an earlier channel from playing on under the hold view.
                it.stop()
            }
        }
        paintNow()
    }

    /** The previewed channel's programme now, its progress and time left, and the clock. */
    private fun paintNow() {
        val now = System.currentTimeMillis()
        // No preview, or no current programme in the guide, leaves the no-info title and an empty
        // bar.
        val programme = channels.getOrNull(previewIndex)?.let { EpgSession.index.current(it, now) }
        activity.findViewById<TextView>(R.id.tv_now_title).text = programme?.title ?: getString(R.string.tv_no_info)
        val bar = activity.findViewById<ProgressBar>(R.id.tv_now_bar)
        val left = activity.findViewById<TextView>(R.id.tv_now_left)
        if (programme == null) {
            bar.progress = 0
            left.text = ""
        } else {
            // As on the channel rows: the span is at least 1 ms and the elapsed time stays inside it.
            val span = (programme.stopMs - programme.startMs).coerceAtLeast(1L)
            // Example: a programme from 20:00 to 21:00 at 20:15 gives a span of 3,600,000 ms and
            // 900,000 ms elapsed, so progress is 25; 45 minutes remain, shown as 0:45.
            bar.progress = ((now - programme.startMs).coerceIn(0L, span) * 100 / span).toInt()
            val minutes = (programme.stopMs - now).coerceAtLeast(0L) / MINUTE_MS
            // Locale.ROOT keeps ASCII digits whatever the device locale.
            left.text = String.format(Locale.ROOT, "%d:%02d ", minutes / 60, minutes % 60) + getString(R.string.tv_remaining)
        }
        val clock = activity.findViewById<TextView>(R.id.tv_now_time)
        clock.visibility = if (prefs.showClock) View.VISIBLE else View.GONE
        clock.text = Formatters.clock(now)
    }

    /** One titled row of posters per group, in list order; the hero starts on the first poster. */
    private fun paintBrowse() {
        // Groups keep the order in which they first appear in channels.
        val grouped = LinkedHashMap(channels.groupBy { it.group })
        // A new adapter replaces the rows on every rebuild.
        browseRows.adapter = BrowseRowAdapter(grouped.keys.toList(), this, grouped)
        channels.firstOrNull()?.let { paintHero(it) }
    }

    /** The guide window starts at the last half hour; each step of the cursor is half an hour later. */
    private fun windowStart(): Long =
        GuideNavigator.floorHalfHour(System.currentTimeMillis()) + cursor.steps * STEP_MS

    /** Leaving the search panel clears the query, so the lists return to the group's channels. */
    private fun open(next: View?) {
        panel = next
        val search = activity.findViewById<EditText>(R.id.search)
        // The query is cleared only when it is non-empty and the search panel is not the one
        // opening.
        if (next !== searchPanel && search.text.isNotEmpty()) search.setText("")
        paintSurface()
    }

    private fun openTab(tab: String) {
        open(null)
        activity.selectTab(tab)
    }

    /** Settings locked behind the PIN ask for it first, as MainActivity does for SettingsActivity. */
    private fun openSettings() {
        // When the gate allows, the list opens directly; otherwise the PIN dialog runs first and,
        // on success, marks settings unlocked for this session.
        if (ParentalGate.allowSettings(prefs.hasPin(), prefs.settingsLocked, Session.settingsUnlocked)) {
            showSection(SETTINGS)
            return
        }
        Dialogs.withPin(activity, prefs) {
            Session.settingsUnlocked = true
            showSection(SETTINGS)
        }
    }

    /** Shows the open panel, else the posters or the live area, and marks its rail item. */
    private fun paintSurface() {
        // An open panel comes first, then the posters, then the live area; every other surface is
        // hidden.
        val surface = panel ?: if (activity.showingPosters()) browse else live
        for (view in listOf(live, browse, searchPanel, settingsPanel)) {
            view.visibility = if (view === surface) View.VISIBLE else View.GONE
        }
        val marked = markedNav()
        for (id in NAV_IDS) activity.findViewById<View>(id).isSelected = id == marked
    }

    /**
     * Panels win over the tab, and with posters showing, MainActivity names the rail item to mark.
     */
    private fun markedNav(): Int = when {
        panel === searchPanel -> R.id.nav_search
        panel === settingsPanel -> R.id.nav_settings
        activity.showingPosters() -> activity.posterNav()
        else -> R.id.nav_tv
    }

    private fun paintRail(expanded: Boolean) {
        rail.layoutParams.width = TvMetrics.rail(expanded, density)
        rail.requestLayout()
        // Labels show only while the rail is expanded.
        for (id in NAV_LABEL_IDS) activity.findViewById<View>(id).visibility = if (expanded) View.VISIBLE else View.GONE
    }

    /** Rebuilds the groups and rows of the tab showing, after a hidden group or channel comes back. */
    private fun reloadLists() {
        // Selecting the showing tab again rebuilds its lists; a posters screen maps back to films
        // or series by its rail item.
        activity.selectTab(when {
            !activity.showingPosters() -> MainActivity.TAB_LIVE
            activity.posterNav() == R.id.nav_shows -> MainActivity.TAB_SERIES
            else -> MainActivity.TAB_FILMS
        })
    }

    private fun paintPanel(title: String, rows: List<Pair<String, () -> Unit>>) {
        // Any full panel repaint ends the PIN pad's digit-only updates.
        padEntered = null
        activity.findViewById<TextView>(R.id.tv_settings_title).text = title
        settingsList.removeAllViews()
        for ((label, action) in rows) settingsList.addView(row(label, action))
        // getChildAt(0) is null for an empty list, so nothing takes the focus then.
        settingsList.getChildAt(0)?.requestFocus()
    }

    private fun row(label: String, action: () -> Unit): TextView = TextView(activity).apply {
        text = label
        setTextAppearance(R.style.Text_Panda_Body)
        setBackgroundResource(R.drawable.bg_item)
        // 12 dp in pixels: at density 2.0 that is 24 px on each side.
        val pad = (12 * density).toInt()
        setPadding(pad, pad, pad, pad)
        isFocusable = true
        isClickable = true
        setOnClickListener { action() }
    }

    private fun editLanguage(audio: Boolean) {
        // The field starts from the stored code for audio or subtitles, and EditLanguageCallback
        // is told which of the two it edits.
        Dialogs.text(
            activity, getString(if (audio) R.string.opt_audio else R.string.opt_subtitles), null,
            if (audio) prefs.audioLanguage else prefs.subtitleLanguage, null, InputType.TYPE_CLASS_TEXT,
            EditLanguageCallback(audio, this),
        )
    }

    private fun editPlaylistEpg(source: PlaylistSource) {
        Dialogs.text(
            activity, getString(R.string.playlist_epg), source.name, source.epgUrl.orEmpty(),
            getString(R.string.playlist_epg_hint), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            EditPlaylistEpgCallback(source, this),
        )
    }

    /**
     * A blank code is shown as the device language.
     */
    private fun language(code: String) = code.ifBlank { getString(R.string.lang_device) }

    private fun getString(id: Int, vararg args: Any): String = activity.getString(id, *args)

    private companion object {
        // A key that no showSection branch names, so it paints the section list.
        const val SETTINGS = "settings"
        // The payload that limits a guide row bind to its programme strip.
        const val STRIP = "strip"
        const val MINUTE_MS = 60_000L
        // One guide step: 30 minutes, or 1,800,000 ms.
        const val STEP_MS = 30 * MINUTE_MS
        val NAV_IDS = intArrayOf(R.id.nav_tv, R.id.nav_movies, R.id.nav_shows, R.id.nav_search, R.id.nav_recordings, R.id.nav_settings)
        val NAV_LABEL_IDS = intArrayOf(
            R.id.nav_tv_label, R.id.nav_movies_label, R.id.nav_shows_label, R.id.nav_search_label,
            R.id.nav_recordings_label, R.id.nav_settings_label,
        )
        // Four lines of three keys, the last holding delete, 0 and OK; the OK label is replaced by
        // the system's OK text.
        val PIN_KEYS = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("⌫", "0", "OK"))
    }
}
