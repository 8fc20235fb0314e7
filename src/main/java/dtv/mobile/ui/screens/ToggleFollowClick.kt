/*
 * Click action that toggles, through appState, whether its streamer is followed.
 */
package dtv.mobile.ui.screens

import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState

internal class ToggleFollowClick(
    private val appState: AppState,
    private val streamer: Streamer,
) : () -> Unit {
    override fun invoke() { appState.toggleFollow(streamer) }
}
