package app.zenrinia

/**
 * Pure, Android-free logic for the TV programme guide (grid layout, time↔pixel
 * mapping, gap filling and focus/scroll maths).
 *
 * Layout model: horizontal positions are in pixels at [pxPerMin] pixels per minute,
 * measured from windowStartMs; the visible viewport begins at content x = scrollPx.
 */
object GuideNavigator {

    /**
     * Index of a programme airing at [timeMs] in a start-time–sorted list; -1 only for
     * an empty list. A programme spans [startMs, stopMs). When nothing is airing, the
     * first programme starting after [timeMs] is chosen, else the last programme.
     */
    fun indexAt(programmes: List<Programme>, timeMs: Long): Int {
        // An empty list is the only input that yields -1. Callers treat -1 as "no programme".
        if (programmes.isEmpty()) return -1
        // Binary search over start times, remembering any probed programme that is airing.
        var low = 0
        var high = programmes.lastIndex
        var candidate = -1
        while (low <= high) {
            // Unsigned shift halves the sum without the overflow that (low + high) / 2 could hit.
            val mid = (low + high) ushr 1
            if (programmes[mid].startMs <= timeMs) {
                // Only a probed programme can become the candidate. If programmes overlap, the
                // last probed one that is airing wins.
                if (timeMs < programmes[mid].stopMs) candidate = mid
                low = mid + 1
            } else high = mid - 1
        }
        if (candidate >= 0) return candidate
        // Nothing airing: move to the next programme that has not started yet.
        // [indexOfFirst] returns -1 if none, in which case fall back to the last
        // programme (schedule exhausted).
        val nextToStart = programmes.indexOfFirst { it.startMs > timeMs }
        // If every programme has started and none covers timeMs, the schedule is over, so focus
        // stays on the final entry.
        return if (nextToStart >= 0) nextToStart else programmes.lastIndex
    }

    /**
     * Jump up/down to the programme in the adjacent channel airing at the focused programme's
     * start.
     */
    fun moveVertical(
        rows: List<List<Programme>>,
        channelIndex: Int,
        programmeIndex: Int,
        delta: Int
    ): Pair<Int, Int> {
        // With no channels, the result is channel 0 with no programme.
        if (rows.isEmpty()) return 0 to -1
        val current = channelIndex.coerceIn(0, rows.lastIndex)
        val target = (current + delta).coerceIn(0, rows.lastIndex)
        // The anchor is the focused programme's start, not the current time. A stale programme
        // index anchors at 0L, which selects the first programme in the target row (or -1 if that
        // row is empty).
        val anchorMs = rows[current].getOrNull(programmeIndex)?.startMs ?: 0L
        return target to indexAt(rows[target], anchorMs)
    }

    /** Move left/right to the previous/next programme in the same channel. */
    fun moveHorizontal(programmes: List<Programme>, programmeIndex: Int, delta: Int): Int {
        if (programmes.isEmpty()) return -1
        // An out-of-range index restarts from 0 before delta is applied. The result stays inside
        // the list.
        val current = if (programmeIndex in programmes.indices) programmeIndex else 0
        return (current + delta).coerceIn(0, programmes.lastIndex)
    }

    /**
     * The new horizontal scroll that reveals the focused programme's full extent
     * [startMs, stopMs) within the visible viewport [scrollPx, scrollPx + viewportPx).
     *  - Brings the block's left edge into view (scroll left) and its right edge into
     *    view (scroll right), so a too-wide block can't be left half-hidden at an edge.
     *  - When the block is wider than the viewport, left-align so its start stays in view.
     *  - When it already fits entirely, leave [scrollPx] unchanged; clamp result ≥ 0.
     */
    fun scrollToReveal(
        startMs: Long,
        stopMs: Long,
        windowStartMs: Long,
        pxPerMin: Float,
        scrollPx: Int,
        viewportPx: Int
    ): Int {
        if (pxPerMin <= 0f || viewportPx <= 0) return scrollPx.coerceAtLeast(0)
        // Example: at 4 px/min, a programme from minute 60 to 90 spans 240..360 px. With scroll 0
        // and viewport 200, the result is 160. A block from minute 60 to 150 (240..600 px) is
        // wider than the viewport, so it ends at 240.
        val blockStart = ((startMs - windowStartMs) / 60_000f) * pxPerMin
        val blockEnd = ((stopMs - windowStartMs) / 60_000f) * pxPerMin
        var result = scrollPx.toFloat()
        // Reveal the leading edge first …
        if (blockStart < result) result = blockStart
        // … then the trailing edge (may pull the scroll right).
        if (blockEnd > result + viewportPx) result = blockEnd - viewportPx
        // Block wider than the viewport: both rules triggered (scrollPx now > blockStart).
        // Left-align so its beginning is visible, never leaving the start half-hidden.
        if (blockStart < result) result = blockStart
        // toInt truncates toward zero. Negative block starts, for programmes before windowStart,
        // clamp to 0.
        return result.toInt().coerceAtLeast(0)
    }

