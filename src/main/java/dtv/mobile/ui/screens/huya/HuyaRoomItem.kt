/*
 * Shows one streamer from the rooms state as a card in a lazy grid. A tap opens the player with
 * the current partition, and the follow toggle goes through AppState.
 */
package dtv.mobile.ui.screens.huya

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.ui.components.StreamerCard

@Composable
internal fun LazyGridItemScope.HuyaRoomItem(
    index: Int,
    rooms: MutableState<List<Streamer>>,
    appState: AppState,
    currentPartition: SubscribedPartition,
) {
    // The index must be inside the current rooms list, and the card recomposes when rooms.value
    // changes.
    val streamer = rooms.value[index]
    StreamerCard(
        streamer = streamer,
        onClick = { appState.openPlayer(streamer, currentPartition) },
        isFollowed = appState.isFollowed(streamer),
        onToggleFollow = { appState.toggleFollow(streamer) },
    )
}
