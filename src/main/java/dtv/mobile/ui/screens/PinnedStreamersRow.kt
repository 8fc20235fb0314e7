/*
 * Draws a horizontal strip of pinned streamers inside one grid item. Each avatar opens the player
 * for its streamer, and a trailing add tile sets the shared flag that shows the pinned picker. The
 * list is shown in the order given.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState

internal class PinnedStreamersRow(private val pinnedStreamers: List<Streamer>, private val appState: AppState, private val showPinnedPicker: MutableState<Boolean>) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // Avatars are keyed by streamer.key and the add tile by a fixed key, and Compose needs
        // every key in the row to be unique. The add tile is declared after all avatars, so it
        // always comes last.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                items(pinnedStreamers, key = { streamer -> streamer.key }) { streamer ->
                    PinnedAvatarItem(
                        name = streamer.name,
                        avatarUrl = streamer.avatarUrl,
                        isLive = streamer.isLive,
                        onClick = { appState.openPlayer(streamer) },
                    )
                }
                item(key = "pinned-add") {
                    PinnedAddItem(onClick = { setShowPinnedPicker(showPinnedPicker, true) })
                }
            },
        )
    }
}
