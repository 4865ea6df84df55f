/*
 * Runs the app's start as a device would, under Robolectric with native graphics. The launcher
 * activity is resolved from the manifest and built, and each screen of the app that it starts is
 * then built on top, for up to five hops. The last screen's visible texts are then printed, and
 * its decor view is drawn into a bitmap saved as a PNG.
 */
package app.zenrinia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches the manifest's launcher activity as Android would, follows the screens it starts
 * on top until one starts none, prints that screen's visible texts and writes a PNG of it to
 * target/start.png. Kept out of the default test run (see the README for its command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // On the first hop the class comes from the package manager; later hops use the component
        // of the intent the previous screen started.
        var intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        var activity: Activity? = null
        // The cap of five hops ends the loop even if screens keep starting one another.
        for (hop in 0 until 5) {
            val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Activity>
            activity = Robolectric.buildActivity(cls, intent.setClassName(app, name)).setup().get()
            // Idling the main looper runs the work posted during start-up, including any start of
            // a further screen.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // A screen of the app's own that the resumed one starts comes on top of it, as on a device
            // (a system screen, such as the notification permission prompt, is passed over).
            intent = generateSequence { shadowOf(activity).nextStartedActivity }
                .lastOrNull { it.component?.packageName == app.packageName } ?: break
        }
        // The loop body always runs at least once, so activity is set by this point.
        val screen = activity!!
        println("Screen: ${screen.javaClass.simpleName}")
        val root = screen.window.decorView
        texts(root).forEach { println("  $it") }
        // createBitmap rejects a width or height of zero, which a view that was never laid out
        // would report.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${out.absolutePath}")
    }

    /**
     * Collects the non-blank texts of shown TextViews, depth first in child order; a hidden view
     * and all of its children are skipped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
