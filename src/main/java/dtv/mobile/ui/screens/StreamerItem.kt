/*
 * Renders one grid cell as a card for the streamer at index in rooms, wired to open the player and
 * to show and toggle following.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.ui.components.StreamerCard

@Composable
internal fun LazyGridItemScope.streamerItem(
    index: Int,
    appState: AppState,
    selectedPartition: MutableState<SubscribedPartition?>,
    rooms: MutableState<List<Streamer>>,
) {
    // index must be a valid position in rooms.value, or the list lookup throws.
    val streamer = rooms.value[index]
    // The click reads selectedPartition when tapped, so the player gets the partition current at
    // that moment.
    StreamerCard(
        streamer = streamer,
        onClick = { appState.openPlayer(streamer=streamer, partition=selectedPartition.value) },
        isFollowed = appState.isFollowed(streamer),
        onToggleFollow = { appState.toggleFollow(streamer) }
    )
}
