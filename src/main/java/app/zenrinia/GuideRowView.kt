/*
 * Draws one channel's row of the programme guide from the properties a caller sets: the
 * programmes, the window start, the scale and the scroll. On each draw, the view's visible x-range
 * is turned into absolute times with timeAt. GuideNavigator.cells fills that range with programme
 * and gap cells, which are painted as rounded blocks with clipped titles, and a "now" line is
 * drawn on top. onTouchEvent records the x of each touch before the click listener fires, and the
 * listener maps that x to a programme index for onPick.
 */
package app.zenrinia

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat

/** Draws a single horizontal timeline row (one channel): programme cells
 *  (from [GuideNavigator.cells]) plus a "now" line, offset by a scroll value. */
class GuideRowView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * These are plain properties with no custom setters, so a caller that changes any of them has
     * to call invalidate() for the row to redraw. Clicks look up programmes with a binary search,
     * which needs them sorted by startMs.
     */
    var programmes: List<Programme> = emptyList()
    // Timeline framing.
    var windowStart = 0L
    var pxPerMin = 1f
    var nowMs = 0L
    var scrollPx = 0
    /**
     * Gap cells carry programmeIndex -1, and the match also requires programmeIndex >= 0, so -1
     * selects no cell.
     */
    var selectedIndex = -1
    /** Also tint a now-airing gap cell. */
    var highlightNow = false
    /**
     * Gets the indexAt result, which is -1 only when programmes is empty. A click that came with
     * no touch uses the last recorded x, which starts at 0, the left edge.
     */
    var onPick: ((programmeIndex: Int) -> Unit)? = null
    /** Fill text for gap cells. */
    var emptyTitle = "No information"

    private var lastX = 0f
    /** Absolute UTC timeline time under the given view x-coordinate. */
    fun timeAt(viewX: Float): Long {
        if (pxPerMin <= 0f) return windowStart
        val contentX = scrollPx + viewX // view origin maps to content x == scrollPx
        // For example, scrollPx 120, viewX 30 and pxPerMin 2 give contentX 150, which is 75
        // minutes, so the result is windowStart + 4_500_000.
        return windowStart + ((contentX / pxPerMin) * 60_000f).toLong()
    }

    /**
     * On TV, every block that is not highlighted uses the future colour, so past and now tints are
     * skipped.
     */
    private val television = (resources.configuration.uiMode and
            Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    private val density = resources.displayMetrics.density

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_primary)
        textSize = 14f * resources.displayMetrics.scaledDensity
    }
    private val rect = RectF()

    private val past = ContextCompat.getColor(context, R.color.guide_past)
    private val currentColor = ContextCompat.getColor(context, R.color.guide_now)
    private val future = ContextCompat.getColor(context, R.color.guide_future)
    private val accent = ContextCompat.getColor(context, R.color.accent)
    private val focusFill = ContextCompat.getColor(context, R.color.guide_focus)
    private val focusText = ContextCompat.getColor(context, R.color.guide_focus_text)
    private val normalText = ContextCompat.getColor(context, R.color.text_primary)

    init {
        isClickable = true
        setOnFocusChangeListener { _, _ -> invalidate() }
        setOnClickListener {
            // Pick the programme under the last touch position.
            onPick?.invoke(GuideNavigator.indexAt(programmes, timeAt(lastX)))
        }
    }

    // Lightweight touch to pick by x.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The touch x is stored before super handles the event, so the click listener that super
        // may trigger sees the new position.
        lastX = event.x
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        if (pxPerMin <= 0f || width == 0) return
        val viewStart = scrollPx

        // Map a timeline-ms position to view x.
        fun xOf(ms: Long): Float = ((ms - windowStart) / 60_000f) * pxPerMin - viewStart
        val gap = 3f * density
        val radius = 8f * density
        val textPad = 10f * density
        val rowH = height.toFloat()
        val rowTop = 5f * density
        val rowBottom = rowH - 5f * density

        // Cells are derived only for the visible view range, from absolute times.
        val cells = GuideNavigator.cells(
            programmes, timeAt(0f), timeAt(width.toFloat()), emptyTitle
        )

        for (c in cells) {
            val x0 = xOf(c.startMs)
            val x1 = xOf(c.stopMs)
            // Each side is inset by gap, which leaves 2*gap between neighbours. A cell narrower
            // than about 2*gap + 1 px is skipped.
            rect.set(x0 + gap, rowTop, x1 - gap, rowBottom)
            if (rect.width() < 1f) continue

            val isNowBlock = nowMs >= c.startMs && nowMs < c.stopMs
            val highlighted = (isFocused && isNowBlock) ||
                            (c.programmeIndex >= 0 && c.programmeIndex == selectedIndex) ||
                            (highlightNow && c.programmeIndex < 0 && isNowBlock)

            fill.style = Paint.Style.FILL
            // A highlight always wins, and TV mode then overrides the time-based tints.
            fill.color = when {
                highlighted -> focusFill
                television -> future
                isNowBlock -> currentColor
                c.stopMs <= nowMs -> past
                else -> future
            }
            canvas.drawRoundRect(rect, radius, radius, fill)

            // Titles are drawn only on blocks wider than 28dp. The clip keeps long text inside the
            // block's padded edges.
            if (rect.width() > 28f * density) {
                canvas.save()
                canvas.clipRect(rect.left + textPad, rect.top, rect.right - textPad, rect.bottom)
                textPaint.color = if (highlighted) focusText else normalText
                // ascent is negative and descent is positive, so subtracting their half-sum puts
                // the text's visual middle on the block's centre.
                val ty = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
                canvas.drawText(c.title, rect.left + textPad, ty, textPaint)
                canvas.restore()
            }
        }

        // "Now" line — independent of cells.
        val nowX = (nowMs - windowStart) / 60_000f * pxPerMin - viewStart
        if (nowX in 0f..width.toFloat()) {
            fill.style = Paint.Style.FILL
            fill.color = accent
            // The line is 2*density wide and centred on nowX.
            canvas.drawRect(nowX - density, 0f, nowX + density, height.toFloat(), fill)
        }
    }
}
