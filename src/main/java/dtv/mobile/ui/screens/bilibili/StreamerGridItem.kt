package dtv.mobile.ui.screens.bilibili

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.ui.components.StreamerCard

/**
 * Grid cell for one room: opens the player on click and toggles the
 * follow state of the streamer.
 */
internal class StreamerGridItem(
	private val appState: AppState,
	private val currentPartition: SubscribedPartition?,
	private val rooms: MutableState<List<Streamer>>,
) {
	@Composable
	fun LazyGridItemScope.Item(index: Int) {
		// Reading rooms.value makes the cell recompose when the list is replaced; the index must
		// be within the current list, or this throws.
		val streamer = rooms.value[index]
		val followed = appState.isFollowed(streamer)
		StreamerCard(
			streamer = streamer,
			onClick = { appState.openPlayer(streamer, currentPartition) },
			isFollowed = followed,
			onToggleFollow = { appState.toggleFollow(streamer) },
		)
	}
}
