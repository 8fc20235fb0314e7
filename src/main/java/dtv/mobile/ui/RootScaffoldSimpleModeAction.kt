package dtv.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dtv.mobile.state.AppState

@Composable
internal fun RowScope.RootScaffoldSimpleModeAction(
    simpleModeEnabled: Boolean,
    appState: AppState,
) {
    // This is a bound reference, not a value; it is called below on every recomposition.
    val showSimpleMode = appState::simpleModeForSelectedPlatform
    // Remembered per appState, so the click handler stays the same instance across recompositions.
    val toggleSimpleMode = remember(appState) { appState::toggleSimpleModeForSelectedPlatform }
    val simpleModeForSelectedPlatform = showSimpleMode()
    SimpleModeToggleIcon(
        simpleModeEnabled = simpleModeEnabled,
        simpleModeForSelectedPlatform = simpleModeForSelectedPlatform,
        onClick = toggleSimpleMode,
    )
}
