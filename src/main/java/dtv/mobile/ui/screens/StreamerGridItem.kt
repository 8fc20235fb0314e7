package dtv.mobile.ui.screens

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.round
import androidx.compose.ui.zIndex

import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState
import dtv.mobile.ui.components.HomeStreamerCard

/**
 * Grid cell content for one followed streamer; supports long-press drag reordering through the
 * shared drag state, and each move is saved as it happens.
 */
internal class StreamerGridItem(
    private val items: List<Streamer>,
    private val gridItems: List<Streamer>,
    private val gridState: LazyGridState,
    private val stateItems: SnapshotStateList<Streamer>,
    private val appState: AppState,
    private val draggingKey: MutableState<String?>,
    private val dragOffset: MutableState<Offset>,
    private val moveCount: MutableIntState
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // Cards are drawn from items, while drag lookups go through gridItems and stateItems.
        val item = items[index]
        // Stable identity of a streamer across platforms
        val key = item.key
        // Only the card whose key matches the active drag is lifted and moved with the finger.
        val isDragging = draggingKey.value == key
        val dragModifier = if (isDragging) {
            // zIndex 2 draws the dragged card above its neighbours while offset tracks the
            // accumulated drag.
            Modifier.zIndex(2f).offset {
                dragOffset.value.round()
            }
        } else {
            Modifier
        }
        // The gesture block restarts only when the key changes, so a drag lives through its moves
        // and reads the grid's current order from this state.
        val gridItemsState = rememberUpdatedState(gridItems)
        val gestureModifier = Modifier.pointerInput(
            key,
            remember<suspend PointerInputScope.() -> Unit>(key, gridItemsState, gridState, stateItems, appState) {
                {
                    // Long-press and drag to reorder; each move is saved as it happens
                    reorderDragGestures(key, draggingKey, dragOffset, gridItemsState, gridState, stateItems, appState, moveCount)
                }
            }
        )
        // Drag movement and gesture modifiers wrap the card.
        HomeStreamerCard(
            streamer = item,
            modifier = Modifier.then(dragModifier).then(gestureModifier),
            isHomeMode = true,
            // A tap during an active drag does not open the player.
            onClick = remember(appState, item) { OpenPlayerClick(appState, item, draggingKey) },
            onLongClick = remember(appState, item) {
                {
                    // A long press can both start a drag and open this confirmation.
                    appState.openUnfollowConfirm(item)
                }
            }
        )
    }
}
