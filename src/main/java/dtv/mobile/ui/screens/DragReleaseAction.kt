/*
 * On release, marks itemKey as the dragged key and zeroes the shared offset; the received offset
 * is not stored.
 */
package dtv.mobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class DragReleaseAction(private val itemKey: String, private val draggingKey: MutableState<String?>, private val dragOffset: MutableState<Offset>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        setDraggingKey(draggingKey, itemKey)
        setDragOffset(dragOffset, Offset.Zero)
    }
}
