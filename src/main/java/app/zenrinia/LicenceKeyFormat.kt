/*
 * Normalises, formats and masks licence keys. normalise and partial share body, which keeps only
 * letters and digits and drops a leading prefix, and layout, which joins the prefix and
 * four-character chunks with dashes. mask works on the key text exactly as given.
 */
package app.zenrinia

/**
 * Licence keys look like `FLYP-XXXX-XXXX-XXXX`: the prefix, then 12 letters A–Z or digits in
 * groups of four. Whatever is typed is read as its letters and digits, uppercased, with a
 * leading `FLYP` dropped, as LicenceActivity counts them.
 */
object LicenceKeyFormat {

    private const val PREFIX = "FLYP"
    private const val BODY_LENGTH = 12
    private const val GROUP = 4

    /** The canonical key, or null unless the body is exactly 12 characters of A–Z and 0–9. */
    fun normalise(raw: String): String? {
        val body = body(raw)
        // isLetterOrDigit in body also lets non-ASCII letters and digits through, so this check is
        // what keeps the key to A–Z and 0–9.
        if (body.length != BODY_LENGTH || body.any { it !in 'A'..'Z' && it !in '0'..'9' }) return null
        return layout(body)
    }

    /**
     * The key as typed so far in the canonical layout, up to the group being typed, with `_`
     * for its positions not yet typed: "ab1" gives `FLYP-AB1_`, nothing gives `FLYP-____`.
     */
    fun partial(typed: String): String {
        val body = body(typed).take(BODY_LENGTH)
        // Rounds the typed length up to a whole group, with at least one group. Example: 5
        // characters give 8 slots, so "ABCDE" shows as FLYP-ABCD-E___.
        val shown = maxOf(GROUP, (body.length + GROUP - 1) / GROUP * GROUP)
        return layout(body.padEnd(shown, '_'))
    }

    /** The key with every letter and digit hidden but the prefix and the last four. */
    fun mask(key: String): String {
        // Example: FLYP-ABCD-EFGH-JK12 has keepFrom 15, so it becomes FLYP-••••-••••-JK12, with
        // the dashes kept.
        val keepFrom = key.length - GROUP
        val prefix = if (key.startsWith(PREFIX, ignoreCase = true)) PREFIX.length else 0
        return key.mapIndexed { i, c ->
            if (i < prefix || i >= keepFrom || !c.isLetterOrDigit()) c else '•'
        }.joinToString("")
    }

    private fun body(raw: String): String {
        val alnum = raw.uppercase().filter { it.isLetterOrDigit() }
        // Only a leading prefix is dropped, so "flyp-abcd…" and "abcd…" give the same body.
        return if (alnum.startsWith(PREFIX)) alnum.drop(PREFIX.length) else alnum
    }

    private fun layout(body: String): String =
        (listOf(PREFIX) + body.chunked(GROUP)).joinToString("-")
}
