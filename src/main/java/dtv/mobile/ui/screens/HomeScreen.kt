/*
 * Shows the followed streamers as a two-column grid whose first, full-width item is the row of
 * pinned streamers, followed by an empty-list message or one card per streamer. The list order,
 * the pinned set and the pending unfollow come from AppState. This screen holds only transient UI
 * state: the refresh flag, the picker switch and the drag key, offset and move count, which go to
 * each card together with the grid state. Pull-to-refresh launches the refresh in the screen's
 * coroutine scope. Two dialogs open from state: the unfollow confirmation while
 * appState.unfollowConfirm is set, and the pin picker while showPinnedPicker is true.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.border
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dtv.mobile.state.AppState
import dtv.mobile.ui.components.PullToRefreshBox
import dtv.mobile.ui.components.StreamerAvatar
import kotlinx.coroutines.launch

/**
 * The followed streamers: the pinned row first, then a grid of cards with live ones ahead of
 * offline ones. Cards reorder by long-press drag, pull down refreshes them.
 */
@Composable
fun HomeScreen(appState: AppState, modifier: Modifier = Modifier) {
    val stateItems = appState.followedStreamers
    // The sort is stable, so followed order holds within each group: A offline, B live, C offline,
    // D live becomes B, D, A, C.
    val gridItems = stateItems.sortedByDescending { it.isLive }
    // Pinned streamers keep the order of the pinned keys; a key with no followed streamer behind
    // it is dropped.
    val pinnedStreamers = appState.pinnedFollowedStreamerKeys.mapNotNull { key -> stateItems.firstOrNull { it.key == key } }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    val showPinnedPicker = remember { mutableStateOf(false) }
    // Drag state is shared by all cards: one key, one offset and one move count for the whole
    // grid.
    val draggingKey = remember { mutableStateOf<String?>(null) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    val moveCount = remember { mutableIntStateOf(0) }

    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { scope.launch { refreshFollowedStreamers(refreshing, appState) } },
        modifier = modifier.fillMaxSize(),
    ) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Grid index 0 is the pinned row, so card i sits at grid index i + 1.
            item(key = "pinned-row", span = { GridItemSpan(maxLineSpan) }) {
                PinnedStreamersRow(pinnedStreamers, appState, showPinnedPicker)(this)
            }
            // With no followed streamers the pinned row still shows, above this message.
            if (gridItems.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        "还没有关注的主播",
                        modifier = Modifier.padding(vertical = 32.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                    )
                }
            }
            val gridItem = StreamerGridItem(gridItems, gridItems, gridState, stateItems, appState, draggingKey, dragOffset, moveCount)
            // Cards are keyed by streamer key, so a card keeps its state when the order changes.
            // Lazy grids throw on duplicate keys, so the keys must be unique. The index a card
            // gets is its place in gridItems, one less than its grid index.
            items(gridItems.size, key = { gridItems[it].key }) { index -> gridItem(this, index) }
        }
    }

    // The dialog shows while unfollowConfirm is set. Confirming, dismissing and keeping all clear
    // it; confirming first runs the unfollow click built for that streamer.
    appState.unfollowConfirm?.let { streamer ->
        AlertDialog(
            onDismissRequest = { appState.unfollowConfirm = null },
            title = { Text("取消关注") },
            text = { Text("不再关注 ${streamer.name}？") },
            confirmButton = {
                val unfollow = remember(streamer) { ToggleFollowClick(appState, streamer) }
                TextButton(onClick = {
                    unfollow()
                    appState.unfollowConfirm = null
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { appState.unfollowConfirm = null }) { Text("保留") } },
        )
    }

    // Closing goes through setShowPinnedPicker, which writes false to the same holder.
    if (showPinnedPicker.value) {
        PinnedPickerDialog(appState, onDismiss = { setShowPinnedPicker(showPinnedPicker, false) })
    }
}

/** Lists the followed streamers; picking one pins or unpins it. */
@Composable
private fun PinnedPickerDialog(appState: AppState, onDismiss: () -> Unit) {
    // Dismissing outside and the done button both call onDismiss; pins change at each tap, so
    // there is nothing left to apply on closing.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("置顶主播") },
        text = {
            if (appState.followedStreamers.isEmpty()) {
                Text("还没有关注的主播")
            } else {
                LazyColumn {
                    // Rows are keyed by streamer key over a copy of the list taken at composition.
                    items(appState.followedStreamers.toList(), key = { it.key }) { streamer ->
                        val pinned = streamer.key in appState.pinnedFollowedStreamerKeys
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { appState.togglePinned(streamer) }.padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(streamer.name, modifier = Modifier.weight(1f))
                            if (pinned) Icon(Icons.Filled.PushPin, contentDescription = "已置顶", tint = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
    )
}

/** A pinned streamer: avatar, ringed in red while live, over the name. */
@Composable
internal fun PinnedAvatarItem(name: String, avatarUrl: String?, isLive: Boolean, onClick: () -> Unit) {
    // Fixed 60dp wide so the tiles line up; clip comes before clickable so the press effect keeps
    // the small shape.
    Column(
        modifier = Modifier.width(60.dp).clip(MaterialTheme.shapes.small).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // avatarUrl is not loaded: the avatar shows the name's first character.
        Box(Modifier.border(2.dp, if (isLive) Color(0xFFE53935) else Color.Transparent, CircleShape).padding(3.dp)) {
            // Offline, the ring is transparent rather than absent, so live and offline tiles keep
            // the same size.
            StreamerAvatar(name, 44.dp)
        }
        Text(name, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The tile that ends the pinned row and opens the picker. */
@Composable
internal fun PinnedAddItem(onClick: () -> Unit) {
    // Matches PinnedAvatarItem: 60dp wide, with 3dp padding around a 44dp circle, giving the same
    // 50dp as an avatar inside its ring padding.
    Column(
        modifier = Modifier.width(60.dp).clip(MaterialTheme.shapes.small).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.padding(3.dp).size(44.dp).border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Add, contentDescription = "添加置顶")
        }
        Text("置顶", style = MaterialTheme.typography.labelSmall)
    }
}

// State accessors of the Home screen's pieces: each reads or writes the state it is given.
internal fun setShowPinnedPicker(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun homeScreenDraggingKey(state: MutableState<String?>): String? = state.value
internal fun setHomeScreenDraggingKey(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setDraggingKey(state: MutableState<String?>, value: String?) { state.value = value }
internal fun homeScreenDragOffset(state: MutableState<Offset>): Offset = state.value
internal fun getDragOffset(state: MutableState<Offset>): Offset = state.value
internal fun setHomeScreenDragOffset(state: MutableState<Offset>, value: Offset) { state.value = value }
internal fun setDragOffset(state: MutableState<Offset>, value: Offset) { state.value = value }
internal fun homeScreenMoveCount(state: MutableIntState): Int = state.intValue
internal fun setHomeScreenMoveCount(state: MutableIntState, value: Int) { state.intValue = value }
