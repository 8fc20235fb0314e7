package dtv.mobile.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the screen's state holders so startSimpleModeRefresh can run as a no-argument
 * callback. The holders are MutableState objects, so the callback reads their values when invoked,
 * not when this is built. pageSize is a plain Int fixed at construction.
 */
class SimpleModeRefreshAction(
    val scope: CoroutineScope,
    val refreshing: MutableState<Boolean>,
    val loading: MutableState<Boolean>,
    val gridState: LazyGridState,
    val platform: Platform,
    val appState: AppState,
    val pageSize: Int,
    val selectedPartition: MutableState<SubscribedPartition?>,
    val rooms: MutableState<List<Streamer>>,
    val hasMore: MutableState<Boolean>,
    val page: MutableIntState,
    val offset: MutableIntState,
    val msToken: MutableState<String?>,
    val loadingMore: MutableState<Boolean>,
) : Function0<Unit?> {

    /**
     * Passes the callback's result straight through. The return type is Unit?, so it may be null.
     */
    override fun invoke(): Unit? {
        return startSimpleModeRefresh(
            scope = scope,
            refreshing = refreshing,
            loading = loading,
            gridState = gridState,
            platform = platform,
            appState = appState,
            pageSize = pageSize,
            selectedPartition = selectedPartition,
            rooms = rooms,
            hasMore = hasMore,
            page = page,
            offset = offset,
            msToken = msToken,
            loadingMore = loadingMore,
        )
    }
}
