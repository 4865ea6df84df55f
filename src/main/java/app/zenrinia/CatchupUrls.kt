package app.zenrinia

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Catchup / timeshift URL builder: given a channel's [Catchup] and a past
 * [Programme], it produces the URL that streams that programme back from the
 * provider's archive. No Android dependency and no I/O.
 */
object CatchupUrls {

    /**
     * Whether the programme is currently watchable as a catch-up stream: the
     * channel advertises catchup with a positive lookback window and the
     * programme has already started (you can't shift into the future) yet
     * falls inside that past window.
     */
    fun available(catchup: Catchup?, programme: Programme, nowMs: Long): Boolean {
        if (catchup == null) return false
        if (catchup.days <= 0) return false
        if (programme.startMs > nowMs) return false
        val windowMs = catchup.days * 86_400_000L
        return (nowMs - programme.startMs) <= windowMs
    }

    /**
     * The catch-up URL to play [programme] on [channel], or `null` when the
     * channel has no usable catchup for that programme. [nowMs] is the current
     * wall-clock instant, used for the availability window and the `lutc` /
     * offset values.
     */
    fun build(channel: Channel, programme: Programme, nowMs: Long): String? {
        val catchup = channel.catchup ?: return null
        if (!available(catchup, programme, nowMs)) return null

        val template = catchup.source
        if (!template.isNullOrBlank()) {
            return apply(template, channel, programme, nowMs, catchup.mode)
        }

        return when (catchup.mode.lowercase()) {
            // Scheme-only catchup: append `?utc=<start>&lutc=<now>`.
            "append", "flussonic", "fs", "timeshift", "shift", "default" ->
                appendUtc(channel.url, programme, nowMs)
            else -> null
        }
    }

    // ---- catchup-source templating -------------------------------------

    private fun apply(
        template: String,
        channel: Channel,
        programme: Programme,
        nowMs: Long,
        mode: String,
    ): String {
        val startSec = programme.startMs / 1000L
        val stopSec = programme.stopMs / 1000L
        val nowSec = nowMs / 1000L
        val durSec = (stopSec - startSec).coerceAtLeast(0L)
        val durMin = ((programme.stopMs - programme.startMs) / 60_000L).coerceAtLeast(1L)
        val offset = (nowSec - startSec).coerceAtLeast(0L)
        val xtream = mode.equals("xc", ignoreCase = true) || template.contains("timeshift", ignoreCase = true)

        val startTok = if (xtream) xtreamStamp(programme.startMs) else startSec.toString()
        val stopTok = if (xtream) xtreamStamp(programme.stopMs) else stopSec.toString()
        val durTok = if (xtream) durMin.toString() else durSec.toString()

        val utcFields = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = programme.startMs
        }
        fun two(n: Int): String = String.format(Locale.ROOT, "%02d", n)

        // `${start}` / `${end}` / `${timestamp}` / `${offset}` / `${duration}`
        // tokens, always Unix seconds.
        var url = template
        linkedMapOf(
            "\${start}" to startSec.toString(),
            "\${end}" to stopSec.toString(),
            "\${timestamp}" to startSec.toString(),
            "\${offset}" to offset.toString(),
            "\${duration}" to durSec.toString(),
        ).forEach { (token, value) -> url = url.replace(token, value, false) }

        // `{utc}` / `{lutc}` / `{timestamp}` / `{offset}` Flussonic-style
        // tokens plus `{start}` / `{end}` / `{duration}` (Unix by default,
        // or Xtream stamps for `xc` / `*timeshift*` schemes) and
        // UTC clock fields for path-template Xtream catch-up.
        val tokens = linkedMapOf(
            "{utc}" to startSec.toString(),
            "{lutc}" to nowSec.toString(),
            "{timestamp}" to startSec.toString(),
            "{offset}" to offset.toString(),
            "{start}" to startTok,
            "{end}" to stopTok,
            "{duration}" to durTok,
            "{Y}" to utcFields.get(Calendar.YEAR).toString(),
            "{m}" to two(utcFields.get(Calendar.MONTH) + 1),
            "{d}" to two(utcFields.get(Calendar.DAY_OF_MONTH)),
            "{H}" to two(utcFields.get(Calendar.HOUR_OF_DAY)),
            "{M}" to two(utcFields.get(Calendar.MINUTE)),
            "{S}" to two(utcFields.get(Calendar.SECOND)),
        )
        channel.streamId?.takeIf { it.isNotBlank() }?.let {
            tokens["{streamId}"] = it
            tokens["{stream}"] = it
        }
        tokens.forEach { (token, value) -> url = url.replace(token, value, false) }

        // A query-only (or ampersand) fragment continues the channel URL, as in
        // `<url>?utc=...&lutc=...` catchup-source templates.
        if (url.startsWith("?") || url.startsWith("&")) {
            return appendQuery(channel.url, url)
        }
        // Provider-absolute paths (e.g. `/rec/172/1776200040.mp4`) carry no
        // domain; resolve them against the channel URL's origin.
        if (url.startsWith("/") && !url.contains("://")) {
            originOf(channel.url)?.let { return it + url }
        }
        return url
    }

    // ---- built-in URL-schema fallbacks ---------------------------------

    private fun appendUtc(url: String, programme: Programme, nowMs: Long): String =
        appendQuery(url, "utc=${programme.startMs / 1000L}&lutc=${nowMs / 1000L}")

    /** Appends `query` (without leading `?`/`&`) to `url`, joining correctly. */
    private fun appendQuery(url: String, query: String): String {
        val stripped = query.removePrefix("?").removePrefix("&")
        if (stripped.isEmpty()) return url
        val join = if (url.contains("?")) "&" else "?"
        return url + join + stripped
    }

    /** `https://host[:port]` for an absolute http(s) URL, else null. */
    private fun originOf(url: String): String? {
        val scheme = when {
            url.startsWith("https://") -> "https://"
            url.startsWith("http://") -> "http://"
            else -> return null
        }
        val host = url.removePrefix(scheme).substringBefore('/')
        return if (host.isEmpty()) null else scheme + host
    }
    private fun xtreamStamp(ms: Long): String {
        val u = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = ms }
        return String.format(
            Locale.ROOT,
            "%04d-%02d-%02d:%02d-%02d",
            u.get(Calendar.YEAR),
            u.get(Calendar.MONTH) + 1,
            u.get(Calendar.DAY_OF_MONTH),
            u.get(Calendar.HOUR_OF_DAY),
            u.get(Calendar.MINUTE),
        )
    }
}
