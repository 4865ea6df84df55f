/*
 * Finds, fetches and hands over app updates. check reads the update manifest and records the
 * outcome in Prefs. download streams the offered APK into cacheDir/updates while hashing it, and
 * install passes that file to the system installer. canInstall and openInstallSettings cover the
 * per-app install permission from API 26 on. A caller runs check off the main thread, then
 * download from a coroutine, then install with the returned file.
 */
package app.zenrinia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Checks for, downloads and installs app updates. The APK is kept in cacheDir/updates/, the
 * folder that res/xml/file_paths shares through the app's FileProvider.
 */
object Updater {

    /**
     * Fetches the manifest at [Prefs.updateSource] and returns the offer when its build is newer
     * than this one, else null. Every outcome is noted with [Prefs.noteUpdateCheck]: "available"
     * with the offered version, "current", or "failed" when the manifest could not be fetched
     * (the error is then rethrown). Blocking; callers run it off the main thread.
     */
    fun check(context: Context): UpdateInfo? {
        val prefs = Prefs(context)
        val body = try {
            HttpFetch.getText(prefs.updateSource, prefs.userAgent)
        } catch (e: Exception) {
            // The failure is recorded before the error goes on to the caller.
            prefs.noteUpdateCheck("failed", null)
            throw e
        }
        // getText only returns for a 2xx reply.
        val offer = UpdateManifest.newer(UpdateManifest.interpret(200, body), BuildConfig.VERSION_CODE.toLong())
        if (offer != null) prefs.noteUpdateCheck("available", offer.versionName)
        else prefs.noteUpdateCheck("current", null)
        return offer
    }

    /** Below API 26 installing from the app needs no per-app grant. */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** Opens the screen where installs from this app are allowed (security settings below API 26). */
    fun openInstallSettings(activity: Activity) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The package URI opens this app's own entry in the unknown-sources screen.
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName))
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        activity.startActivity(intent)
    }

    /**
     * Downloads the offer's APK on the IO dispatcher, reporting whole percentages (0-100) from
     * that thread when the server gives a length. When the offer names a SHA-256, the file must
     * match it (hex, any case) or it is deleted and the download fails. A failed or cancelled
     * download leaves no file behind.
     */
    suspend fun download(context: Context, info: UpdateInfo, onProgress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            // mkdirs does nothing harmful when the folder already exists.
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            // Named by version code, so a repeat download of the same offer writes over the same
            // file.
            val apk = File(dir, "update-${info.versionCode}.apk")
            try {
                // The hash is fed chunk by chunk as the bytes are written, so the file is never
                // read back.
                val digest = MessageDigest.getInstance("SHA-256")
                val connection = HttpFetch.open(info.apkUrl, Prefs(context).userAgent)
                try {
                    // A missing or non-numeric Content-Length gives -1, and then no progress is
                    // reported.
                    val total = connection.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                    var done = 0L
                    var shown = -1
                    connection.inputStream.use { input ->
                        apk.outputStream().use { output ->
                            val buffer = ByteArray(1 shl 16)
                            while (true) {
                                // Checked before every 64 KiB read, so a cancelled coroutine stops
                                // with a CancellationException, which the outer catch turns into
                                // deleting the partial file.
                                ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                done += read
                                if (total > 0) {
                                    // Example: 1,250,000 of 5,000,000 bytes gives 25; the clamp
                                    // holds a body longer than its header at 100.
                                    val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                                    // Only a changed percentage is reported.
                                    if (pct != shown) {
                                        shown = pct
                                        onProgress(pct)
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Disconnected whether the copy finishes or throws.
                    connection.disconnect()
                }
                info.sha256?.let { expected ->
                    val actual = digest.digest().joinToString("") { "%02x".format(it) }
                    // The expected value is trimmed and compared without regard to case.
                    if (!actual.equals(expected.trim(), ignoreCase = true)) {
                        throw IOException("The download does not match its SHA-256")
                    }
                }
                apk
            } catch (t: Throwable) {
                // Any failure, including a hash mismatch or a cancellation, removes the file
                // before rethrowing.
                apk.delete()
                throw t
            }
        }

    /** Hands [apk] to the package installer through the FileProvider "<package>.fileprovider". */
    fun install(activity: Activity, apk: File) {
        // The authority must match a provider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }
}
