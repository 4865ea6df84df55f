package app.zenrinia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A plain list of labelled rows for the recordings and reminders screens. */
class RowAdapter(
    private val labels: List<String>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<RowAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Reuses the channel row layout and its channel_name text view, which here takes the
         * whole row and as many lines as the label needs.
         */
        val text: TextView = view.findViewById<TextView>(R.id.channel_name).apply { maxLines = Int.MAX_VALUE }

        init {
            view.findViewById<View>(R.id.channel_number).visibility = View.GONE
            view.findViewById<View>(R.id.channel_logo).visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false))

    override fun getItemCount(): Int = labels.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.text.text = labels[position]
        // The position is captured at bind time. This adapter never notifies changes, so it stays
        // aligned with labels and the caller's list.
        holder.itemView.setOnClickListener { onClick(position) }
    }
}
