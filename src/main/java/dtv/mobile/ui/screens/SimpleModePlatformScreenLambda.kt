package dtv.mobile.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscribedPartition
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the screen's state holders so simpleModePlatformScreenCallback can run as a no-argument
 * callback. The holders are MutableState objects, so the callback reads their values when invoked,
 * not when this is built. pageSize is a plain Int fixed at construction.
 */
class SimpleModePlatformScreenLambda(
    val scope: CoroutineScope,
    val refreshing: androidx.compose.runtime.MutableState<Boolean>,
    val loading: androidx.compose.runtime.MutableState<Boolean>,
    val gridState: LazyGridState,
    val platform: Platform,
    val appState: AppState,
    val pageSize: Int,
    val selectedPartition: androidx.compose.runtime.MutableState<SubscribedPartition?>,
    val rooms: androidx.compose.runtime.MutableState<List<Streamer>>,
    val hasMore: androidx.compose.runtime.MutableState<Boolean>,
    val page: androidx.compose.runtime.MutableIntState,
    val offset: androidx.compose.runtime.MutableIntState,
    val msToken: androidx.compose.runtime.MutableState<String?>,
    val loadingMore: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit?> {

    /**
     * Passes the callback's result straight through. The return type is Unit?, so it may be null.
     */
    override fun invoke(): Unit? {
        val result = simpleModePlatformScreenCallback(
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
        return result
    }
}
