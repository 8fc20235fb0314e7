/*
 * Handles pull-to-refresh. It raises the refreshing flag, reloads the first page of rooms for the
 * selected categories through loadPage with resetPage set, scrolls the grid to the top, then
 * clears the flag. All list state lives in shared MutableState objects handed to loadPage, so the
 * screen and the loader work on the same values.
 */
package dtv.mobile.ui.screens.douyu

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import dtv.mobile.model.Streamer
import dtv.mobile.repo.DouyuCate2
import dtv.mobile.repo.DouyuCate3
import dtv.mobile.state.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * 下拉刷新回调
 */
internal class DouyuHomeRefresh(
    private val refreshing: MutableState<Boolean>,
    private val gridState: LazyGridState,
    private val appState: AppState,
    private val selectedCate2: MutableState<DouyuCate2?>,
    private val rooms: MutableState<List<Streamer>>,
    private val hasMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val selectedCate3: MutableState<DouyuCate3?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        refreshing.value = true
        // A failure in loading or scrolling is swallowed here, so the indicator below is still
        // cleared; a cancellation goes on after it.
        runCatching {
            loadPage(
                appState,
                selectedCate2,
                rooms,
                hasMore,
                page,
                loading,
                loadingMore,
                selectedCate3,
                resetPage = true
            )
            // The scroll runs only after the reload returns, so the grid lands on the first item
            // of the new list; if loading throws, the scroll is skipped.
            gridState.scrollToItem(0, 0)
        }
        refreshing.value = false
        // runCatching also traps CancellationException, so this rethrows cancellation if the scope
        // ended during the reload, but only after the flag is reset.
        scope.ensureActive()
    }
}
