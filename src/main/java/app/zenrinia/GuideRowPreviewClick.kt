package app.zenrinia

// GuideRows row click: remember the row as the preview index and play its channel.
internal class GuideRowPreviewClick(private val home: TvHome, private val holder: TvHome.GuideRows.VH) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Uses the holder's current position, not the index argument; the position is -1 while
        // unbound, and the clamp turns that into 0.
        home.previewIndex = holder.bindingAdapterPosition.coerceAtLeast(0)
        // An index past the channel list plays nothing.
        home.channels.getOrNull(home.previewIndex)?.let { home.activity.playChannel(it) }
    }
}
