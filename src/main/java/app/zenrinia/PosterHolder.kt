package app.zenrinia

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/** RecyclerView.ViewHolder subclass (one poster card) for [PosterAdapter]. */
class PosterHolder internal constructor(view: View) : RecyclerView.ViewHolder(view)
