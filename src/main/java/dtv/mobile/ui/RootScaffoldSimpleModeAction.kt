/*
 * Renders the simple-mode toggle in a top bar row. It passes both the given simple-mode flag and
 * the selected platform's setting to SimpleModeToggleIcon.
 */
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
    // Remembered per appState, so the click lambda keeps the same identity across recompositions.
    val toggleSimpleMode = remember(appState) { appState::toggleSimpleModeForSelectedPlatform }
    val simpleModeForSelectedPlatform = appState.simpleModeForSelectedPlatform
    SimpleModeToggleIcon(
        simpleModeEnabled = simpleModeEnabled,
        simpleModeForSelectedPlatform = simpleModeForSelectedPlatform,
        onClick = toggleSimpleMode,
    )
}
