package app.zenrinia

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen surface shown when the licence resolves to BLOCKED. It offers
 * only retry; back sends the task to the background.
 */
class BlockedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked)

        findViewById<TextView>(R.id.blocked_message).setText(R.string.licence_blocked)

        findViewById<Button>(R.id.blocked_retry).setOnClickListener { retry() }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back never finishes this activity, so there is no path behind the blocked
                    // screen.
                    moveTaskToBack(true)
                }
            },
        )
    }

    /**
     * Refreshes the licence off the main thread. If the fresh decision is no
     * longer BLOCKED, re-enters the main screen; otherwise stays here.
     */
    private fun retry() {
        val retryButton = findViewById<Button>(R.id.blocked_retry)
        // Disabling the button while a refresh is in flight stops repeated taps from starting
        // overlapping refreshes.
        retryButton.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Any exception from the refresh becomes null, so a failed refresh is handled
                // exactly like a BLOCKED result.
                runCatching { LicenceRepository(this@BlockedActivity).refresh() }.getOrNull()
            }
            retryButton.isEnabled = true
            // Leaves only when a decision actually arrived and is not BLOCKED; otherwise the
            // activity stays.
            if (result != null && result.decision.phase != LicencePhase.BLOCKED) {
                startActivity(
                    Intent(this@BlockedActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                )
                finish()
            }
            // Still blocked: remain on this screen.
        }
    }
}
