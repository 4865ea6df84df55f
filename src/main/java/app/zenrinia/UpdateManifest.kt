package app.zenrinia

/**
 * The update manifest. Pure interpretation of a fetched body: no network,
 * no Android.
 */
object UpdateManifest {

    const val URL = "https://downloads.example/download/"

    /**
     * Read a manifest body into an offer, or null when the response offers nothing.
     */
    fun interpret(httpCode: Int, body: String?): UpdateInfo? {
        if (httpCode != 200 || body.isNullOrBlank()) return null
        val json = body.trim().trimStart('\uFEFF')
        if (!json.startsWith("{")) return null

        return try {
            val m = JsonMap(json)
            val code = m.text("versionCode").toLongOrNull() ?: return null
            // A bare filename is resolved against the manifest URL.
            val apk = UpdateUrls.accept(URL, m.text("apkUrl")) ?: return null
            UpdateInfo(
                versionCode = code,
                versionName = m.text("versionName").ifBlank { code.toString() },
                apkUrl = apk,
                notes = m.text("notes"),
                sha256 = m.text("sha256").ifBlank { null },
            )
        } catch (e: Exception) {
            null
        }
    }

    /** Offer the update only when its build is strictly newer than what runs now. */
    fun newer(info: UpdateInfo?, installed: Long): UpdateInfo? =
        info?.takeIf { it.versionCode > installed }
}
