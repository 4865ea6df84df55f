package app.zenrinia

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The home screen: a side-by-side browser for live TV, with group tabs and search, plus movies and
 * series reached from a content bar that appears only for Xtream sources.
 */
class MainActivity : AppCompatActivity() {
    internal lateinit var prefs: Prefs
    private lateinit var repo: PlaylistRepository
    internal lateinit var licences: LicenceRepository
    private lateinit var epgRepo: EpgRepository

    private lateinit var channelsView: RecyclerView
    private lateinit var groupsView: RecyclerView
    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var groupAdapter: GroupAdapter

    /** Present only on layouts with the TV rail; null elsewhere. */
    internal var television: TvHome? = null

    /** The full list for each tab, before group/search filtering. */
    private var catalogLive: List<Channel> = emptyList()
    private var catalogFilms: List<Channel> = emptyList()
    private var catalogSeries: List<SeriesShow> = emptyList()

    /** First non-empty plot line per series row id, shown as its subtitle. */
    private val seriesPlots = HashMap<String, String>()

    /** Which content tab is showing. One of the TAB_* constants. */
    private var tab = TAB_LIVE

    private lateinit var searchBox: EditText
    private lateinit var statusText: TextView
    private lateinit var epgStatus: TextView
    private lateinit var progress: ProgressBar

    /** The Live / Movies / TV Shows switch; shown only for Xtream playlists. */
    private lateinit var tabs: View
    private lateinit var tabLive: TextView
    private lateinit var tabFilms: TextView
    private lateinit var tabSeries: TextView
    private lateinit var licenceBanner: TextView
    private var selectedGroup = "__all__"
    private var query = ""

    /** Holds the latest focused group until the debounce delay has passed. */
    private val groupFocus = GroupFocus()
    private val groupFocusHandler = Handler(Looper.getMainLooper())
    /**
     * A null from poll means no focused group is ready to apply, so nothing happens. Otherwise the
     * group is applied as an explicit choice, which takes the non-debounced path.
     */
    private val applyFocusedGroup = Runnable {
        val key = groupFocus.poll(SystemClock.uptimeMillis()) ?: return@Runnable
        requestGroup(key, fromFocus = false)
    }
    private var licenceChecked = false

    /** Search-result programmes keyed by fake channel id, for [openChannel]. */
    private val searchProgrammes = HashMap<String, Pair<Channel?, Programme>>()
    /** Set when the next list should show the last-watched channel. */
    private var restoreLastOnNextList = false
    /** The last-channel restore happens once per screen, not once per load. */
    private var restoredLast = false
    private var startupApplied = false

    /** true while the phone nav selection is set in code, so its listener ignores it. */
    private var navGuard = false

    /** Guards against the first-run wizard stacking if load() re-enters before it appears. */
    private var promptedForPlaylist = false

    /** Monotonic id of the current load, so a slower earlier load can never overwrite a newer one. */
    private var loadGen = 0

    /** The in-flight catalogue load; cancelled when a reload is triggered. */
    private var loadJob: Job? = null

    /** The in-flight EPG load; cancelled when a reload is triggered. */
    private var epgJob: Job? = null

    /** Channel id to focus in the guide after the next applyFilter. Null once used. */
    private var pendingGuideFocus: String? = null

