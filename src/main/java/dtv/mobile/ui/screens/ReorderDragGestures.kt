/*
 * Reorders followed streamers by dragging a grid card. After a long press, the card's key is
 * stored in draggingKeyState and the accumulated finger offset in dragOffsetState; both are
 * cleared on end or cancel. Each move hit-tests the dragged card's shifted centre against the
 * visible grid cells. When the centre lands on another streamer with the same live status,
 * appState moves that entry within items, the offset is rebased, and moveCountState is bumped.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState

/**
 * Long-press drag to reorder one grid card. itemKey has the form "platform-roomId", and grid index
 * i shows gridItems[i - 1], read anew at each move.
 */
suspend fun PointerInputScope.reorderDragGestures(
    itemKey: String,
    draggingKeyState: MutableState<String?>,
    dragOffsetState: MutableState<Offset>,
    gridItemsState: State<List<Streamer>>,
    gridState: LazyGridState,
    items: SnapshotStateList<Streamer>,
    appState: AppState,
    moveCountState: MutableIntState,
) {
    // onDrag works only for the card whose key is in draggingKeyState. Its centre is the cell
    // origin plus the accumulated offset plus half the cell size. For example, a 200x300 cell at
    // (0,0) dragged by (250,40) has its centre at (350,190). That point falls inside a
    // neighbouring cell spanning x 200..400 and y 0..300. The hit test runs against those layout
    // bounds.
    detectDragGesturesAfterLongPress(
        onDragStart = {
            setHomeScreenDraggingKey(draggingKeyState, itemKey)
            setHomeScreenDragOffset(dragOffsetState, Offset.Zero)
        },
        onDragEnd = {
            setHomeScreenDraggingKey(draggingKeyState, null)
            setHomeScreenDragOffset(dragOffsetState, Offset.Zero)
        },
        onDragCancel = {
            setHomeScreenDraggingKey(draggingKeyState, null)
            setHomeScreenDragOffset(dragOffsetState, Offset.Zero)
        },
        onDrag = { change, dragAmount ->
            change.consume()
            val gridItems = gridItemsState.value
            if (homeScreenDraggingKey(draggingKeyState) != itemKey) return@detectDragGesturesAfterLongPress

            setHomeScreenDragOffset(dragOffsetState, homeScreenDragOffset(dragOffsetState) + dragAmount)

            val fromIndex = gridItems.indexOfFirst { it.key == itemKey }
            if (fromIndex < 0) return@detectDragGesturesAfterLongPress

            // Grid index is shifted by one against gridItems (leading non-streamer item)
            val dragged = gridState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == fromIndex + 1 }
                ?: return@detectDragGesturesAfterLongPress

            val draggedStreamer = gridItems.getOrNull(fromIndex) ?: return@detectDragGesturesAfterLongPress
            val isLive = draggedStreamer.isLive()

            val dragCenter = Offset(
                x = dragged.offset.x + homeScreenDragOffset(dragOffsetState).x + dragged.size.width / 2f,
                y = dragged.offset.y + homeScreenDragOffset(dragOffsetState).y + dragged.size.height / 2f,
            )

            // Only streamers with the same live status can swap places
            val target = gridState.layoutInfo.visibleItemsInfo
                .asSequence()
                .filter { info ->
                    info.index != dragged.index &&
                        (gridItems.getOrNull(info.index - 1)?.isOffline() != true)
                }
                .filter { info ->
                    val targetStreamer = gridItems.getOrNull(info.index - 1)
                    // The first filter lets through cells with no streamer at index - 1, such as
                    // the leading grid item at index 0. They are dropped here instead. A cell can
                    // therefore be a target only if it holds a non-offline streamer whose isLive()
                    // matches the dragged one.
                    targetStreamer != null && targetStreamer.isLive() == isLive
                }
                .firstOrNull { info ->
                    dragCenter.x in info.offset.x.toFloat()..(info.offset.x + info.size.width).toFloat() &&
                        dragCenter.y in info.offset.y.toFloat()..(info.offset.y + info.size.height).toFloat()
                }
                ?: return@detectDragGesturesAfterLongPress

            val targetIndex = target.index - 1
            if (targetIndex == fromIndex) return@detectDragGesturesAfterLongPress

            val targetStreamer = gridItems.getOrNull(targetIndex) ?: return@detectDragGesturesAfterLongPress
            val delta = Offset(
                x = dragged.offset.x.toFloat() - target.offset.x.toFloat(),
                y = dragged.offset.y.toFloat() - target.offset.y.toFloat(),
            )

            val currentIndex = items.indexOfFirst { it.key == itemKey }
            val targetIndexInItems = items.indexOfFirst { it.key == targetStreamer.key }

            if (currentIndex >= 0 && targetIndexInItems >= 0) {
                // Positions are looked up by key in items, not reused from gridItems, because the
                // move is applied to items and the two lists are not assumed to share indices. If
                // either key is missing, nothing moves, and neither the offset nor the count
                // changes.
                appState.moveFollowedStreamer(currentIndex, targetIndexInItems)
                // After the move, the dragged card takes the target's slot, so adding delta keeps
                // it under the finger. For example, with the card at (0,0) and the target at
                // (200,0), delta is (-200,0). An offset of (210,5) becomes (10,5), which measured
                // from the new slot is still x 210.
                setHomeScreenDragOffset(dragOffsetState, homeScreenDragOffset(dragOffsetState) + delta)
                // Counts one per successful move, not one per pointer event.
                setHomeScreenMoveCount(moveCountState, homeScreenMoveCount(moveCountState) + 1)
            }
        },
    )
}
