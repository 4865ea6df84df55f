package app.zenrinia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration

object TvDevices {
    fun isTelevision(context: Context): Boolean {
        // uiMode also carries night-mode bits, so only the masked type bits are compared.
        if ((context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        ) {
            return true
        }
        val pm = context.packageManager
        // Some TVs do not report television in their configuration, so either feature also counts.
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    /**
     * Whether the [Activity] should get a TV layout although its configuration does not
     * report [Configuration.UI_MODE_TYPE_TELEVISION]: the device is a TV by its features,
     * or the activity was started from the leanback launcher.
     * @return false if the configuration already reports television mode.
     */
    fun needsTelevisionLayout(activity: Activity): Boolean {
        val t = activity.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        if (t == Configuration.UI_MODE_TYPE_TELEVISION) {
            return false
        }
        // A null intent or category set makes == true yield false.
        return isTelevision(activity) ||
            activity.intent?.categories
                ?.contains(Intent.CATEGORY_LEANBACK_LAUNCHER) == true
    }
}
