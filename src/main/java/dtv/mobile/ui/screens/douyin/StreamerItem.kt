/*
 * Draws one streamer card in the grid. Tapping the card opens the player within the current
 * partition, and the follow toggle goes through the app state.
 */
package dtv.mobile.ui.screens.douyin

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.ui.components.StreamerCard

@Composable
internal fun LazyGridItemScope.StreamerItem(
    index: Int,
    appState: AppState,
    currentPartition: SubscribedPartition,
    rooms: MutableState<List<Streamer>>,
) {
    // The index must fall inside the current rooms list, or the lookup throws.
    val streamer = readRooms(rooms)[index]
    // Follow status is queried from the app state on each composition rather than stored by the
    // card.
    val followed = appState.isFollowed(streamer)
    StreamerCard(
        streamer,
        { appState.openPlayer(streamer, currentPartition) },
        isFollowed = followed,
        onToggleFollow = { appState.toggleFollow(streamer) },
    )
}
