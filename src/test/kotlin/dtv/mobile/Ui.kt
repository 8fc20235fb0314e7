package dtv.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
    fun idle(millis: Long = 300) {
        // Small steps, so frames, effects and delayed messages interleave as they would on a device.
        repeat((millis / 20).toInt().coerceAtLeast(1)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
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

    fun find(text: String): SemanticsNode =
        nodes().firstOrNull { it.label() == text } ?: nodes().firstOrNull { text in it.label() }
            ?: error("No node shows \"$text\"; shown: ${texts()}")

    /** Clicks the node showing the text, or the nearest clickable node around it. */
    fun click(text: String) = click(find(text))

    fun click(node: SemanticsNode) {
        var current: SemanticsNode? = node
        while (current != null) {
            current.config.getOrNull(SemanticsActions.OnClick)?.action?.let {
                it()
                idle()
                return
            }
            current = current.parent
        }
        error("Nothing clickable at ${node.label()}")
    }

    fun longClick(text: String) {
        var current: SemanticsNode? = find(text)
        while (current != null) {
            current.config.getOrNull(SemanticsActions.OnLongClick)?.action?.let {
                it()
                idle()
                return
            }
            current = current.parent
        }
        error("Nothing long-clickable at $text")
    }

    fun type(fieldLabel: String, value: String) {
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null && fieldLabel in it.label() }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    fun slide(description: String, value: Float) {
        val slider = nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null && description == it.label() }
        slider.config[SemanticsActions.SetProgress].action!!(value)
        idle()
    }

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