    private val playlistScreen = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (it.resultCode == RESULT_OK) load(forceRefresh = false) }

    private val onboardingScreen = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (it.resultCode == RESULT_OK) load(forceRefresh = true) }

    private val settingsScreen = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (it.resultCode == RESULT_OK) load(forceRefresh = false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareWindow()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = Prefs(this)
        repo = PlaylistRepository(this)
        epgRepo = EpgRepository(this)

        groupsView = findViewById(R.id.groups)
        channelsView = findViewById(R.id.channels)
        searchBox = findViewById(R.id.search)
        statusText = findViewById(R.id.status)
        epgStatus = findViewById(R.id.epg_status)
        progress = findViewById(R.id.progress)
        tabs = findViewById(R.id.content_tabs)
        tabLive = findViewById(R.id.tab_live)
        tabFilms = findViewById(R.id.tab_films)
        tabSeries = findViewById(R.id.tab_series)
        licenceBanner = findViewById(R.id.licence_banner)
        licences = LicenceRepository(this, prefs)
        licenceBanner.setOnClickListener { startActivity(Intent(this, LicenceActivity::class.java)) }

        groupAdapter = GroupAdapter(
            { item, fromFocus -> requestGroup(item.key, fromFocus) },
            { onGroupAction(it) }
        )
        channelAdapter = ChannelAdapter(
            { channel -> prefs.activePlaylistId?.let { id -> prefs.isFavorite(id, channel.id) } == true },
            { subtitleFor(it) },
            { if (tab == TAB_FILMS || it.kind == "vod") openDetails(it) else openChannel(it) },
            { onChannelAction(it) }
        )

        groupsView.layoutManager = LinearLayoutManager(this)
        groupsView.adapter = groupAdapter
        groupsView.itemAnimator = null

        channelsView.layoutManager = LinearLayoutManager(this)
        channelsView.adapter = channelAdapter
        // Remove change animations: rebuilding the list (EPG arrival, favorite toggle) swaps row
        // contents via crossfade, which reads as flicker. Rows update in place instead.
        channelsView.itemAnimator = null

        searchBox.addTextChangedListener(object : TextWatcher {
            // Every edit filters the list again right away.
            override fun afterTextChanged(s: Editable?) { query = s?.toString().orEmpty(); applyFilter() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        findViewById<View>(R.id.btn_refresh).setOnClickListener { load(forceRefresh = true) }
        findViewById<View>(R.id.btn_guide).setOnClickListener { openGuide() }
        findViewById<View>(R.id.btn_playlist).setOnClickListener { playlistScreen.launch(Intent(this, PlaylistsActivity::class.java)) }
        findViewById<View?>(R.id.btn_settings)?.setOnClickListener { openSettings() }

        // Phone-only bottom tab bar; absent on TV/tablet where the top header carries these.
        findViewById<BottomNavigationView?>(R.id.phone_nav)?.let { nav ->
            // Phone only: turn the group column into a horizontal, scrollable shelf under the bar.
            groupsView.layoutManager = LinearLayoutManager(
                this, RecyclerView.HORIZONTAL, false
            )
            nav.setOnItemSelectedListener { item ->
                if (navGuard) return@setOnItemSelectedListener true
                // The guard stays up while selectTab runs. selectTab calls markPhoneNav, which
                // sets the bar's selection and would otherwise re-enter this listener.
                navGuard = true
                when (item.itemId) {
                    R.id.phone_nav_movies -> selectTab(TAB_FILMS)
                    R.id.phone_nav_shows -> selectTab(TAB_SERIES)
                    R.id.phone_nav_recordings -> {
                        startActivity(Intent(this, RecordingsActivity::class.java))
                        // Recordings and Settings open other screens and are not tabs. After this
                        // listener accepts the tap, the post puts the bar back on the tab still
                        // showing.
                        nav.post { markPhoneNav(navForTab()) }
                    }
                    R.id.phone_nav_settings -> {
                        openSettings()
                        nav.post { markPhoneNav(navForTab()) }
                    }
                    else -> selectTab(TAB_LIVE)
                }
                navGuard = false
                true
            }
            // Starts the bar on the live TV item.
            nav.selectedItemId = R.id.phone_nav_tv
        }

        tabLive.setOnClickListener { selectTab(TAB_LIVE) }
        tabFilms.setOnClickListener { selectTab(TAB_FILMS) }
        tabSeries.setOnClickListener { selectTab(TAB_SERIES) }

        // Screenshot mode navigates before loading, so skip load/prompt/update dialogs.
        if (!holdForScreenshot) {
            load(forceRefresh = false)
            UpdateFlow.check(this, false)
        }

        // Android 13+ needs a runtime grant before notifications can be posted.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS), 44
                )
            }
        } catch (cause: Throwable) {
            CrashLog.record(this, cause) // never let a notification prompt crash the home screen
        }

        // Attach TV components only when the TV rail is present.
        if (findViewById<View?>(R.id.tv_rail) != null) {
            television = TvHome(this).also { it.attach() }
        }
    }

    override fun onStart() {
        super.onStart()
        television?.onStart()
    }

    override fun onStop() {
        television?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        television?.release()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The channel played last, to focus once the list is back.
        pendingGuideFocus = Session.restoreGuideChannelId
        Session.restoreGuideChannelId = null
        // Resync the phone nav after returning from Settings/Playlists, which it opens without
        // marking. A marked item is a no-op, so this cannot loop through the listener.
        markPhoneNav(navForTab())
        // Redraw favourites/recents in case they changed in the player.
        if (channelsForTab().isNotEmpty()) {
            rebuildGroups()
            applyFilter()
        }
        // Show the current licence state at once, then refresh it when due.
        showLicenceBanner(licences.current())
        // The licence is refreshed on the first resume, then only when licences.due() says a
        // refresh is due.
        if (licenceChecked && !licences.due()) return
        licenceChecked = true
        lifecycleScope.launch {
            try {
                val refresh = withContext(Dispatchers.IO) { fetchLicenceRefresh() }
                showLicenceBanner(refresh.decision)
            } catch (cause: CancellationException) {
                // A cancelled licence check, such as when the screen is destroyed, must propagate
                // rather than be logged as a crash.
                throw cause
            } catch (t: Throwable) {
                CrashLog.record(this@MainActivity, t)
            }
        }
    }

    /** Fetches the active playlist (honouring the freshness rules), then renders the current tab. */
    private fun load(forceRefresh: Boolean) {
        val playlist = prefs.activePlaylist()
        if (playlist == null) {
            // No active playlist: adopt the first saved one that looks loaded.
            val recovered = prefs.playlists().firstOrNull { prefs.playlistLooksLoaded(this, it.id) }
            // The recovered playlist becomes active, so the second call takes the normal load path
            // and does not come back here.
            if (recovered != null) {
                prefs.activePlaylistId = recovered.id
                load(forceRefresh)
                return
            }
            catalogLive = emptyList(); catalogFilms = emptyList(); catalogSeries = emptyList()
            tabs.visibility = View.GONE
            rebuildGroups()
            channelAdapter.submitList(emptyList())
            statusText.text = getString(R.string.no_playlist)
            epgStatus.text = ""
            setBusy(false)
            // First run: walk the user into adding a list instead of leaving a dead-end message.
            // Skipped in screenshot mode, where the onboarding dialog would cover the screens to shoot.
            if (!promptedForPlaylist && !holdForScreenshot) {
                // The flag stops the first-run wizard from being launched twice if load() runs
                // again before it appears.
                promptedForPlaylist = true
                onboardingScreen.launch(Intent(this, OnboardingActivity::class.java))
            }
            return
        }

        // A newer load id lets an older, slower load discard its results if it finishes late.
        val generation = ++loadGen
        setBusy(true)
        statusText.text = ""
        // Cancel any load still running so it cannot feed the new screen.
        loadJob?.cancel()
        epgJob?.cancel()

        // lifecycleScope cancels this whenever the Activity is destroyed, so a fetch can never keep
        // touching views after the screen has gone.
        loadJob = lifecycleScope.launch {
            try {
                val refresh = forceRefresh || prefs.updatePlaylistOnStart
                val playlistCatalog = repo.load(
                    playlist, refresh, prefs.playlistMaxAgeMs(), prefs.userAgent, prefs.streamExtension
                )
                // The fetch above suspends, so another load may have started meanwhile. A stale
                // generation drops its catalogue here, so a slow earlier load never overwrites a
                // newer one.
                if (generation != loadGen) return@launch
                catalogLive = playlistCatalog.live
                catalogFilms = playlistCatalog.films
                catalogSeries = playlistCatalog.series
                seriesPlots.clear()
                for (show in playlistCatalog.series) {
                    // The subtitle is the first non-blank plot line, trimmed. For example, a plot
                    // of "\n  Pilot episode\nMore" gives "Pilot episode".
                    val line = show.plot?.lineSequence()?.map { it.trim() }
                        ?.firstOrNull { it.isNotEmpty() }
                    // The key uses the same "series:" prefix as toChannel, so subtitleFor finds it
                    // by row id. The line is cut to at most 80 characters.
                    if (!line.isNullOrBlank()) seriesPlots["series:" + show.id] = line.take(80)
                }
                val isXtream = playlist.type == "xtream"
                tabs.visibility = if (isXtream) View.VISIBLE else View.GONE
                // Non-Xtream playlists hide the tab bar, so the screen is forced back to Live.
                // Otherwise it could stay stuck on a poster tab it cannot leave.
                if (!isXtream && tab != TAB_LIVE) selectTab(TAB_LIVE)
                styleTabs()

                // Share the catalogue's guide urls with the player.
                EpgSession.urls = playlistCatalog.epgUrls
                EpgSession.playlistId = playlist.id
                prefs.setLastEpgUrls(playlist.id, playlistCatalog.epgUrls)
                // Cache the counts the playlist card shows.
                PlaylistStats.remember(prefs, playlist.id, playlistCatalog)

                // A protected group goes back to "All channels" on a fresh load, unless its PIN
                // was entered this session.
                if (selectedGroup in prefs.groupPrefs(playlist.id).locked &&
                    selectedGroup !in Session.unlockedGroups) {
                    selectedGroup = "__all__"
                }
                rebuildGroups()
                applyFilter()
                if (channelsForTab().isNotEmpty()) {
                    // The last-channel restore is armed at most once per screen. The flag is set
                    // before revealAllChannels because its applyFilter is the list that consumes
                    // it.
                    if (!restoredLast && prefs.openLastChannel) {
                        restoredLast = true
                        restoreLastOnNextList = true
                    }
                    revealAllChannels()
                }
                // This runs after revealAllChannels, so a startup tab chosen in settings wins over
                // the live list just shown.
                applyStartupScreen()

                // The guide is loaded only after the catalogue, because it reads the
                // EpgSession.urls set above.
                val forceEpg = forceRefresh || prefs.updateEpgOnStart
                loadEpg(forceEpg)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a reload, or the screen closing, ends the coroutine
                // quietly. It is never shown as a load error or written to the crash log.
                throw cancelled
            } catch (t: Throwable) {
                // Only react if this is still the current load. Errors that are not Exceptions
                // also go to the crash log.
                if (generation != loadGen) return@launch
                if (t !is Exception) CrashLog.record(this@MainActivity, t)
                // Running out of memory gets its own wording without the generic "load failed"
                // wrapper, because its exception text would be meaningless to the user.
                val detail = if (t is OutOfMemoryError) getString(R.string.load_too_large)
                    else t.message ?: t.javaClass.simpleName
                val message = if (t is OutOfMemoryError) detail else getString(R.string.load_failed, detail)
                // A failed reload must never blank out a list that was already on screen.
                if (catalogLive.isEmpty() && catalogFilms.isEmpty() && catalogSeries.isEmpty()) {
                    statusText.text = message
                } else {
                    Toast.makeText(
                        this@MainActivity, message, Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // Only the current load hides the spinner. A cancelled or outdated load reaching
                // this point must not clear the busy state of the load that replaced it.
                if (generation == loadGen) setBusy(false)
            }
        }
    }

    /** Fetches the guide for the already-loaded channel list and shows initial now/next subtitles. */
    private fun loadEpg(forceEpg: Boolean) {
        val playlist = prefs.activePlaylist() ?: return
        val urls = EpgSession.urls
        // With no guide urls, the index is reset to empty. Guide data from a previously active
        // playlist then cannot label this playlist's channels.
        if (urls.isEmpty()) {
            EpgSession.loading = false
            EpgSession.index = EpgIndex.EMPTY
            epgStatus.text = ""
            television?.refreshGuide()
            return
        }
        EpgSession.loading = true
        epgStatus.text = getString(R.string.epg_loading)
        television?.refreshGuide()
        // Any earlier guide fetch is cancelled, so two fetches never race to set EpgSession.index.
        epgJob?.cancel()
        epgJob = lifecycleScope.launch {
            try {
                val index = epgRepo.load(
                    playlist.id,
                    urls,
                    forceEpg,
                    prefs.epgMaxAgeMs(),
                    prefs.userAgent,
                    prefs.epgPastDays,
                    prefs.epgOffsetHours
                )
                EpgSession.loading = false
                EpgSession.index = index
                epgStatus.text = if (index.isEmpty) getString(R.string.epg_empty) else ""
                // Only the live tab shows programme subtitles. subtitleFor reads the guide only
                // for channels whose kind is "live".
                if (tab == TAB_LIVE) channelAdapter.refreshSubtitles()
                television?.refreshGuide()
            } catch (cancelled: CancellationException) {
                // Rethrown for the same reason as in load(): a cancelled guide fetch is not a
                // failure.
                throw cancelled
            } catch (t: Throwable) {
                if (t !is Exception) CrashLog.record(this@MainActivity, t)
                val detail = if (t is OutOfMemoryError) getString(R.string.load_too_large)
                    else t.message ?: t.javaClass.simpleName
                EpgSession.loading = false
                television?.refreshGuide()
                epgStatus.text = getString(R.string.epg_failed, detail)
            }
        }
    }

    /** The full list behind the selected top-level media tab. */
    private fun channelsForTab(): List<Channel> = when (tab) {
        TAB_FILMS -> catalogFilms
        // Series are turned into rows afresh on every call, with ids of the form "series:<id>".
        TAB_SERIES -> catalogSeries.map { it.toChannel() }
        else -> catalogLive
    }

    /** A series shown as a channel row, keyed "series:<id>". */
    private fun SeriesShow.toChannel(): Channel = Channel(
        "series:" + id, name, "", cover, category,
        tvgId = null, streamId = id, kind = "series", plot = plot
    )

    /** The current tab's channels after hidden and locked rules, before group and search filtering. */
    private fun accessible(): List<Channel> {
        val playlistId = prefs.activePlaylistId ?: return emptyList()
        val groups = prefs.groupPrefs(playlistId)
        return ChannelFilter.accessible(
            channelsForTab(), groups.hidden, groups.locked, Session.unlockedGroups,
            prefs.hiddenChannelIds(playlistId)
        )
    }

    /** Rebuilds the group column for the current tab (All / Favorites / Recent / provider groups). */
    internal fun rebuildGroups() {
        val playlistId = prefs.activePlaylistId
        val rows = GroupOrganiser.build(
            channelsForTab(),
            playlistId?.let { prefs.favoriteIds(it) } ?: emptySet(),
            playlistId?.let { prefs.recentIds(it) } ?: emptyList(),
            playlistId?.let { prefs.groupPrefs(it) } ?: GroupPrefs(),
            Session.unlockedGroups,
            GroupLabels(
                getString(R.string.group_all),
                getString(R.string.group_favorites),
                getString(R.string.group_recent),
                getString(R.string.group_locked_suffix)
            ),
            playlistId?.let { prefs.hiddenChannelIds(it) } ?: emptySet(),
            playlistId?.let { prefs.favouriteLists(it) } ?: emptyList()
        )
        // If the open group is no longer in the list, snap back to "All channels".
        if (rows.none { it.key == selectedGroup }) selectedGroup = "__all__"
        groupAdapter.setSelectedKey(selectedGroup)
        groupAdapter.submitList(rows)
    }

    /** Re-renders the channel list from the current group and the search query. */
    internal fun applyFilter() {
        searchProgrammes.clear()
        val active = prefs.activePlaylistId
        val favouriteLists = active?.let { prefs.favouriteLists(it) }.orEmpty()
        // Any non-blank query searches the whole library and ignores the selected group.
        val list = if (query.trim().isNotEmpty()) {
            globalSearch()
        } else {
            ChannelFilter.inGroup(
                accessible(),
                selectedGroup,
                active?.let { prefs.favoriteIds(it) }.orEmpty(),
                active?.let { prefs.recentIds(it) }.orEmpty(),
                "",
                favouriteLists
            )
        }
        // The last-channel restore applies to one list only.
        val restore = restoreLastOnNextList
        restoreLastOnNextList = false
        // The callback runs once the new list is committed, so the TV guide and focus work on the
        // new rows and not the old ones.
        channelAdapter.submitList(list) {
            television?.refreshGuide()
            if (restore) prefs.lastChannelId?.let { television?.previewChannel(it) }
            val pending = pendingGuideFocus
            if (pending != null) {
                pendingGuideFocus = null
                television?.focusChannel(pending)
            }
        }

        val pool = channelsForTab()
        // The order of these cases matters. An empty tab reports its own message before a "no
        // matches" or "empty group" message could apply.
        statusText.text = when {
            pool.isEmpty() && tab == TAB_FILMS -> getString(R.string.films_empty)
            pool.isEmpty() && tab == TAB_SERIES -> getString(R.string.series_list_empty)
            pool.isEmpty() && prefs.activePlaylist() != null -> getString(R.string.empty_playlist)
            list.isEmpty() && query.isNotBlank() -> getString(R.string.no_matches)
            list.isEmpty() && pool.isNotEmpty() -> getString(R.string.group_empty)
            else -> ""
        }
    }

    // On TV, keys that move between the group and channel columns go to TvHome first.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (television?.handleColumnKey(event) == true) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (television?.handleColumnKey(event) == true) return true
        return super.onKeyDown(keyCode, event)
    }

    /**
     * An out-of-range position gives a count of 0 instead of throwing.
     */
    internal fun groupCountAt(position: Int): Int = groupAdapter.currentList.getOrNull(position)?.count ?: 0

    internal fun selectedGroupPosition(): Int =
        groupAdapter.currentList.indexOfFirst { it.key == selectedGroup }.coerceAtLeast(0)

    /**
     * Selects the group [key]. Focus changes are debounced; locked groups ask for the PIN.
     */
    internal fun requestGroup(key: String, fromFocus: Boolean) {
        val playlistId = prefs.activePlaylistId
        val isLocked = playlistId != null &&
            key in prefs.groupPrefs(playlistId).locked && key !in Session.unlockedGroups
        // The built-in All, Favourites and Recent rows are never treated as locked, even if their
        // key appears in the locked set.
        val isSpecial = key == "__all__" || key == "__favorites__" || key == "__recent__"

        if (fromFocus) {
            // Moving focus over a locked group never opens the PIN dialog. The highlight is put
            // back on the group still open.
            if (isLocked && !isSpecial) {
                groupAdapter.setSelectedKey(selectedGroup)
                return
            }
            // Every focus move restarts the 150 ms delay, so only the group that focus rests on is
            // applied. For example, focus moves at 0, 100 and 200 ms cause a single apply at about
            // 350 ms.
            groupFocus.offer(key, SystemClock.uptimeMillis())
            groupFocusHandler.removeCallbacks(applyFocusedGroup)
            groupFocusHandler.postDelayed(applyFocusedGroup, GroupFocus.DEBOUNCE_MS)
            return
        }

        // An explicit choice cancels any pending focus apply, so a late debounced focus cannot
        // replace what the user picked.
        groupFocusHandler.removeCallbacks(applyFocusedGroup)
        if (isLocked && !isSpecial) {
            groupAdapter.setSelectedKey(selectedGroup)
            if (playlistId != null && !prefs.hasPin()) {
                Toast.makeText(this, R.string.pin_required_first, Toast.LENGTH_LONG).show()
                return
            }
            Dialogs.pin(this, getString(R.string.enter_pin)) { entered ->
                when {
                    // A dismissed PIN dialog leaves the previous group open and re-highlights it.
                    entered == null -> groupAdapter.setSelectedKey(selectedGroup)
                    !prefs.checkPin(entered) -> {
                        Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show()
                        groupAdapter.setSelectedKey(selectedGroup)
                    }
                    else -> {
                        // The unlock lasts for the session, so the same group does not ask again
                        // until Session is cleared.
                        Session.unlockedGroups.add(key)
                        selectedGroup = key
                        groupAdapter.setSelectedKey(key)
                        // The group column is rebuilt because it is built from
                        // Session.unlockedGroups and the group's locked state has just changed.
                        rebuildGroups()
                        applyFilter()
                    }
                }
            }
            return
        }

        selectedGroup = key
        applyFilter()
    }

    /** Long-press a provider group to manage it. Protected actions ask for a PIN first. */
    private fun onGroupAction(item: GroupRow) {
        // Saved favourite lists have their own menu.
        GroupKeys.favListId(item.key)?.let { listId ->
            favouriteListMenu(item, listId)
            return
        }
        if (item.virtual) {
            Toast.makeText(this, R.string.group_fixed, Toast.LENGTH_SHORT).show()
            return
        }
        val playlistId = prefs.activePlaylistId ?: return
        val groups = prefs.groupPrefs(playlistId)
        // The position of each label must match the index handled in the when block below.
        val items = arrayOf(
            getString(R.string.group_rename),
            getString(R.string.group_hide),
            getString(R.string.group_move_up),
            getString(R.string.group_move_down),
            getString(if (item.locked) R.string.group_unlock else R.string.group_lock)
        )
        AlertDialog.Builder(this).setTitle(item.label).setItems(items) { _, which ->
            when (which) {
                0 -> renameGroup(playlistId, groups, item.key)
                1 -> requirePin(HideGroupAction(this, playlistId, groups, item))
                2 -> moveGroup(playlistId, groups, item.key, -1)
                3 -> moveGroup(playlistId, groups, item.key, 1)
                4 -> if (item.locked) requirePin(UnlockGroupAction(this, playlistId, groups, item))
                     else lockGroup(playlistId, groups, item.key)
            }
        }.show()
    }

    private fun renameGroup(playlistId: String, groups: GroupPrefs, key: String) {
        Dialogs.text(
            this, getString(R.string.group_rename_title), null, groups.names[key] ?: key, null,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            RenameGroupCallback(groups, key, this, playlistId)
        )
    }

    internal fun hideGroup(playlistId: String, groups: GroupPrefs, key: String) {
        prefs.saveGroupPrefs(playlistId, groups.copy(hidden = groups.hidden + key))
        if (selectedGroup == key) selectedGroup = "__all__"
        rebuildGroups()
        applyFilter()
    }

    /** Swaps [key] with its neighbour in [delta] direction (-1 up, +1 down) in the chosen order. */
    private fun moveGroup(playlistId: String, groups: GroupPrefs, key: String, delta: Int) {
        // The new order is built from the provider groups as currently displayed, leaving out
        // virtual rows. The saved order therefore follows what the user sees.
        val current = groupAdapter.currentList.filterNot { it.virtual }.map { it.key }
        val next = GroupOrganiser.swap(current, key, delta)
        // Moving the first group up, or the last group down, changes nothing and saves nothing.
        if (next == current) return
        prefs.saveGroupPrefs(playlistId, groups.copy(order = next))
        rebuildGroups()
    }

    private fun lockGroup(playlistId: String, groups: GroupPrefs, key: String) {
        if (!prefs.hasPin()) {
            askNewPin { pin ->
                prefs.setPin(pin); setLocked(playlistId, prefs.groupPrefs(playlistId), key, true)
                Toast.makeText(this, R.string.pin_set, Toast.LENGTH_SHORT).show()
            }
        } else {
            requirePin { setLocked(playlistId, groups, key, true) }
        }
    }

    internal fun setLocked(playlistId: String, groups: GroupPrefs, key: String, locked: Boolean) {
        val next = if (locked) groups.locked + key else groups.locked - key
        // Unlocking also forgets the session unlock, so locking the group again later is not
        // already bypassed.
        if (!locked) Session.unlockedGroups.remove(key)
        prefs.saveGroupPrefs(playlistId, groups.copy(locked = next))
        rebuildGroups()
        applyFilter()
    }

    internal fun requirePin(onOk: () -> Unit) = Dialogs.withPin(this, prefs, onOk)

    internal fun askNewPin(onReady: (String) -> Unit) {
        Dialogs.pin(this, getString(R.string.pin_new)) { first ->
            if (first == null) return@pin
            // A new PIN must be exactly four digits. For example, "1234" is accepted, while "12a4"
            // and "123" are rejected.
            if (first.length != 4 || !first.all { it.isDigit() }) {
                Toast.makeText(this, R.string.pin_format, Toast.LENGTH_SHORT).show(); return@pin
            }
            Dialogs.pin(this, getString(R.string.pin_confirm), AskNewPinCallback(first, onReady, this))
        }
    }

    /** True when the list shows posters (films or series) instead of channel rows. */
    internal fun showingPosters(): Boolean = tab != TAB_LIVE

    /** The navigation item matching the poster tab. */
    internal fun posterNav(): Int = if (tab == TAB_SERIES) R.id.nav_shows else R.id.nav_movies

    /** Switches the content tab and reloads the lists. */
    internal fun selectTab(next: String) {
        tab = next
        selectedGroup = "__all__"
        val posters = next != TAB_LIVE
        channelAdapter.posters = posters
        // Poster tabs use a three-column grid, and the live tab uses a single-column list.
        channelsView.layoutManager = if (posters) GridLayoutManager(this, 3) else LinearLayoutManager(this)
        markPhoneNav(navForTab())
        styleTabs()
        rebuildGroups()
        applyFilter()
    }

    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        findViewById<View?>(R.id.skeleton)?.visibility = if (busy) View.VISIBLE else View.GONE
    }

    /** Opens the startup tab chosen in settings, once, if it has content. */
    private fun applyStartupScreen() {
        // The startup tab is applied once per screen, not on every reload. It is skipped when that
        // tab has nothing to show.
        if (startupApplied) return
        startupApplied = true
        when (prefs.startupScreen) {
            "movies" -> if (catalogFilms.isNotEmpty()) selectTab(TAB_FILMS)
            "shows" -> if (catalogSeries.isNotEmpty()) selectTab(TAB_SERIES)
        }
    }

    /** Shows every channel and puts focus on the first group. */
    private fun revealAllChannels() {
        selectedGroup = "__all__"
        groupAdapter.setSelectedKey("__all__")
        applyFilter()
        groupAdapter.followFocus = true
        // Focus is posted so it is applied after the group list has laid out its new rows.
        groupsView.post {
            (groupsView as? FocusListView)?.focusPosition(0)
        }
    }

    /** Maps the active content tab onto its bottom-bar item. */
    private fun navForTab(): Int = when (tab) {
        TAB_FILMS -> R.id.phone_nav_movies
        TAB_SERIES -> R.id.phone_nav_shows
        else -> R.id.phone_nav_tv
    }

    /**
     * Makes the phone bottom bar mirror [tab]. Guarded so the programmatic change cannot recurse
     * through the item listener.
     */
    private fun markPhoneNav(selectedId: Int) {
        val nav = findViewById<BottomNavigationView?>(R.id.phone_nav) ?: return
        // Already marking the wanted item makes this a no-op, so the onResume call cannot run the
        // listener again.
        if (nav.selectedItemId == selectedId) return
        navGuard = true
        nav.selectedItemId = selectedId
        navGuard = false
    }

    internal fun openDetails(channel: Channel) {
        startActivity(
            Intent(this, DetailsActivity::class.java)
                .putExtra("detail_id", channel.id)
                .putExtra("detail_name", channel.name)
                .putExtra("detail_group", channel.group)
                .putExtra("detail_url", channel.url)
                .putExtra("detail_logo", channel.logo)
                .putExtra("detail_kind", channel.kind)
                .putExtra("detail_plot", channel.plot)
                .putExtra("detail_year", channel.year)
                .putExtra("detail_rating", channel.rating)
        )
    }

    /** Highlights the selected tab. Inactive tabs use the secondary text color. */
    private fun styleTabs() {
        styleTab(tabLive, tab == TAB_LIVE)
        styleTab(tabFilms, tab == TAB_FILMS)
        styleTab(tabSeries, tab == TAB_SERIES)
    }

    private fun styleTab(view: TextView, selected: Boolean) {
        view.isSelected = selected
        view.setTextColor(
            if (selected) 0xFFFFFFFF.toInt() else getColor(R.color.text_secondary)
        )
    }

    /**
     * The line under a channel's name: a search hit's time, a live channel's current programme,
     * or a series plot.
     */
    private fun subtitleFor(channel: Channel): String? {
        // A search hit's row stores the channel name in its group field, so the line reads
        // "programme · channel · time".
        if (channel.id.startsWith("searchprog:")) {
            val programme = searchProgrammes[channel.id]?.second
            val time = programme?.let { Formatters.timeRange(it.startMs, it.stopMs) }.orEmpty()
            return getString(R.string.search_programme) + " · " + channel.group + " · " + time
        }
        if (channel.kind == "live") {
            // A live channel with no programme airing now has no subtitle.
            val prog = EpgSession.index.current(channel, System.currentTimeMillis()) ?: return null
            return Formatters.programmeLine(prog)
        }
        return seriesPlots[channel.id]
    }

    private fun openChannel(channel: Channel) {
        // A search-hit row is not a playable channel, so its programme decides what happens next.
        searchProgrammes[channel.id]?.let { (hitChannel, programme) ->
            openProgrammeHit(hitChannel, programme)
            return
        }
        if (channel.kind == "series") {
            val playlistId = prefs.activePlaylistId ?: return
            startActivity(Intent(this, SeriesActivity::class.java)
                .putExtra("playlist", playlistId)
                .putExtra("series", channel.streamId)
                .putExtra("name", channel.name))
            return
        }

        // A row with no stream url does nothing when tapped.
        if (channel.url.isBlank()) return

        if (blockPlayback()) return
        ensureChannelUnlocked(channel) { playListed(channel, explicitUrl = null, title = null) }
    }

    internal fun playListed(channel: Channel, explicitUrl: String?, title: String?) {
        if (prefs.externalPlayer && !channel.url.isBlank()) {
            // An explicit url is used when it is given. Otherwise the channel's own url is handed
            // to the external player.
            val uri = Uri.parse(explicitUrl?.takeIf { it.isNotBlank() } ?: channel.url)
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*"))
            return
        }
        // Search-hit rows and rows without a url are left out, so Next and Previous in the player
        // only reach playable channels.
        val loaded = channelAdapter.currentList.filter {
            !it.url.isBlank() && !it.id.startsWith("searchprog:")
        }
        // The player steps Next/Previous through [loaded]; if [channel] isn't in it, play it alone.
        val channels = if (loaded.any { it.id == channel.id }) loaded else listOf(channel)

        Session.channels = channels
        Session.index = channels.indexOfFirst { it.id == channel.id }.coerceAtLeast(0)
        Session.playUrl = explicitUrl
        Session.playLabel = title
        // onResume reads this id to focus the guide on this channel when the player returns.
        Session.restoreGuideChannelId = channel.id
        prefs.activePlaylistId?.let { prefs.remember(it, channel.id) }

        startActivity(Intent(this, PlayerActivity::class.java))
    }

    /** Shows the trial/grace countdown, or a lock notice when playback is blocked. */
    private fun showLicenceBanner(decision: LicenceDecision) {
        val text = when (decision.phase) {
            LicencePhase.LICENSED -> null
            LicencePhase.TRIAL -> when (decision.daysRemaining) {
                null -> getString(R.string.licence_status_trial_open)
                1 -> getString(R.string.licence_banner_trial_one)
                else -> getString(R.string.licence_banner_trial, decision.daysRemaining)
            }
            LicencePhase.GRACE ->
                getString(R.string.licence_banner_grace, decision.daysRemaining ?: 0)
            LicencePhase.LOCKED -> getString(R.string.licence_banner_locked)
            LicencePhase.BLOCKED -> getString(R.string.licence_blocked)
        }
        // A blocked licence leaves this screen entirely, instead of only showing a banner.
        if (decision.phase == LicencePhase.BLOCKED) {
            startActivity(Intent(this, BlockedActivity::class.java))
            finish()
            return
        }
        if (text == null) {
            licenceBanner.visibility = View.GONE
        } else {
            licenceBanner.visibility = View.VISIBLE
            licenceBanner.text = text
        }
    }

    /** Returns true when the licence denies playback; a blocked licence also closes the screen. */
    private fun blockPlayback(): Boolean {
        if (!LicenceGate.deny(this)) return false
        // Every denial refuses playback, but only the blocked phase also closes the screen.
        if (licences.current().phase == LicencePhase.BLOCKED) finish()
        return true
    }

    /** Opens the channel guide for the current filtered list, on the channel playing now. */
    private fun openGuide() {
        val playlistId = prefs.activePlaylistId
        if (playlistId == null) {
            Toast.makeText(this, R.string.no_active_playlist, Toast.LENGTH_SHORT).show()
            return
        }
        val groups = prefs.groupPrefs(playlistId)
        val accessible = ChannelFilter.accessible(
            catalogLive, groups.hidden, groups.locked, Session.unlockedGroups,
            prefs.hiddenChannelIds(playlistId)
        )
        // On the live tab the guide lists the channels of the group you are in.
        val inGroup = if (tab == TAB_LIVE) {
            ChannelFilter.inGroup(
                accessible,
                selectedGroup,
                prefs.favoriteIds(playlistId),
                prefs.recentIds(playlistId),
                "",
                prefs.favouriteLists(playlistId)
            )
        } else {
            accessible
        }
        if (inGroup.isEmpty()) {
            Toast.makeText(this, R.string.guide_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Open the guide on the channel playing now rather than the top of the list.
        val currentId = Session.channels.getOrNull(Session.index)?.id
        Session.channels = inGroup
        // If the playing channel is not in this group, the guide opens at the top.
        Session.index = inGroup.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        startActivity(Intent(this, GuideActivity::class.java))
    }

    /** Toggles favourite for a channel in the active playlist. */
    private fun toggleFavorite(channel: Channel) {
        val playlistId = prefs.activePlaylistId ?: return
        val nowFavorite = prefs.toggleFavorite(playlistId, channel.id)
        Toast.makeText(
            this,
            if (nowFavorite) R.string.fav_added else R.string.fav_removed,
            Toast.LENGTH_SHORT
        ).show()
        rebuildGroups()
        applyFilter()
        // The favourite star is read through a callback and is not part of the row data. The list
        // diff sees no change, so every row is redrawn explicitly.
        channelAdapter.notifyDataSetChanged()
    }

    /** Opens Settings, asking for the PIN when settings are locked. */
    private fun openSettings() {
        val hasPin = prefs.hasPin()
        if (ParentalGate.allowSettings(hasPin, prefs.settingsLocked, Session.settingsUnlocked)) {
            settingsScreen.launch(Intent(this, SettingsActivity::class.java)); return
        }
        Dialogs.pin(this, getString(R.string.enter_pin)) cb@{ entered ->
            if (entered == null) return@cb
            if (!prefs.checkPin(entered)) {
                Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show(); return@cb
            }
            Session.settingsUnlocked = true
            settingsScreen.launch(Intent(this, SettingsActivity::class.java))
        }
    }

    /**
     * Whole-library search across live, films, series, and EPG text.
     * Hidden and protected groups stay out before any hit is rendered.
     */
    private fun globalSearch(): List<Channel> {
        val playlistId = prefs.activePlaylistId
        val groups = playlistId?.let { prefs.groupPrefs(it) } ?: GroupPrefs()
        val hiddenChannels = playlistId?.let { prefs.hiddenChannelIds(it) }.orEmpty()
        val liveChannels = ChannelFilter.accessible(
            catalogLive, groups.hidden, groups.locked, Session.unlockedGroups, hiddenChannels
        )
        val filmChannels = ChannelFilter.accessible(
            catalogFilms, groups.hidden, groups.locked, Session.unlockedGroups, hiddenChannels
        )
        // Series are not Channel rows, so the hidden and locked rules are applied to their
        // category here.
        val shows = catalogSeries.filter {
            it.category !in groups.hidden &&
                (it.category !in groups.locked || it.category in Session.unlockedGroups)
        }
        val now = System.currentTimeMillis()
        // The guide is searched from 3 hours ago (10,800,000 ms) to 7 days ahead (604,800,000 ms),
        // with at most 40 hits.
        val hits = EpgSession.index.findByTitle(
            query, now - 3 * 60 * 60_000L, now + 7 * 24 * 60 * 60_000L, 40
        )
        val grouped = LibrarySearch.search(liveChannels, filmChannels, shows, hits, query)
        val liveById = liveChannels.associateBy { it.id }
        val filmById = filmChannels.associateBy { it.id }
        val showById = shows.associateBy { it.id }
        return grouped.mapNotNull { row ->
            when (row.kind) {
                "live" -> liveById[row.refId]
                "film" -> filmById[row.refId]
                "series" -> showById[row.refId]?.toChannel()
                "programme" -> {
                    // A programme row's refId has the form "channelId|startMs", for example
                    // "news.uk|1700000000000".
                    val programme = hits.firstOrNull { "${it.channelId}|${it.startMs}" == row.refId }
                        ?: return@mapNotNull null
                    val channel = channelForProgramme(programme, liveChannels)
                    // Skip hits on hidden channels and on channels in hidden or locked groups: the
                    // whole live list has them, the accessible one does not.
                    if (channel == null && channelForProgramme(programme, catalogLive) != null) return@mapNotNull null
                    // The "searchprog:" prefix marks the row as a programme hit. subtitleFor,
                    // openChannel, playListed and onChannelAction all check for it. Its kind is
                    // not live, so the row keeps that line and shows no progress bar.
                    val syntheticId = "searchprog:" + row.refId
                    searchProgrammes[syntheticId] = channel to programme
                    Channel(
                        syntheticId, programme.title, channel?.url.orEmpty(),
                        channel?.logo,
                        channel?.name ?: programme.channelId,
                        programme.channelId,
                        kind = row.kind
                    )
                }
                else -> null
            }
        }
    }

    private fun channelForProgramme(programme: Programme, live: List<Channel>): Channel? {
        // Matching ignores case and surrounding spaces and tries the tvg id, name and id. The
        // first channel that matches wins, and a blank programme channel id matches nothing.
        val target = programme.channelId.trim().lowercase(Locale.ROOT)
        if (target.isEmpty()) return null
        return live.firstOrNull {
            it.tvgId?.trim()?.lowercase(Locale.ROOT) == target ||
                it.name.trim().lowercase(Locale.ROOT) == target ||
                it.id.trim().lowercase(Locale.ROOT) == target
        }
    }

    private fun openProgrammeHit(channel: Channel?, programme: Programme) {
        if (channel == null || channel.url.isBlank()) {
            Toast.makeText(this, R.string.no_matches, Toast.LENGTH_SHORT).show()
            return
        }
        if (blockPlayback()) return
        // A programme still to come offers a reminder; one on now plays its channel, an ended one
        // its catch-up.
        ensureChannelUnlocked(channel, OpenProgrammeHitAction(programme, this, channel))
    }

    /** Schedules reminders or switches based on the configured lead time. */
    internal fun offerReminder(channel: Channel, programme: Programme) = Dialogs.offerReminder(this, prefs, channel, programme)

    /**
     * Runs [onOk] only after the channel is cleared by its content PIN. A channel that is not
     * protected goes straight through.
     */
    private fun ensureChannelUnlocked(channel: Channel, onOk: () -> Unit) =
        Dialogs.withChannelUnlocked(this, prefs, channel, onOk)

    /** Long-press a channel: favourite it, add it to a list, reorder, hide or lock it. */
    private fun onChannelAction(channel: Channel) {
        if (channel.id.startsWith("searchprog:")) return
        val playlistId = prefs.activePlaylistId ?: return
        val isLocked = channel.id in prefs.lockedChannelIds(playlistId)
        val isFav = prefs.isFavorite(playlistId, channel.id)
        // Reordering is only offered while a favourite list is open.
        val placedList = GroupKeys.favListId(selectedGroup) ?: when (selectedGroup) {
            "__favorites__" -> "default"
            else -> null
        }
        val items = mutableListOf<String>()
        // Labels and actions are added in pairs, so the tapped index selects the matching action.
        val actions = mutableListOf<() -> Unit>()
        items.add(getString(if (isFav) R.string.fav_remove else R.string.fav_add))
        actions.add { toggleFavorite(channel) }
        items.add(getString(R.string.fav_add_list)); actions.add { addToFavouriteList(channel) }
        placedList?.let { listId ->
            items.add(getString(R.string.fav_move_up)); actions.add { moveInFavouriteList(channel, listId, -1) }
            items.add(getString(R.string.fav_move_down)); actions.add { moveInFavouriteList(channel, listId, 1) }
        }
        items.add(getString(R.string.channel_hide)); actions.add { hideChannel(channel) }
        items.add(getString(if (isLocked) R.string.channel_unlock else R.string.channel_lock))
        actions.add { if (isLocked) requirePin { setChannelLocked(channel, false) } else lockChannel(channel) }

        AlertDialog.Builder(this)
            .setTitle(channel.name)
            .setItems(items.toTypedArray()) { _, which -> actions[which]() }
            .show()
    }

    /**
     * Adds [channel] to a chosen list, or removes it from one it is already in; the last item
     * creates a new list.
     */
    private fun addToFavouriteList(channel: Channel) {
        val playlistId = prefs.activePlaylistId ?: return
        val lists = prefs.favouriteLists(playlistId)
        // The built-in list is left out here. The extra last label at index userLists.size
        // creates a new list.
        val userLists = lists.filterNot { it.id == "default" }
        val labels = (userLists.map { it.name } + getString(R.string.fav_new_list)).toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.fav_add_list)
            .setItems(labels) { _, which ->
                if (which == userLists.size) {
                    Dialogs.text(
                        this, getString(R.string.fav_new_list), null, "", null,
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                        AddToFavouriteListCallback(channel, this, playlistId, lists)
                    )
                    return@setItems
                }
                val target = userLists[which]
                // Choosing a list the channel is already in removes it from that list. Otherwise
                // it is added.
                val nowIn = channel.id !in target.channelIds
                val updated = lists.map {
                    if (it.id == target.id) FavouriteLists.withChannel(it, channel.id, nowIn) else it
                }
                prefs.saveFavouriteLists(playlistId, updated)
                rebuildGroups()
                applyFilter()
            }
            .show()
    }

    /** Moves [channel] one place up or down inside one saved list. */
    private fun moveInFavouriteList(channel: Channel, listId: String, delta: Int) {
        val playlistId = prefs.activePlaylistId ?: return
        val updated = prefs.favouriteLists(playlistId).map {
            if (it.id != listId) return@map it
            val position = it.channelIds.indexOf(channel.id)
            it.copy(channelIds = FavouriteLists.reorder(it.channelIds, position, delta))
        }
        prefs.saveFavouriteLists(playlistId, updated)
        applyFilter()
    }

    /** Long-press a saved list in the group column: rename, move or delete it. */
    private fun favouriteListMenu(item: GroupRow, listId: String) {
        val playlistId = prefs.activePlaylistId ?: return
        AlertDialog.Builder(this)
            .setTitle(item.label)
            .setItems(
                arrayOf(
                    getString(R.string.group_rename),
                    getString(R.string.group_move_up),
                    getString(R.string.group_move_down),
                    getString(R.string.fav_list_delete)
                )
            ) { _, which ->
                when (which) {
                    0 -> renameFavouriteList(playlistId, listId, item.label)
                    1 -> moveFavouriteList(playlistId, listId, -1)
                    2 -> moveFavouriteList(playlistId, listId, 1)
                    3 -> deleteFavouriteList(playlistId, listId)
                }
            }
            .show()
    }

    private fun renameFavouriteList(playlistId: String, listId: String, current: String) {
        Dialogs.text(
            this, getString(R.string.fav_list_name), null, current, null,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        ) { name ->
            val clean = name?.trim().orEmpty()
            if (clean.isEmpty()) return@text
            val updated = prefs.favouriteLists(playlistId).map {
                if (it.id == listId) it.copy(name = clean) else it
            }
            prefs.saveFavouriteLists(playlistId, updated)
            rebuildGroups()
        }
    }

    /** Moves one saved list within the roster; the default Favourites list stays first. */
    private fun moveFavouriteList(playlistId: String, listId: String, delta: Int) {
        val lists = prefs.favouriteLists(playlistId)
        val userLists = lists.filterNot { it.id == "default" }
        val ids = userLists.map { it.id }
        val moved = FavouriteLists.reorder(ids, ids.indexOf(listId), delta)
        val byId = userLists.associateBy { it.id }
        // The default list is put back in front of the reordered saved lists, so it always stays
        // first.
        val reordered = lists.filter { it.id == "default" } + moved.mapNotNull { byId[it] }
        prefs.saveFavouriteLists(playlistId, reordered)
        rebuildGroups()
    }

    private fun deleteFavouriteList(playlistId: String, listId: String) {
        val remaining = prefs.favouriteLists(playlistId).filter { it.id != listId }
        prefs.saveFavouriteLists(playlistId, remaining)
        // Viewing the deleted list must not leave an empty list with no way out.
        if (selectedGroup == GroupKeys.favList(listId)) selectedGroup = "__all__"
        rebuildGroups()
        applyFilter()
    }

    private fun hideChannel(channel: Channel) {
        val playlistId = prefs.activePlaylistId ?: return
        prefs.setHiddenChannel(playlistId, channel.id, channel.name, true)
        Toast.makeText(this, R.string.channel_hidden, Toast.LENGTH_SHORT).show()
        rebuildGroups()
        applyFilter()
    }

    internal fun lockChannel(channel: Channel) {
        if (!prefs.hasPin()) {
            askNewPin { pin ->
                prefs.setPin(pin)
                setChannelLocked(channel, true)
                Toast.makeText(this, R.string.pin_set, Toast.LENGTH_SHORT).show()
            }
        } else {
            requirePin { setChannelLocked(channel, true) }
        }
    }

    internal fun setChannelLocked(channel: Channel, locked: Boolean) {
        val playlistId = prefs.activePlaylistId ?: return
        val ids = prefs.lockedChannelIds(playlistId).toMutableSet()
        if (locked) ids.add(channel.id) else {
            ids.remove(channel.id)
            // Unlocking also forgets the session unlock, so a later lock asks for the PIN again.
            Session.unlockedChannels.remove(channel.id)
        }
        prefs.setLockedChannelIds(playlistId, ids)
        rebuildGroups()
        applyFilter()
    }

    // ── TV surface hooks (used by [TvHome]; harmless elsewhere) ────────────────────

    /** The channel rows currently shown, for the TV group/channel column. */
    internal fun tvChannels(): List<Channel> = channelAdapter.currentList

    /** Plays a channel from the TV group/channel column with the same rules as any other list. */
    internal fun playChannel(channel: Channel) = openChannel(channel)

    /** The active playlist's name, or the app name when none is active. */
    internal fun playlistTitle(): String = prefs.activePlaylist()?.name ?: getString(R.string.app_name)

    /** Shows already-loaded live channels and guide data without reloading the playlist. */
    internal fun presentTelevision(playlistName: String, channels: List<Channel>, groupKey: String, epg: EpgIndex) {
        // This view is built from the given data only: no favourites, recents, group settings or
        // unlocks from prefs are applied.
        catalogLive = channels
        tab = TAB_LIVE
        EpgSession.index = epg
        selectedGroup = groupKey
        findViewById<TextView?>(R.id.tv_playlist_name)?.text = playlistName
        val rows = GroupOrganiser.build(
            channels, emptySet(), emptyList(), GroupPrefs(), emptySet(),
            GroupLabels(
                getString(R.string.group_all),
                getString(R.string.group_favorites),
                getString(R.string.group_recent),
                getString(R.string.group_locked_suffix)
            )
        )
        groupAdapter.setSelectedKey(groupKey)
        groupAdapter.submitList(rows)
        channelAdapter.submitList(
            ChannelFilter.inGroup(channels, groupKey, emptySet(), emptyList(), "")
        ) {
            television?.refreshGuide()
        }
    }

    /** Shows the given films as a poster grid. */
    internal fun presentFilms(channels: List<Channel>) {
        catalogFilms = channels
        tab = TAB_FILMS
        channelAdapter.posters = true
        channelsView.layoutManager = GridLayoutManager(this, 3)
        channelAdapter.submitList(channels) {
            television?.refreshGuide()
        }
        groupAdapter.setSelectedKey("__all__")
        groupAdapter.submitList(
            GroupOrganiser.build(
                channels, emptySet(), emptyList(), GroupPrefs(), emptySet(),
                GroupLabels(
                    getString(R.string.group_all),
                    getString(R.string.group_favorites),
                    getString(R.string.group_recent),
                    getString(R.string.group_locked_suffix)
                )
            )
        )
        markPhoneNav(R.id.phone_nav_movies)
        television?.refreshGuide()
    }

    companion object {
        const val TAB_FILMS = "films"
        const val TAB_LIVE = "live"
        const val TAB_SERIES = "series"

        /** When set, the screen skips loading and dialogs so screenshots can be staged. */
        internal var holdForScreenshot = false
    }
}
