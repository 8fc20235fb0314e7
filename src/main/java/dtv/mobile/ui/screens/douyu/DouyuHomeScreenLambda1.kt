package dtv.mobile.ui.screens.douyu

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import dtv.mobile.state.AppState
import kotlinx.coroutines.CoroutineScope

/**
 * Callback of the Douyu home screen that hands its captured scope, grid state,
 * app state and screen states on to [douyuHomeScreenAction].
 */
internal class DouyuHomeScreenLambda1(
    private val scope: CoroutineScope,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val gridState: LazyGridState,
    private val appState: AppState,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>
) : Function0<Unit> {
    /**
     * Arguments go through in the order douyuHomeScreenAction declares them. state3 to state8
     * share the type MutableState<*>, so swapping two of them still compiles.
     */
    override fun invoke(): Unit = douyuHomeScreenAction(
        scope,
        state1,
        state2,
        gridState,
        appState,
        state3,
        state4,
        state5,
        state6,
        state7,
        state8
    )
}
