package dtv.mobile.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
 * shared drag state, and the order is saved only when the drag ends.
 */
private class StreamerGridItem(
    private val items: List<Streamer>,
    private val gridItems: List<Streamer>,
    private val gridState: LazyGridState,
    private val stateItems: SnapshotStateList<Streamer>,
    private val appState: AppState,
    private val draggingKey: MutableState<String?>,
    private val dragOffset: MutableState<Offset>,
    private val moveCount: MutableIntState
) : @Composable (LazyGridItemScope.(index: Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // Cards are drawn from items, while drag lookups go through gridItems and stateItems.
        val item = items[index]
        // Stable identity of a streamer across platforms
        val key = "${item.platform}-${item.roomId}"
        // Only the card whose key matches the active drag is lifted and moved with the finger.
        val isDragging = draggingKey.value == key
        val tint = if (isDragging) {
            // zIndex 2 draws the dragged card above its neighbours while offset tracks the
            // accumulated drag.
            Modifier.zIndex(2f).offset {
                dragOffset.value.round()
            }
        } else {
            Modifier
        }
        // The gesture block restarts whenever the key or the move count changes.
        val gestureModifier = Modifier.pointerInput(
            key,
            moveCount.intValue,
            remember<suspend PointerInputScope.() -> Unit>(key, gridItems, gridState, stateItems, appState) {
                {
                    // Long-press and drag to reorder; the new order is saved when the drag ends
                    detectDragGesturesAfterLongPress(
                        onDragStart = {
                            draggingKey.value = key
                            dragOffset.value = Offset.Zero
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragOffset.value += dragAmount
                            val draggingItem = gridItems.firstOrNull {
                                "${it.platform}-${it.roomId}" == key
                            } ?: return@detectDragGesturesAfterLongPress
                            val fromIndex = gridItems.indexOf(draggingItem)
                            if (fromIndex < 0) return@detectDragGesturesAfterLongPress
                            val fingerInContent = change.position + dragOffset.value
                            val hovered = gridState.layoutInfo.visibleItemsInfo.firstOrNull { info ->
                                if (info.index == fromIndex) return@firstOrNull false
                                val left = info.offset.x
                                val top = info.offset.y
                                val right = left + info.size.width
                                val bottom = top + info.size.height
                                // Bounds are inclusive, so on a shared edge the first visible cell
                                // listed wins. Example: a cell at (0,300) sized 200x150 matches x
                                // 0..200 and y 300..450.
                                fingerInContent.x.toInt() in left..right && fingerInContent.y.toInt() in top..bottom
                            } ?: return@detectDragGesturesAfterLongPress
                            val hoverItem = gridItems.getOrNull(hovered.index) ?: return@detectDragGesturesAfterLongPress
                            val hoverKey = "${hoverItem.platform}-${hoverItem.roomId}"
                            val currentIndex = stateItems.indexOfFirst { "${it.platform}-${it.roomId}" == hoverKey }
                            val fromKey = "${draggingItem.platform}-${draggingItem.roomId}"
                            val removeIndex = stateItems.indexOfFirst { "${it.platform}-${it.roomId}" == fromKey }
                            if (removeIndex < 0 || currentIndex < 0) return@detectDragGesturesAfterLongPress
                            val moved = stateItems.removeAt(removeIndex)
                            stateItems.add(currentIndex, moved)
                            moveCount.intValue++
                        },
                        onDragEnd = {
                            draggingKey.value = null
                            dragOffset.value = Offset.Zero
                            appState.reorderHomeFollowedStreamers(stateItems.toList())
                        },
                        onDragCancel = {
                            draggingKey.value = null
                            dragOffset.value = Offset.Zero
                        }
                    )
                }
            }
        )
        // Drag movement and gesture modifiers wrap the card.
        HomeStreamerCard(
            streamer = item,
            modifier = Modifier.then(tint).then(gestureModifier),
            isHomeMode = true,
            onClick = remember(appState, item) {
                {
                    // A tap during an active drag does not open the player.
                    if (draggingKey.value == null) {
                        appState.openLivePlayer(item)
                    }
                }
            },
            onLongClick = remember(appState, item) {
                {
                    // A long press can both start a drag and open this confirmation.
                    appState.openUnfollowConfirm(item)
                }
            }
        )
    }
}
