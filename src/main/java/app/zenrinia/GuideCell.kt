package app.zenrinia

/**
 * One block of a guide row. [programmeIndex] is the programme's index in the caller's list, or
 * -1 for a gap cell.
 */
data class GuideCell(
    val startMs: Long,
    val stopMs: Long,
    val title: String,
    val programmeIndex: Int,
)
