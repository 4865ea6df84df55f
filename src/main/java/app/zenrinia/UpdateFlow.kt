package app.zenrinia

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The update conversation, shared by the automatic and the manual check.
 */
object UpdateFlow {

    fun check(activity: AppCompatActivity, manual: Boolean) {
        activity.lifecycleScope.launch {
            try {
                val info = withContext(Dispatchers.IO) { Updater.check(activity) }
                // The activity may be finishing by the time the check returns.
                if (!activity.isFinishing) AppVersion.bind(activity)
                if (info == null) {
                    if (manual && !activity.isFinishing)
                        Toast.makeText(activity, R.string.up_to_date, Toast.LENGTH_LONG).show()
                    return@launch
                }
                if (!activity.isFinishing) showUpdateDialog(activity, info)
            } catch (e: CancellationException) {
                throw e   // cancellation must never become an error toast
            } catch (t: Throwable) {
                CrashLog.record(activity, t)
                if (!activity.isFinishing) AppVersion.bind(activity)
                if (manual && !activity.isFinishing)
                    Toast.makeText(activity, R.string.update_check_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showUpdateDialog(activity: AppCompatActivity, info: UpdateInfo) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_available, info.versionName))
            .setMessage(info.notes.ifBlank { activity.getString(R.string.update_prompt) })
            .setPositiveButton(R.string.update_now) { _, _ -> startUpdate(activity, info) }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    private fun startUpdate(activity: AppCompatActivity, info: UpdateInfo) {
        if (!Updater.canInstall(activity)) {
            Toast.makeText(activity, R.string.allow_installs, Toast.LENGTH_LONG).show()
            try {
                Updater.openInstallSettings(activity)
            } catch (e: Exception) {
            }
            return
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.downloading)
            .setMessage("0%")
            .setCancelable(false)
            .show()
        activity.lifecycleScope.launch {
            try {
                val apk = Updater.download(activity, info) { pct ->
                    activity.runOnUiThread {
                        // The dialog may already be gone by the time a queued
                        // progress tick runs.
                        if (dialog.isShowing) dialog.setMessage("$pct%")
                    }
                }
                // Dismiss the progress dialog before handing off to the installer.
                if (dialog.isShowing) dialog.dismiss()
                Updater.install(activity, apk)
            } catch (e: CancellationException) {
                throw e  // cancellation must never become an error toast
            } catch (t: Throwable) {
                // Put the progress dialog away and say why the update failed.
                CrashLog.record(activity, t)
                if (dialog.isShowing) dialog.dismiss()
                if (!activity.isFinishing)
                    Toast.makeText(activity,
                        activity.getString(R.string.update_failed, t.message ?: t.javaClass.simpleName),
                        Toast.LENGTH_LONG).show()
            }
        }
    }
}
