/*
 * Draws one grid cell for the room at an index of the shared rooms list. The card's click opens
 * the player in the current partition, and its follow button toggles following through AppState.
 */
package dtv.mobile.ui.screens.douyu

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.ui.components.StreamerCard

/**
 * 主播卡片（网格）
 */
internal class StreamerItem(
    private val appState: AppState,
    private val currentPartition: SubscribedPartition,
    private val rooms: MutableState<List<Streamer>>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be in range of the current list, so the grid's item count must come from
        // this same rooms value.
        val streamer = rooms.value[index]
        val followed = appState.isFollowed(streamer)
        StreamerCard(
            streamer = streamer,
            onClick = { appState.openPlayer(streamer, currentPartition) },
            isFollowed = followed,
            onToggleFollow = { appState.toggleFollow(streamer) }
        )
    }
}
