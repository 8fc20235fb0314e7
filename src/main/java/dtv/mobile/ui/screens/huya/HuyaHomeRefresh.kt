/*
 * Pull-to-refresh action: it raises the refreshing flag, reloads through loadPage with reset =
 * true, scrolls the grid back to the top, then lowers the flag. All list and paging state is
 * caller-owned MutableState passed straight through to loadPage.
 */
package dtv.mobile.ui.screens.huya

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import dtv.mobile.model.Streamer
import dtv.mobile.repo.HuyaCate2
import dtv.mobile.state.AppState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class HuyaHomeRefresh(
    private val refreshing: MutableState<Boolean>,
    private val gridState: LazyGridState,
    private val appState: AppState,
    private val selectedCate2: MutableState<HuyaCate2?>,
    private val rooms: MutableState<List<Streamer>>,
    private val hasMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        refreshing.value = true
        // Any failure from loading or scrolling is caught, so refreshing is always cleared; the
        // scroll runs only if loadPage returned normally.
        runCatching {
            loadPage(appState, selectedCate2, rooms, hasMore, page, loading, loadingMore, reset = true)
            gridState.scrollToItem(0, 0)
        }
        refreshing.value = false
        // runCatching also swallows cancellation, so this rethrows it if the coroutine was
        // cancelled meanwhile.
        currentCoroutineContext().ensureActive()
    }
}
