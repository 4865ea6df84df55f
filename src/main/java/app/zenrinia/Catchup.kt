package app.zenrinia

/**
 * A channel's catchup / timeshift support.
 *
 * [mode] names the URL scheme used when there is no [source] template; the
 * schemes `append`, `flussonic`, `fs`, `timeshift`, `shift` and `default`
 * all append `?utc=<start>&lutc=<now>` to the channel URL, and `xc` selects
 * Xtream-style stamps when a template is present.
 * [days] is the lookback window that gates availability.
 * [source] is a catchup-source template ([CatchupUrls.apply]) and, when
 * present, overrides [mode]; it may be absent for scheme-only catchup.
 */
data class Catchup(
    val mode: String,
    val days: Int,
    val source: String? = null,
)
