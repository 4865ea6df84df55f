/*
 * Binds each entry of the shared Session.channels list to a row with its number label, name and
 * current programme, and reports taps by position. Rows read selected and programmeOf only while
 * binding, so changing either shows after the adapter is notified.
 */
package app.zenrinia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Compact channel strip: number · name · current programme.
 */
class MiniGuideAdapter(private val onClick: (Int) -> Unit) :
    RecyclerView.Adapter<MiniGuideAdapter.VH>() {

    var selected: Int = 0
    /**
     * Defaults to returning null, so every programme line stays hidden until a lookup is set.
     */
    var programmeOf: (Channel) -> String? = { null }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.mini_number)
        val name: TextView = view.findViewById(R.id.mini_name)
        val programme: TextView = view.findViewById(R.id.mini_programme)
    }

    override fun getItemCount() = Session.channels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_mini, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val channel = Session.channels[position]
        holder.number.text = ChannelNumbers.label(Session.channels, position)
        holder.name.text = channel.name
        val programme = programmeOf(channel)
        // Blank text counts as none; GONE collapses the line instead of leaving an empty gap.
        if (programme.isNullOrBlank()) {
            holder.programme.visibility = View.GONE
        } else {
            holder.programme.visibility = View.VISIBLE
            holder.programme.text = programme
        }
        holder.itemView.isSelected = position == selected
        holder.itemView.setOnClickListener { onClick(position) }
    }
}
