package app.zenrinia

import android.content.Context
import android.util.Log

import java.io.File

/**
 * Persists the last uncaught exception so a crash is diagnosable without adb/Play Console:
 * install() wraps the default handler and the trace lands in filesDir. No crash-reporting
 * SDK, no network.
 */
object CrashLog {

    private const val FILE = "last-crash.txt"

    /** Install the uncaught-exception handler. */
    fun install(context: Context) {
        // Keeps the application context so the process-wide handler never holds an Activity.
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Write the trace before delegating, because the previous handler normally ends the
        // process.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            record(app, error, thread)
            // Keep default behaviour (crash UI / process death) so nothing is swallowed.
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Record a caught error the same way an uncaught one is recorded — for errors the app
     * caught and handled itself which would otherwise never be logged. Never throws.
     */
    fun record(context: Context, error: Throwable, thread: Thread? = Thread.currentThread()) {
        // Any failure while logging is swallowed so it cannot replace the original crash.
        runCatching {
            val text = buildString {
                appendLine("IPTV FlyingPanda ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                appendLine(System.currentTimeMillis())
                thread?.let { appendLine(it.name) }
                append(Log.getStackTraceString(error))
            }
            // Overwrites the file, so only the latest error is kept, capped at 60,000 characters.
            File(context.applicationContext.filesDir, FILE).writeText(text.take(60_000))
        }
    }

    /** Most recent recorded crash, or null if the app never crashed. */
    fun read(context: Context): String? {
        val file = File(context.applicationContext.filesDir, FILE)
        // A missing or empty file counts as "no crash". Reads are capped at 30,000 characters, and
        // read errors give null.
        if (!file.exists() || file.length() == 0L) return null
        return try {
            file.readText().take(30_000)
        } catch (e: Exception) {
            null
        }
    }
}
