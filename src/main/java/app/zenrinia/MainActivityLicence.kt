package app.zenrinia

/**
 * Refreshes the licence; if the refresh throws, the error is logged and the
 * current decision is returned instead.
 */
internal fun MainActivity.fetchLicenceRefresh(): LicenceRefresh = try {
    licences.refresh()
} catch (t: Throwable) {
    CrashLog.record(this, t)
    LicenceRefresh(licences.current(), null)
}