    /** Maximum horizontal scroll for the given window/viewport. */
    fun maxScroll(windowStartMs: Long, windowEndMs: Long, pxPerMin: Float, viewportPx: Int): Int {
        if (pxPerMin <= 0f) return 0
        val contentPx = ((windowEndMs - windowStartMs) / 60_000f) * pxPerMin
        // Example: a 3-hour window at 4 px/min is 720 px. With a 200 px viewport, the maximum
        // scroll is 520.
        return (contentPx - viewportPx).toInt().coerceAtLeast(0)
    }

    /**
     * The scroll offset that places a given instant ([timeMs]) at fraction [fraction]
     * of the viewport (0 = left edge, 0.5 = centre). Clamped ≥ 0.
     */
    fun scrollAligning(
        timeMs: Long,
        windowStartMs: Long,
        pxPerMin: Float,
        viewportPx: Int,
        fraction: Float
    ): Int {
        if (pxPerMin <= 0f) return 0
        val timePx = ((timeMs - windowStartMs) / 60_000f) * pxPerMin
        // Example: minute 90 at 4 px/min is 360 px. Centring it in a 200 px viewport gives 360 -
        // 100 = 260.
        return (timePx - viewportPx * fraction).toInt().coerceAtLeast(0)
    }

    /** Floors a UTC ms instant to the previous :00/:30 boundary. */
    fun floorHalfHour(ms: Long): Long =
        ms - (ms % (30L * 60_000L)).let { if (it < 0) it + 30L * 60_000L else it }

    /** Floors a UTC ms instant to the previous hour boundary. */
    fun floorHour(ms: Long): Long =
        ms - (ms % 3_600_000L).let { if (it < 0) it + 3_600_000L else it }

    /**
     * Splits a channel's timeline into GuideCells covering [fromMs, toMs), with
     * [programmes] taken in startMs order. Gaps (before the first programme, between
     * programmes, or after the last) become GuideCells titled [emptyTitle], split at
     * hour boundaries. Programmes ending at or before the covered point are skipped.
     */
    fun cells(programmes: List<Programme>, fromMs: Long, toMs: Long, emptyTitle: String): List<GuideCell> {
        if (toMs <= fromMs) return emptyList()
        val out = mutableListOf<GuideCell>()
        var cursor = fromMs
        val gapCap = 3_600_000L
        // withIndex runs before sorting, so each cell keeps the programme's position in the
        // caller's list. The stable sort keeps equal starts in input order.
        for (p in programmes.withIndex().sortedBy { it.value.startMs }) {
            val ps = p.value.startMs
            val pe = p.value.stopMs
            if (pe <= cursor) continue // already covered
            if (ps >= toMs) break
            if (ps > cursor) {
                cursor = addGaps(cursor, toMs, gapCap, out, emptyTitle, ps)
            }
            if (cursor >= toMs) break
            // Programme cells keep their real start and stop even when these extend past fromMs or
            // toMs. Only gaps are clipped to the range.
            out += GuideCell(ps, pe, p.value.title, p.index)
            cursor = pe
        }
        // Fills the tail after the last programme up to toMs.
        if (cursor < toMs) cursor = addGaps(cursor, toMs, gapCap, out, emptyTitle, toMs)
        return out
    }

    private fun addGaps(
        from: Long,
        limitMs: Long,
        stepMs: Long,
        out: MutableList<GuideCell>,
        title: String,
        target: Long
    ): Long {
        var s = from
        // Gaps never run past limitMs, so the returned cursor never exceeds toMs.
        val e = kotlin.math.min(target, limitMs)
        while (s < e) {
            // Example: a gap from 10:40 to 12:15 becomes 10:40–11:00, 11:00–12:00 and 12:00–12:15.
            // The split lands on hours only because stepMs is one hour.
            val n = kotlin.math.min(e, floorHour(s) + stepMs)
            // Stops if a step cannot advance, such as a non-positive stepMs. e is still returned
            // as covered.
            if (n <= s) break
            out += GuideCell(s, n, title, -1)
            s = n
        }
        return e
    }
}
