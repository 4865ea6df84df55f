package app.zenrinia

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A [RecyclerView] that tracks D-pad focus by adapter position and restores it when the
 * focused row is re-attached.
 *
 * Contract: [focusPosition] to set focus; [onFocusedPosition] reports changes. The
 * [restoring] flag marks focus requests made while restoring a re-attached row, so they
 * neither recurse nor report a change. Step rules are in [FocusTraversal].
 */
class FocusListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : RecyclerView(context, attrs, defStyle) {

    var focusedPosition = RecyclerView.NO_POSITION

    /** Optional view id inside each row to focus instead of the row itself. */
    var childFocusId: Int = View.NO_ID

    var onFocusedPosition: ((Int) -> Unit)? = null

    private val restoreFocusOnAttach = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            val attachedPosition = getChildAdapterPosition(view)
            // Restore only when focus is already inside the list, so a row scrolling back in never
            // pulls focus away from another view.
            if (
                !restoring &&
                attachedPosition != RecyclerView.NO_POSITION &&
                attachedPosition == focusedPosition &&
                isFocusInside() &&
                !view.hasFocus()
            ) {
                // Set around requestFocus so requestChildFocus records the position without
                // reporting a change to onFocusedPosition.
                restoring = true
                view.requestFocus()
                restoring = false
            }
        }
        override fun onChildViewDetachedFromWindow(view: View) = Unit
    }

    private var restoring = false

    init {
        isFocusable = true
        // Rows take focus first; the list itself is focused only when no row can.
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        itemAnimator = null // no item animations
        addOnChildAttachStateChangeListener(restoreFocusOnAttach)
    }

    /** Focus a position (used by restore/jump paths); scrolls it into view and focuses it. */
    fun focusPosition(position: Int) {
        val count = adapter?.itemCount ?: 0
        // Positions out of range are ignored, which covers every position on an empty or missing
        // adapter.
        if (position !in 0 until count) return
        focusedPosition = position
        val holder = findViewHolderForAdapterPosition(position)
        if (holder != null) {
            focusTarget(holder.itemView).requestFocus()
            keepInView(holder.itemView, position)
        } else {
            (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, height / 3)
            post {
                findViewHolderForAdapterPosition(position)
                    ?.itemView?.let { focusTarget(it).requestFocus() }
            }
        }
    }

    private fun focusTarget(row: View): View =
        if (childFocusId == View.NO_ID) row else row.findViewById(childFocusId) ?: row

    /**
     * Children with no adapter position are ignored. onFocusedPosition fires only on a real change
     * outside a restore.
     */
    override fun requestChildFocus(child: View, focused: View?) {
        super.requestChildFocus(child, focused)
        val position = getChildAdapterPosition(child)
        if (position == RecyclerView.NO_POSITION) return
        val changed = position != focusedPosition
        focusedPosition = position
        keepInView(child, position)
        if (changed && !restoring) onFocusedPosition?.invoke(position)
    }

    override fun focusSearch(focused: View, direction: Int): View? =
        when (direction) {
            View.FOCUS_LEFT, View.FOCUS_RIGHT -> focused // left/right keep focus where it is
            else -> super.focusSearch(focused, direction)
        }

    // Keys along the list's axis step focus through the adapter via FocusTraversal and are consumed.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events step, so each repeat of a held key steps once more.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val forward = axisForward(event.keyCode)
            if (forward != null) {
                move(forward)
                // Consumed even at either end, where next returns null, so focus never leaves
                // along the list's axis.
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun move(forward: Boolean) {
        val count = adapter?.itemCount ?: 0
        // If no position is recorded yet, start from whichever row holds focus.
        val from = focusedPosition.takeIf { it >= 0 } ?: focusedChildPosition()
        FocusTraversal.next(from, count, forward)?.let { focusPosition(it) }
    }

    /** true = forward, false = back, null = not a move along the list's axis. */
    private fun axisForward(keyCode: Int): Boolean? {
        // Anything other than a horizontal LinearLayoutManager counts as vertical.
        val vertical = (layoutManager as? LinearLayoutManager)?.orientation != RecyclerView.HORIZONTAL
        return when {
            vertical && keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> true
            vertical && keyCode == KeyEvent.KEYCODE_DPAD_UP -> false
            !vertical && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> true
            !vertical && keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> false
            else -> null
        }
    }

    /** Scrolls [child]'s row to FocusTraversal's offset when it isn't fully visible. */
    private fun keepInView(child: View, position: Int) {
        FocusTraversal.offsetToKeepVisible(child.top, child.bottom, height, paddingTop)?.let {
            (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, it)
        }
    }

    private fun focusedChildPosition(): Int {
        // No focus gives 0. Focus outside any row falls back to focusedPosition, or 0 when that is
        // unset. A row without an adapter position also gives 0.
        val focused = findFocus() ?: return 0
        val itemView = findContainingItemView(focused) ?: return focusedPosition.coerceAtLeast(0)
        return getChildAdapterPosition(itemView).takeIf { it >= 0 } ?: 0
    }

    private fun isFocusInside(): Boolean {
        val focused = findFocus() ?: return false
        return focused === this || findContainingItemView(focused) != null
    }
}
