package dtv.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Reads and drives the Compose UI of every window through its semantics, as a user would see it. */
object Ui {
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle(millis: Long = 300) {
        // Small steps, so frames, effects and delayed messages interleave as they would on a device.
        // Nothing draws here, so each step also lays out what changed, as compose's test rule does.
        repeat((millis / 20).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            roots().forEach { it.measureAndLayoutForTest() }
        }
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun roots(): List<RootForTest> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isShown }.flatMap(::composeRoots)
    }

    fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return roots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    fun SemanticsNode.label(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ", transform = AnnotatedString::text),
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    fun texts(): List<String> = nodes().map { it.label() }.filter { it.isNotBlank() }

    fun has(text: String): Boolean = texts().any { text in it }

    private fun candidates(text: String): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        val byWindow = roots().reversed().map { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return byWindow.flatMap { nodes -> nodes.filter { it.label() == text } } +
            byWindow.flatMap { nodes -> nodes.filter { it.label() != text && text in it.label() } }
    }

    /** The first node showing the text, looked for in the topmost window (a dialog) first. */
    fun find(text: String): SemanticsNode =
        candidates(text).firstOrNull() ?: error("No node shows \"$text\"; shown: ${texts()}")

    private fun SemanticsNode.clickAction() = generateSequence(this) { it.parent }
        .firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick)?.action }

    /** Clicks the first node showing the text that sits in something clickable, once one shows. */
    fun click(text: String) {
        var action: (() -> Boolean)? = null
        waitUntil { candidates(text).firstNotNullOfOrNull { it.clickAction() }.also { action = it } != null }
        action!!()
        idle()
    }

    fun click(node: SemanticsNode) {
        (node.clickAction() ?: error("Nothing clickable at ${node.label()}"))()
        idle()
    }

    /** Long-clicks the first node showing the text that sits in something long-clickable. */
    fun longClick(text: String) {
        for (node in nodes().filter { it.label() == text }) {
            var current: SemanticsNode? = node
            while (current != null) {
                current.config.getOrNull(SemanticsActions.OnLongClick)?.action?.let {
                    it()
                    idle()
                    return
                }
                current = current.parent
            }
        }
        error("Nothing long-clickable at $text")
    }

    fun type(fieldLabel: String, value: String) {
        fun labels(node: SemanticsNode): String = node.label() + node.children.joinToString(" ", transform = ::labels)
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null && fieldLabel in labels(it) }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    fun slide(description: String, value: Float) {
        val slider = nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null && description == it.label() }
        slider.config[SemanticsActions.SetProgress].action!!(value)
        idle()
    }

    private fun touch(view: View, action: Int, x: Float, y: Float, downTime: Long) {
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    private var pressed: (() -> Unit)? = null

    /**
     * Presses, in the activity's window, the first node showing the text, holds it holdMillis and
     * moves it in steps by (dx, dy); without release the finger stays down until release().
     */
    fun drag(text: String, dx: Float, dy: Float, holdMillis: Long = 0, release: Boolean = true) {
        val center = find(text).boundsInRoot.center
        val view = roots().first() as View
        val downTime = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, center.x, center.y, downTime)
        // Compose times a long press with a real-time delay, so the hold takes real time too.
        repeat((holdMillis / 20).toInt()) {
            idle(20)
            Thread.sleep(20)
        }
        for (step in 1..10) {
            touch(view, MotionEvent.ACTION_MOVE, center.x + dx * step / 10, center.y + dy * step / 10, downTime)
            idle(40)
        }
        pressed = { touch(view, MotionEvent.ACTION_UP, center.x + dx, center.y + dy, downTime) }
        if (release) release()
        idle()
    }

    /** Lifts the finger a drag left down, if any. */
    fun release() {
        pressed?.invoke()
        pressed = null
        idle()
    }

    /** Offset from the first node showing one text to the first showing the other. */
    fun offset(from: String, to: String) = find(to).boundsInRoot.center - find(from).boundsInRoot.center

    /** Font size, in sp, of the first node showing exactly this text. */
    fun fontSize(text: String): Float {
        val results = mutableListOf<androidx.compose.ui.text.TextLayoutResult>()
        nodes().first { it.label() == text }.config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.first().layoutInput.style.fontSize.value
    }

    /** Scrolls the innermost vertically scrolling list showing that can still move by dy pixels. */
    fun scrollBy(dy: Float) {
        nodes().last { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
            .config[SemanticsActions.ScrollBy].action!!(0f, dy)
        idle()
    }

    /** Index of the item with this key in the lazy list or grid that knows it, or -1. */
    fun indexForKey(key: Any): Int = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.IndexForKey) }
        .maxOfOrNull { it(key) } ?: -1

    /** Waits, stepping the main looper and the player's own threads, until the condition holds. */
    fun waitUntil(millis: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not met in $millis ms; shown: ${texts()}" }
            idle(20)
            Thread.sleep(10)
        }
    }

    fun screenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
