/*
 * Click action that opens the player for its streamer only when homeScreenDraggingKey reports no
 * dragged card, so taps during a reorder drag do nothing.
 */
package dtv.mobile.ui.screens

import androidx.compose.runtime.MutableState
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState

internal class OpenPlayerClick(
    private val appState: AppState,
    private val streamer: Streamer,
    private val draggingKeyState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (homeScreenDraggingKey(draggingKeyState) == null) appState.openPlayer(streamer)
    }
}
