package dtv.mobile.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import kotlinx.coroutines.CancellationException

internal suspend fun refreshFirstPage(
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    gridState: LazyGridState,
    platform: Platform,
    appState: AppState,
    pageSize: Int,
    selectedPartition: androidx.compose.runtime.MutableState<SubscribedPartition?>,
    rooms: androidx.compose.runtime.MutableState<List<Streamer>>,
    hasMore: androidx.compose.runtime.MutableState<Boolean>,
    page: androidx.compose.runtime.MutableIntState,
    offset: androidx.compose.runtime.MutableIntState,
    msToken: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Set before loading so the indicator stays on for the whole load.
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
        // Reached only if loadPage returns normally, so a failed refresh keeps the current scroll
        // position.
        gridState.scrollToItem(0)
    } catch (e: Throwable) {
        // Refresh failures are ignored and a cancellation goes on; the flag is cleared either way.
        if (e is CancellationException) throw e
    } finally {
        // Runs on success, failure or cancellation, so the flag is never left on.
        refreshing.value = false
    }
}
