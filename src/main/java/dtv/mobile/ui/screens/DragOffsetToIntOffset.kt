/*
 * Turns the shared drag offset into whole pixels for an offset lambda; toInt truncates toward
 * zero, so (12.7, -3.9) becomes (12, -3).
 */
package dtv.mobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

private class DragOffsetToIntOffset(private val dragOffset: MutableState<Offset>) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(x = getDragOffset(dragOffset).x.toInt(), y = getDragOffset(dragOffset).y.toInt())
    }
}
