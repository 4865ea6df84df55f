package app.zenrinia

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/** RecyclerView.ViewHolder subclass (one row) for [BrowseRowAdapter]. */
class BrowseRowHolder internal constructor(view: View) : RecyclerView.ViewHolder(view)
