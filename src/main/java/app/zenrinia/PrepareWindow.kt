/*
 * Adjusts the activity's own resources before anything is inflated from them. It can mark the
 * configuration as a television and rescales the density by the user's UI scale. It works on a
 * copy of the configuration and writes it back only when one of the two changes applies.
 */
package app.zenrinia

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources

/**
 * Applies a forced TV layout (if needed) and the app-level UI scale to the activity's resources.
 * The scale changes the density, clamped to 120..480 dpi.
 */
fun Activity.prepareWindow() {
    val base = Configuration(resources.configuration)
    // Starts as whether the TV layout is forced, and becomes true when the density changes too.
    var applied = TvDevices.needsTelevisionLayout(this)
    if (applied) {
        // Only the type bits are replaced, so the night-mode bits are kept.
        base.uiMode = (base.uiMode and Configuration.UI_MODE_TYPE_MASK.inv()) or
            Configuration.UI_MODE_TYPE_TELEVISION
    }
    val uiScale = Prefs(this).uiScaleFactor()
    // Example: 320 dpi at scale 1.25 gives 400; scale 2.0 would give 640, clamped to 480. The scale
    // starts from the device's own density, so it does not compound from one screen to the next.
    val dpi = (Resources.getSystem().configuration.densityDpi * uiScale).toInt().coerceIn(120, 480)
    if (dpi != base.densityDpi) {
        base.densityDpi = dpi
        applied = true
    }
    // Skipped when neither change applies, leaving the configuration untouched. The window has
    // already read the activity's resources, so they are updated in place: an override
    // configuration can no longer be applied here.
    if (applied) resources.updateConfiguration(base, resources.displayMetrics)
}
