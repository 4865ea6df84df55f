package app.zenrinia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** List of channels. Can render numbered list rows or poster tiles. */
class ChannelAdapter(
    private val isFavorite: (Channel) -> Boolean,
    private val subtitle: (Channel) -> String?,
    private val onClick: (Channel) -> Unit,
    private val onLongClick: (Channel) -> Unit,
) : ListAdapter<Channel, ChannelAdapter.VH>(Diff) {

    /** Poster tiles instead of numbered rows. */
    var posters = false

    /** Repaint subtitles/progress. */
    fun refreshSubtitles() {
        // The shown rows are rebound in place, never resubmitted: a list submitted just before (a
        // reload's applyFilter) may still be diffing, and resubmitting currentList would cancel it
        // and bring the old rows back. Rows the pending list adds are bound with the new guide.
        if (itemCount > 0) notifyItemRangeChanged(0, itemCount)
    }

    /**
     * View type 1 selects the poster layout in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = if (posters) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layout = if (viewType == 1) R.layout.item_poster else R.layout.item_channel
        // Inflate against the parent (attachToRoot = false) so the root view
        // gets its layout params.
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = getItem(position)
        // Without a channel number, the 1-based position is shown, so position 0 shows "1".
        holder.number?.text = (ch.number ?: (position + 1)).toString()
        holder.name.text = ch.name
        val sub = subtitle(ch)
        holder.programme?.let {
            if (!sub.isNullOrBlank()) {
                it.visibility = View.VISIBLE
                it.text = sub
            } else {
                it.visibility = View.GONE
            }
        }
        holder.star?.visibility = if (isFavorite(ch)) View.VISIBLE else View.GONE

        // "Now playing" title and progress on live rows. The `?.let` blocks
        // guard layout variants that lack the TextView/ProgressBar.
        val progress = holder.itemView.findViewById<ProgressBar?>(R.id.channel_progress)
        if (ch.kind != Channel.KIND_LIVE) progress?.let { it.visibility = View.GONE }
        var onAir: Programme? = null
        // On live rows, the current programme title replaces the subtitle when one exists.
        // Otherwise the subtitle state set above stays.
        if (ch.kind == Channel.KIND_LIVE) {
            val nowMs = System.currentTimeMillis()
            onAir = EpgSession.index.current(ch, nowMs)
            holder.programme?.let {
                if (onAir != null) {
                    it.visibility = View.VISIBLE
                    it.text = onAir.title
                }
            }
            progress?.let {
                if (onAir == null) it.visibility = View.GONE
                else {
                    // The span is at least 1 ms, which avoids division by zero when stop <= start.
                    // Clamping elapsed keeps progress within 0..100. For example, start 0, stop
                    // 3600000 and nowMs 900000 give 25.
                    val span = (onAir.stopMs - onAir.startMs).coerceAtLeast(1L)
                    val elapsed = (nowMs - onAir.startMs).coerceIn(0L, span)
                    it.visibility = View.VISIBLE
                    it.progress = (elapsed * 100 / span).toInt()
                }
            }
        }

        ChannelLogos.bind(holder.logo, ch.logo, ch.name)

        // Listeners are set on every bind so a recycled view acts on its current channel.
        holder.itemView.setOnClickListener { onClick(ch) }
        holder.itemView.setOnLongClickListener { onLongClick(ch); true }
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView? = view.findViewById(R.id.channel_number)
        val logo: ImageView = view.findViewById(R.id.channel_logo)
        val name: TextView = view.findViewById(R.id.channel_name)
        val programme: TextView? = view.findViewById(R.id.channel_programme)
        val star: ImageView? = view.findViewById(R.id.channel_star)
    }

    object Diff : DiffUtil.ItemCallback<Channel>() {
        /**
         * Items match by id. Any other field change counts as changed content and rebinds the row.
         */
        override fun areItemsTheSame(a: Channel, b: Channel) = a.id == b.id
        override fun areContentsTheSame(a: Channel, b: Channel) = a == b
    }
}
