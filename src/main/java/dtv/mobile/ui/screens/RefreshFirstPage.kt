/*
 * Reloads the streamer list for a pull-to-refresh: it raises the refreshing flag, calls loadPage
 * with reset set to true, then scrolls the grid back to its first item.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import kotlinx.coroutines.CancellationException

internal suspend fun refreshFirstPage(
    refreshing: MutableState<Boolean>,
    gridState: LazyGridState,
    platform: Platform,
    appState: AppState,
    pageSize: Int,
    selectedPartition: MutableState<SubscribedPartition?>,
    rooms: MutableState<List<Streamer>>,
    hasMore: MutableState<Boolean>,
    page: MutableIntState,
    offset: MutableIntState,
    msToken: MutableState<String?>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
) {
    refreshing.value = true
    try {
        loadPage(
            platform,
            appState,
            pageSize,
            selectedPartition,
            rooms,
            hasMore,
            page,
            offset,
            msToken,
            loading,
            loadingMore,
            reset = true
        )
        // The scroll runs only after loadPage returns without throwing, so a failed refresh leaves
        // the grid where it was.
        gridState.scrollToItem(0)
    } catch (e: Throwable) {
        // Refresh failures are ignored and a cancellation goes on; the flag is cleared either way.
        if (e is CancellationException) throw e
    } finally {
        // Clearing the flag in finally means a cancelled or failed refresh never leaves the
        // refreshing indicator stuck on.
        refreshing.value = false
    }
}
