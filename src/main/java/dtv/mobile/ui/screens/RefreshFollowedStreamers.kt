/*
 * Brackets the refresh with the refreshing flag; runCatching discards any failure, so the flag is
 * still cleared afterward.
 */
package dtv.mobile.ui.screens

import androidx.compose.runtime.MutableState
import dtv.mobile.state.AppState

suspend fun refreshFollowedStreamers(refreshing: MutableState<Boolean>, appState: AppState) {
    setRefreshing(refreshing, true)
    runCatching { appState.refreshFollowedStreamerCards() }
    setRefreshing(refreshing, false)
}
