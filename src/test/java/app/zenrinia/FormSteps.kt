package app.zenrinia

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Steps shared by the onboarding, home and playlists tests. */
object FormSteps {

    /** Types [values] into the fields of the dialog on top, in order, and presses its OK button. */
    fun answer(vararg values: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSteps.idle()
    }

    /** The shown texts of each row of [list], scrolled into view one by one. */
    fun rows(list: RecyclerView): List<String> = (0 until list.adapter!!.itemCount).map { position ->
        list.scrollToPosition(position)
        TestSteps.idle()
        views(list.findViewHolderForAdapterPosition(position)!!.itemView)
            .filter { it is TextView && it.visibility == View.VISIBLE && it.text.isNotEmpty() }
            .joinToString(" ") { (it as TextView).text }
    }

    /** Asserts that [actual] comes to equal [expected] while the main looper runs (lists diff off the main thread). */
    fun <T> assertSettles(expected: T, actual: () -> T) {
        runCatching { TestSteps.waitUntil { actual() == expected } }
        assertEquals(expected, actual())
    }

    /** The next screen of class [screen] that [from] started, passing over the others. */
    fun started(from: Activity, screen: Class<*>): Intent =
        generateSequence { shadowOf(from).nextStartedActivity }.first { it.component?.className == screen.name }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
