package app.zenrinia

import android.app.Activity
import android.view.View

import com.google.android.material.snackbar.Snackbar

object Notices {

    /** Show a notice as a snackbar over the activity's content. */
    fun show(activity: Activity, message: CharSequence) {
        // Returns without showing anything if the activity has no content view.
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
    }
}
