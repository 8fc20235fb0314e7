package dtv.mobile.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.launch

/**
 * Calls onLoadMore when the grid is scrolled to within a few items of its end and canLoadMore
 * allows it; a new itemCount lets the same position ask again. The load runs in the composition's
 * scope, so the gate closing while it runs (canLoadMore turning false) does not cancel it.
 */
@Composable
fun LazyGridLoadMoreEffect(
    state: LazyGridState,
    canLoadMore: Boolean,
    itemCount: Int,
    onLoadMore: suspend () -> Unit,
) {
    val latestOnLoadMore by rememberUpdatedState(onLoadMore)
    val scope = rememberCoroutineScope()
    val nearEnd by remember(state) {
        derivedStateOf {
            val info = state.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: return@derivedStateOf false
            last >= info.totalItemsCount - 1 - LOAD_MORE_THRESHOLD
        }
    }
    LaunchedEffect(nearEnd, canLoadMore, itemCount) {
        if (nearEnd && canLoadMore && itemCount > 0) scope.launch { latestOnLoadMore() }
    }
}

private const val LOAD_MORE_THRESHOLD = 4
