/*
 * Renders the top bar back-or-home icon as a button whose click calls the app state's back
 * handler.
 */
package dtv.mobile.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import dtv.mobile.state.AppState

@Composable
internal fun RootScaffoldBackAction(
    appState: AppState,
) {
    IconButton(
        onClick = appState::back,
        content = { HubTopBarBackOrHomeIcon() },
    )
}
