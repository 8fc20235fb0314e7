package dtv.mobile.ui.screens.douyu

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import dtv.mobile.model.Streamer
import dtv.mobile.repo.DouyuCate2
import dtv.mobile.repo.DouyuCate3
import dtv.mobile.state.AppState
import kotlinx.coroutines.CoroutineScope

/**
 * Callback of the Douyu home screen that hands its captured scope, grid state,
 * app state and screen states on to [startDouyuHomeRefresh].
 */
internal class DouyuHomeRefreshAction(
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val gridState: LazyGridState,
    private val appState: AppState,
    private val selectedCate2: MutableState<DouyuCate2?>,
    private val rooms: MutableState<List<Streamer>>,
    private val hasMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val loadingMore: MutableState<Boolean>,
    private val selectedCate3: MutableState<DouyuCate3?>
) : Function0<Unit> {
    /**
     * Arguments go through in the order startDouyuHomeRefresh declares them.
     */
    override fun invoke(): Unit = startDouyuHomeRefresh(
        scope,
        refreshing,
        loading,
        gridState,
        appState,
        selectedCate2,
        rooms,
        hasMore,
        page,
        loadingMore,
        selectedCate3
    )
}
