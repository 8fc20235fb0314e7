/*
 * Reloads the feed from its first page with reset enabled and raises the refreshing flag
 * meanwhile. After a successful load, the grid scrolls back to its top.
 */
package dtv.mobile.ui.screens.douyin

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dtv.mobile.model.Streamer
import dtv.mobile.repo.DouyinCate2
import dtv.mobile.state.AppState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun refreshDouyinHome(
    refreshing: MutableState<Boolean>,
    gridState: LazyGridState,
    appState: AppState,
    selectedCate2: MutableState<DouyinCate2?>,
    rooms: MutableState<List<Streamer>>,
    hasMore: MutableState<Boolean>,
    offset: MutableIntState,
    msToken: MutableState<String>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
) {
    // The flag is cleared after the runCatching block, so it is lowered even when loading throws.
    refreshing.value = true
    runCatching {
        loadPage(
            appState = appState,
            selectedCate2 = selectedCate2,
            rooms = rooms,
            hasMore = hasMore,
            offset = offset,
            msToken = msToken,
            loading = loading,
            loadingMore = loadingMore,
            reset = true,
        )
        // This runs only if loadPage returns normally, so a failed load keeps the current scroll
        // position.
        gridState.scrollToItem(0, 0)
    }
    refreshing.value = false
    // runCatching also catches CancellationException, so this check rethrows cancellation after
    // the flag is cleared.
    currentCoroutineContext().ensureActive()
}
