/*
 * Binds each channel to a poster card that shows its name and logo, then hands focus to
 * home.paintHero and clicks to home.openDetails with that channel.
 */
package app.zenrinia

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** The poster-card strip inside each browse row. */
class PosterAdapter internal constructor(private val items: List<Channel>, private val home: TvHome) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PosterHolder(home.activity.layoutInflater.inflate(R.layout.item_poster, parent, false))
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val channel = items[position]
        holder.itemView.findViewById<TextView>(R.id.channel_name).text = channel.name
        ChannelLogos.bind(holder.itemView.findViewById(R.id.channel_logo), channel.logo, channel.name)
        // The listeners are set again on every bind, so a recycled card reports the channel it now
        // shows, not the one it showed before.
        holder.itemView.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) home.paintHero(channel) }
        holder.itemView.setOnClickListener { home.openDetails(channel) }
    }
}
