package app.zenrinia

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Selectable aspect modes, in order. */
object AspectModes {
    /** (aspectMode id, display label resource). */
    val all: List<Pair<String, Int>> = listOf(
        "fit" to R.string.aspect_fit,
        "fill" to R.string.aspect_fill,
        "zoom" to R.string.aspect_zoom,
        "16:9" to R.string.aspect_169,
        "4:3" to R.string.aspect_43,
    )

    /** Offers the modes with the stored one ticked; a pick is saved, then [onChosen] runs. */
    fun choose(activity: AppCompatActivity, prefs: Prefs, onChosen: () -> Unit) {
        val labels = all.map { activity.getString(it.second) }.toTypedArray()
        val selected = all.indexOfFirst { it.first == prefs.aspectMode }.coerceAtLeast(0)
        AlertDialog.Builder(activity)
            .setTitle(R.string.opt_aspect)
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                prefs.aspectMode = all[which].first
                onChosen()
                dialog.dismiss()
            }
            .show()
    }
}
