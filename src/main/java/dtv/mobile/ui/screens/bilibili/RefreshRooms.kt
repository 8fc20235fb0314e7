/*
 * Reloads the room list from its first page and then scrolls the grid back to the top. The
 * refreshing flag is set for the whole operation.
 */
package dtv.mobile.ui.screens.bilibili

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import dtv.mobile.model.Streamer
import dtv.mobile.repo.BilibiliCate2
import dtv.mobile.state.AppState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun refreshRooms(
    refreshing: MutableState<Boolean>,
    gridState: LazyGridState,
    appState: AppState,
    selectedCate2: MutableState<BilibiliCate2?>,
    rooms: MutableState<List<Streamer>>,
    hasMore: MutableState<Boolean>,
    page: MutableIntState,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>
) {
    refreshing.value = true
    // runCatching also catches CancellationException. Because of that, refreshing is cleared even
    // if the load fails or is cancelled.
    runCatching {
        loadPage(
            appState,
            selectedCate2,
            rooms,
            hasMore,
            page,
            loading,
            loadingMore,
            reset = true
        )
        gridState.scrollToItem(0)
    }
    refreshing.value = false
    // Rethrows any cancellation that runCatching absorbed, so a cancelled caller does not carry on
    // as if the refresh succeeded.
    currentCoroutineContext().ensureActive()
}
