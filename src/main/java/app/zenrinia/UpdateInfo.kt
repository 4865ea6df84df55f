package app.zenrinia

/** The newest published build and where its APK lives. */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
    /** Expected SHA-256 of the APK, or null when the manifest gives none. */
    val sha256: String?,
)
