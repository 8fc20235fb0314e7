/*
 * Resets drag state to idle: the dragged key becomes null and the offset returns to zero.
 */
package dtv.mobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class CancelDragAction(private val draggingKey: MutableState<String?>, private val dragOffset: MutableState<Offset>) : () -> Unit {
    override fun invoke() {
        setDraggingKey(draggingKey, null)
        setDragOffset(dragOffset, Offset.Zero)
    }
}
