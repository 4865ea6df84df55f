/*
 * Runs the licence screen, where the user can buy, enter, activate, refresh or deactivate a
 * licence key. The `typed` string is the source of truth for the key being entered. The on-screen
 * keys and the text watcher both update it, and `pushInput` writes a formatted copy back into the
 * field. Activate, deactivate and refresh each run one repository call on the IO dispatcher,
 * guarded by `refreshing`, then pass the outcome to `render`. Between `onStart` and `onStop` a
 * silent refresh repeats every `POLL_EVERY_MS`.
 */
package app.zenrinia

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The licence screen: buy a licence (open the link or scan the code), enter and
 * activate a key, refresh the status, or deactivate the stored key.
 */
class LicenceActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    internal lateinit var repo: LicenceRepository

    private lateinit var statusText: TextView
    private lateinit var keyText: TextView
    private lateinit var messageText: TextView
    private lateinit var urlText: TextView
    private lateinit var typedText: TextView
    private lateinit var input: EditText
    private lateinit var deactivateButton: Button
    private lateinit var keypad: View

    // What has been typed so far; the visible input and preview are derived from it.
    private var typed = ""
    /**
     * Set only while `pushInput` writes to the field, so the watcher does not copy the formatted
     * text back into `typed`.
     */
    private var updatingInput = false
    /**
     * True only between `onStart` and `onStop`; a finished refresh reschedules itself only while
     * this holds.
     */
    private var polling = false
    /**
     * Allows one repository call at a time. Activate and deactivate just return while it is set,
     * and refresh retries on the next poll instead.
     */
    internal var refreshing = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Polls are silent, so routine checks do not fill the message line.
     */
    private val poll = Runnable { refresh(true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licence)

        prefs = Prefs(this)
        repo = LicenceRepository(this, prefs)

        statusText = findViewById(R.id.licence_status)
        keyText = findViewById(R.id.licence_key)
        messageText = findViewById(R.id.licence_message)
        urlText = findViewById(R.id.licence_url)
        typedText = findViewById(R.id.licence_typed)
        input = findViewById(R.id.licence_input)
        deactivateButton = findViewById(R.id.licence_deactivate)
        keypad = findViewById(R.id.licence_keypad)

        val buyUrl = repo.buyUrl()
        urlText.text = buyUrl
        findViewById<ImageView>(R.id.licence_qr).setImageBitmap(LicenceQr.bitmap(buyUrl, 512))

        findViewById<Button>(R.id.licence_buy).setOnClickListener { buy(buyUrl) }
        findViewById<Button>(R.id.licence_enter).setOnClickListener { showKeypad() }
        findViewById<Button>(R.id.licence_refresh).setOnClickListener { refresh(silent = false) }
        deactivateButton.setOnClickListener { confirmDeactivate() }
        findViewById<Button>(R.id.licence_activate).setOnClickListener { activate() }

        // Typing or pasting into the field updates the typed text as well.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Ignores the change made by `pushInput` itself.
                if (updatingInput) return
                typed = s?.toString() ?: ""
                renderTyped()
            }
        })

        buildKeys(findViewById(R.id.licence_keys))

        // The first render uses the repository's current decision with no message, before any
        // refresh has run.
        render(repo.current(), null)
        findViewById<Button>(R.id.licence_buy).requestFocus()
    }

    override fun onStart() {
        super.onStart()
        polling = true
        // Posted rather than called directly, so the first check runs on a later pass of the main
        // looper.
        handler.post(poll)
    }

    override fun onStop() {
        polling = false
        // A refresh already in flight still checks `polling` before rescheduling, so it will not
        // restart the loop after this.
        handler.removeCallbacks(poll)
        super.onStop()
    }

    /**
     * Open the purchase link. On a leanback (TV) device, or when opening the link
     * fails, show a message pointing at the QR code instead.
     */
    private fun buy(url: String) {
        // A leanback device is treated as having no browser, so it goes straight to the toast that
        // points at the QR code.
        val hasBrowser = !packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        if (hasBrowser) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return
            } catch (e: Exception) {
                // Fall through to the toast.
            }
        }
        Toast.makeText(this, R.string.licence_scan, Toast.LENGTH_LONG).show()
    }

    // -- keypad -------------------------------------------------------------

    private fun showKeypad() {
        keypad.visibility = View.VISIBLE
        renderTyped()
        input.requestFocus()
    }

    /** The on-screen keys, A–Z, 0–9 and DEL, in rows of six. */
    private fun buildKeys(host: LinearLayout) {
        // 26 letters plus 10 digits make 36 keys, so `chunked(6)` gives six full rows and a
        // seventh row holding only DEL.
        val keys = ('A'..'Z').map { it.toString() } + ('0'..'9').map { it.toString() } + listOf("DEL")
        // Converts 48dp to pixels; for example, a density of 2.0 gives 96px.
        val height = (48 * resources.displayMetrics.density).toInt()

        keys.chunked(6).forEach { keyRow ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            keyRow.forEach { key ->
                row.addView(TextView(this).apply {
                    text = key
                    gravity = Gravity.CENTER
                    setTextColor(getColor(R.color.text_primary))
                    textSize = 16f
                    isFocusable = true
                    isClickable = true
                    setBackgroundResource(R.drawable.bg_item)
                    layoutParams = LinearLayout.LayoutParams(0, height, 1f)
                    setOnClickListener {
                        // On an empty `typed`, `dropLast` just returns the empty string again.
                        if (key == "DEL") typed = typed.dropLast(1)
                        else if (bodyLength() < 12) typed += key
                        pushInput()
                    }
                })
            }
            host.addView(row)
        }
    }

    /** Letters and digits typed so far, not counting a leading "FLYP" prefix. */
    private fun bodyLength(): Int {
        val alnum = typed.uppercase().filter { it.isLetterOrDigit() }
        val body = if (alnum.startsWith("FLYP")) alnum.drop(4) else alnum
        return body.length
    }

    private fun pushInput() {
        updatingInput = true
        // The field gets the partial format with underscores removed, while the preview in
        // `renderTyped` keeps them.
        input.setText(LicenceKeyFormat.partial(typed).replace("_", ""))
        // Moves the cursor to the end, so further typing or pasting appends.
        input.setSelection(input.text.length)
        updatingInput = false
        renderTyped()
    }

    private fun renderTyped() {
        typedText.text = LicenceKeyFormat.partial(typed)
    }

    private fun activate() {
        // A null result means the text cannot be normalised into a key; the toast is shown without
        // calling the repository. This check comes before the `refreshing` guard, so a bad key is
        // reported even during a refresh.
        val key = LicenceKeyFormat.normalise(input.text.toString())
        if (key == null) {
            Toast.makeText(this, R.string.licence_bad_key, Toast.LENGTH_LONG).show()
            return
        }
        if (refreshing) return
        refreshing = true
        lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) { repo.activate(key) }
            // Cleared before rendering, so a failed or blocked outcome still frees the screen for
            // the next action.
            refreshing = false
            render(outcome.decision, outcome.message)
            if (outcome.decision.phase == LicencePhase.LICENSED) {
                Toast.makeText(this@LicenceActivity, R.string.licence_activated, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun confirmDeactivate() {
        Dialogs.confirm(
            this,
            getString(R.string.licence_deactivate),
            getString(R.string.licence_deactivate_confirm),
        ) {
            // Checked when the user confirms, not when the dialog opens, because a refresh may
            // have started in between.
            if (refreshing) return@confirm
            refreshing = true
            lifecycleScope.launch {
                val outcome = withContext(Dispatchers.IO) { repo.deactivate() }
                refreshing = false
                render(outcome.decision, outcome.message)
            }
        }
    }

    /**
     * Re-check with the server and, while polling, schedule the next check.
     * When [silent] and playback is allowed, no message is shown.
     */
    private fun refresh(silent: Boolean) {
        // Drops any pending poll, so a manual refresh does not leave two checks scheduled; each
        // path below posts at most one.
        handler.removeCallbacks(poll)
        if (refreshing) {
            // While another call is running, the poll is put off for one interval rather than
            // dropped, which keeps the polling chain alive.
            if (polling) handler.postDelayed(poll, POLL_EVERY_MS)
            return
        }
        refreshing = true
        lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) { repo.refresh() }
            refreshing = false
            // A silent refresh that still allows playback clears the message line; a manual
            // refresh, or one that blocks playback, shows the repository's message.
            val shown = if (silent && outcome.decision.allowsPlayback) null else outcome.message
            render(outcome.decision, shown)
            if (polling) handler.postDelayed(poll, POLL_EVERY_MS)
        }
    }

    /** Show a decision, the stored key (masked) and an optional [message]. */
    internal fun render(decision: LicenceDecision, message: String?) {
        // The `when` covers every `LicencePhase`, so adding a phase requires a new branch here.
        statusText.text = when (decision.phase) {
            LicencePhase.LICENSED -> getString(R.string.licence_status_licensed)
            LicencePhase.TRIAL -> trialText(decision.daysRemaining)
            LicencePhase.GRACE -> getString(
                R.string.licence_status_grace, decision.daysRemaining ?: 0,
            )
            LicencePhase.LOCKED -> getString(R.string.licence_status_locked)
            LicencePhase.BLOCKED -> getString(R.string.licence_blocked)
        }

        // Read from prefs on every render, so the line reflects what activate or deactivate just
        // stored or removed.
        val key = prefs.getLicenceKey()
        keyText.text = if (key.isNullOrBlank()) getString(R.string.licence_no_key)
        else getString(R.string.licence_key_masked, LicenceKeyFormat.mask(key))

        messageText.text = message ?: ""
        // Only offered once a key is stored.
        deactivateButton.visibility = if (key.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Null gives the open-ended trial text and 1 the singular form. Every other value, including
     * 0, uses the counted form.
     */
    private fun trialText(days: Int?): String = when {
        days == null -> getString(R.string.licence_status_trial_open)
        days == 1 -> getString(R.string.licence_status_trial_one)
        else -> getString(R.string.licence_status_trial, days)
    }

    private companion object {
        /**
         * Ten seconds between background checks while the screen is started.
         */
        const val POLL_EVERY_MS = 10_000L
    }
}
