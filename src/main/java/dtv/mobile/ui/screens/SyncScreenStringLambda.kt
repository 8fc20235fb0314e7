package dtv.mobile.ui.screens

import androidx.compose.runtime.MutableState
import dtv.mobile.state.AppState
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the captured states, scope and app state so each String passed in reaches
 * syncScreenLambda along with them.
 */
internal class SyncScreenStringLambda(
    private val firstState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val secondState: MutableState<String>,
    private val thirdState: MutableState<String>,
    private val fourthState: MutableState<String>,
    private val appState: AppState,
) : Function1<String, Any?> {
  public override fun invoke(value: String): Any? =
      syncScreenLambda(firstState, scope, secondState, thirdState, fourthState, appState, value)
}
