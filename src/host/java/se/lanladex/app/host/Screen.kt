package se.lanladex.app.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import se.lanladex.app.MainActivity

/**
 * The phone's side of the host: launches MainActivity under Robolectric on a charged battery,
 * moves its main looper on, reads the screen's texts and taps what shows a text.
 */
class Screen {
    val activity: MainActivity
    private val controller: ActivityController<MainActivity>

    init {
        // The phone runs on a battery at 80%, not charging.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100),
        )
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle(Duration.ofSeconds(2))
    }

    /**
     * Ends the activity and lets the main looper run dry: Compose's main dispatcher would
     * otherwise wait forever on work that Robolectric drops before the next run.
     */
    fun close() {
        controller.pause().stop().destroy()
        idle(Duration.ofSeconds(1))
    }

    /** Runs the main looper for this much of Robolectric's clock. */
    fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** Lets half a second of frames go by, one at a time. */
    private fun frames() = repeat(30) { idle(Duration.ofMillis(16)) }

    /** Moves the main looper on, frame by frame, until [done] or 20 s of real time. */
    fun until(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting for $what; the screen shows ${texts()}" }
            idle(Duration.ofMillis(16))
            Thread.sleep(2)
        }
    }

    /** Every text and content description on the screen, popups included. */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    fun shows(text: String) = texts().any { text in it }

    /** Taps the element that shows [text]. */
    fun tap(text: String) {
        val node = nodes().lastOrNull { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                (node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                    text in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
        } ?: error("nothing to tap shows \"$text\"; the screen shows ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        frames()
    }

    /** Draws each window, the popups over the activity, into one PNG. */
    fun shot(file: File) {
        val roots = windows()
        val bitmap = Bitmap.createBitmap(roots.first().width, roots.first().height, Bitmap.Config.ARGB_8888)
        // A popup paints into a software canvas only from the frame after it was first drawn.
        for (root in roots) root.draw(Canvas(bitmap))
        frames()
        bitmap.eraseColor(0)
        val canvas = Canvas(bitmap)
        for (root in roots) {
            // A popup's place on the screen is in its window's layout parameters.
            val at = root.layoutParams as WindowManager.LayoutParams
            canvas.save()
            canvas.translate(at.x.toFloat(), at.y.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun windows(): List<View> =
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList()

    /**
     * Each Compose root's semantics, after measuring and laying it out as a drawn frame would:
     * nothing draws here unless [shot] does, and a lazy list composes its rows only in layout.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> = windows().flatMap { root ->
        composeRoots(root).flatMap {
            it.measureAndLayoutForTest()
            all(it.semanticsOwner.rootSemanticsNode)
        }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { all(it) }
}
