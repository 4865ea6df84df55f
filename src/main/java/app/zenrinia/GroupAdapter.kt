/*
 * Shows group rows with a label and count, and keeps one selected key, marked through each row's
 * selected state. A click, or focus while followFocus is on, goes through choose, which updates
 * the key, repaints the attached rows and then reports to onSelect; setSelectedKey repaints
 * without reporting. The attached RecyclerView is kept so repainting can reach rows already on
 * screen.
 */
package app.zenrinia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class GroupAdapter(
    private val onSelect: (GroupRow, fromFocus: Boolean) -> Unit,
    private val onLongClick: (GroupRow) -> Unit,
) : ListAdapter<GroupRow, GroupAdapter.VH>(Diff) {

    /** When true, focusing a row in the rail selects its group. */
    var followFocus = false

    /**
     * Starts at the all-groups key, so that row is highlighted before any choice is made.
     */
    private var selectedKey: String = GroupKeys.ALL
    private var list: RecyclerView? = null

    /**
     * Select a group without going through click/focus: repaints the highlight of the
     * attached rows without firing [onSelect].
     */
    fun setSelectedKey(key: String) {
        if (key == selectedKey) return
        selectedKey = key
        paintSelection()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        list = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Clears the reference only if it is the same list, so detaching from another list leaves
        // it in place.
        if (list === recyclerView) list = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_group, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        holder.label.text = item.label
        holder.count.text = item.count.toString()
        // Binding sets the highlight for rows coming onto the screen; paintSelection covers rows
        // already bound.
        holder.itemView.isSelected = item.key == selectedKey
        holder.itemView.setOnClickListener { choose(item, fromFocus = false) }
        holder.itemView.setOnLongClickListener {
            onLongClick(item)
            true
        }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            // Browse mode: focusing a row selects it.
            if (hasFocus && followFocus && item.key != selectedKey) {
                choose(item, fromFocus = true)
            }
        }
    }

    private fun choose(item: GroupRow, fromFocus: Boolean) {
        // Choosing the key already selected does nothing, so onSelect never fires twice in a row
        // for one key.
        if (item.key == selectedKey) return
        selectedKey = item.key
        paintSelection()
        onSelect(item, fromFocus)
    }

    private fun paintSelection() {
        val rv = list ?: return
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i)
            val pos = rv.getChildAdapterPosition(child)
            // Rows whose adapter position is unknown or past the end of the current list are
            // skipped.
            val row = currentList.getOrNull(pos) ?: continue
            child.isSelected = row.key == selectedKey
        }
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.group_label)
        val count: TextView = view.findViewById(R.id.group_count)
    }

    object Diff : DiffUtil.ItemCallback<GroupRow>() {
        override fun areItemsTheSame(a: GroupRow, b: GroupRow) = a.key == b.key
        override fun areContentsTheSame(a: GroupRow, b: GroupRow) = a == b
    }
}
