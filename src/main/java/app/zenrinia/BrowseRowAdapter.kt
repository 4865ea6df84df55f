/*
 * Fills a vertical list with one row per entry of titles, in that order, each row holding a title
 * label and a horizontal list whose adapter home.posterAdapter builds from the channels that
 * grouped maps to that title.
 */
package app.zenrinia

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** One titled row with a horizontal poster list per channel group. */
class BrowseRowAdapter internal constructor(
    private val titles: List<String>,
    private val home: TvHome,
    private val grouped: LinkedHashMap<String, List<Channel>>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = titles.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BrowseRowHolder(home.activity.layoutInflater.inflate(R.layout.item_browse_row, parent, false))
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val title = titles[position]
        holder.itemView.findViewById<TextView>(R.id.row_title).text = title
        val list = holder.itemView.findViewById<RecyclerView>(R.id.row_list)
        // A recycled row keeps its layout manager, so one is created only the first time that row
        // view is bound.
        if (list.layoutManager == null) list.layoutManager = LinearLayoutManager(home.activity, LinearLayoutManager.HORIZONTAL, false)
        // A title with no entry in grouped gets an empty strip instead of failing.
        list.adapter = home.posterAdapter(grouped[title] ?: emptyList())
    }
}
