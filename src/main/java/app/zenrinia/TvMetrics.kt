package app.zenrinia

/**
 * Pure sizing for the TV layout: every function is deterministic arithmetic over plain dimensions
 * (dp values times density, screen and viewport sizes), always at least 1px.
 */
object TvMetrics {

    // Option-panel rail widths.
    const val RAIL_COLLAPSED_DP = 72
    const val RAIL_EXPANDED_DP = 220

    // Channel-groups sidebar width.
    const val GROUPS_DP = 240

    /** The option-panel rail width: collapsed 72dp, expanded 220dp. */
    fun rail(expanded: Boolean, density: Float): Int =
        dp(if (expanded) RAIL_EXPANDED_DP else RAIL_COLLAPSED_DP, density)

    /** The channel-groups sidebar width: a fixed 240dp. */
    fun groups(density: Float): Int = dp(GROUPS_DP, density)

    /** The live-preview width as a fraction of the screen width. */
    const val PREVIEW_FRACTION = 0.25f

    /** The live-preview width: [PREVIEW_FRACTION] of [screenPx]. */
    fun previewWidth(screenPx: Int): Int = (screenPx * PREVIEW_FRACTION).toInt().coerceAtLeast(1)

    /** The live-preview height: 16:9 of [widthPx], clamped so that it plus nine [ROW_DP] rows and an
     *  80dp reserve fit within [screenPx]. */
    fun previewHeight(widthPx: Int, screenPx: Int, density: Float): Int {
        // Example at density 2 on a 1080px screen: reserve 160, nine rows 720, which leaves a cap
        // of 200.
        val chrome = dp(80, density) // space reserved besides the preview and the rows
        // A 480px width gives 270 at 16:9 and is clamped to that 200; a screen too small for the
        // rows yields 1.
        return ((widthPx * 9f) / 16f).toInt()
            .coerceAtMost((screenPx - chrome - row(density) * 9).coerceAtLeast(1))
            .coerceAtLeast(1)
    }

    // Row height.
    const val ROW_DP = 40

    // Settings panel width.
    const val SETTINGS_DP = 320

    /** One row's height in px. */
    fun row(density: Float): Int = dp(ROW_DP, density)

    /** The settings panel's width in px. */
    fun settings(density: Float): Int = dp(SETTINGS_DP, density)

    /**
     * The guide's pixels-per-minute for a row viewport showing [VISIBLE_MINUTES]. Falls back to 1.0
     * while the viewport has not been measured (width 0 or less).
     */
    fun pxPerMin(viewportPx: Int): Float =
        if (viewportPx <= 0) 1f else viewportPx / VISIBLE_MINUTES

    /** The guide's visible window in minutes. */
    const val VISIBLE_MINUTES = 150f

    /**
     * toInt truncates toward zero, so 40dp at density 0.01 gives 0.4, which becomes 0, and the
     * floor raises it to 1.
     */
    private fun dp(value: Int, density: Float): Int = (value * density).toInt().coerceAtLeast(1)
}
