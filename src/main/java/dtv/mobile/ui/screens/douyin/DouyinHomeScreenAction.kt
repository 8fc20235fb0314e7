/*
 * Bundles a coroutine scope, both category selections, the grid scroll state, app state and the
 * paging flags into a no-argument function object. Calling it hands all of them to runHomeAction
 * and returns that call's result.
 */
package dtv.mobile.ui.screens.douyin

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dtv.mobile.repo.DouyinCate1
import dtv.mobile.repo.DouyinCate2
import dtv.mobile.state.AppState
import kotlinx.coroutines.CoroutineScope

/**
 * Because it implements () -> Any?, an instance can be passed wherever a zero-argument lambda is
 * expected.
 */
class DouyinHomeScreenAction(
    private val scope: CoroutineScope,
    private val selectedCate1: MutableState<DouyinCate1?>,
    private val selectedCate2: MutableState<DouyinCate2?>,
    private val gridState: LazyGridState,
    private val appState: AppState,
    private val refreshingState: MutableState<Boolean>,
    private val pageState: MutableState<Int>,
    private val loadingState: MutableState<Boolean>,
    private val offsetState: MutableIntState,
    private val endReachedState: MutableState<Boolean>,
    private val retryState: MutableState<Int>,
) : () -> Any? {

    // Forwards the captured screen state to the screen's action handler.
    override fun invoke(): Any? {
        // Keep this argument order in step with runHomeAction's parameters: several are
        // MutableState<Boolean>, so a swap still compiles.
        return runHomeAction(
            scope,
            selectedCate1,
            selectedCate2,
            gridState,
            appState,
            refreshingState,
            pageState,
            loadingState,
            offsetState,
            endReachedState,
            retryState,
        )
    }
}
