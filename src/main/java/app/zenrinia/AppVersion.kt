/*
 * Builds the version and update-check text for the settings screens from build constants and
 * stored preferences. [bind] is the entry point: it reads preferences once, composes the full
 * version line, the short rail label and the two-line update status, and writes each into
 * whichever matching views the current layout contains.
 */
package app.zenrinia

import android.app.Activity
import android.widget.TextView
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Version and update-check labels shown on the settings screens. */
object AppVersion {

    /**
     * The build's version values feed both the full and the short label.
     */
    fun line(activity: Activity): String =
        activity.getString(
            R.string.version_line,
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE
        )

    fun short(activity: Activity): String =
        activity.getString(
            R.string.version_short,
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE
        )

    /**
     * Takes the host from the download URI; if parsing throws or yields no host, the same literal
     * name is returned, so the result is never null.
     */
    fun host(): String {
        var host = "app-updates.example"
        try {
            URI("https://app-updates.example/download/").host?.let { host = it }
        } catch (_: Exception) {
        }
        return host
    }

    fun status(activity: Activity, prefs: Prefs): String {
        val hostLine = activity.getString(R.string.update_host, host())
        // A zero or negative timestamp counts as never checked.
        val checked = prefs.lastUpdateCheckMs.takeIf { it > 0L }
        val status = if (checked == null) {
            activity.getString(R.string.update_last_never)
        } else {
            val stamp = SimpleDateFormat("d MMM, HH:mm", Locale.UK).format(Date(checked))
            // Any result other than "available" or "failed", including null, is shown as up to
            // date; a missing offered version is passed as an empty string.
            val result = when (prefs.lastUpdateResult) {
                "available" ->
                    activity.getString(R.string.update_result_available, prefs.lastUpdateOffered ?: "")
                "failed" ->
                    activity.getString(R.string.update_result_failed)
                else ->
                    activity.getString(R.string.update_result_current)
            }
            activity.getString(R.string.update_last, stamp, result)
        }
        return "$hostLine\n$status"
    }

    fun bind(activity: Activity) {
        val prefs = Prefs(activity)
        val version = line(activity)
        val updateStatus = status(activity, prefs)
        // Each label targets two ids and every lookup is nullable, so a layout holding only one of
        // them, or neither, is updated without error.
        activity.findViewById<TextView?>(R.id.tv_settings_version)?.text = version
        activity.findViewById<TextView?>(R.id.settings_version)?.text = version
        activity.findViewById<TextView?>(R.id.tv_rail_version)?.text = short(activity)
        activity.findViewById<TextView?>(R.id.tv_settings_updates)?.text = updateStatus
        activity.findViewById<TextView?>(R.id.settings_update_status)?.text = updateStatus
    }
}
