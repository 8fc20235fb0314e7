/*
 * Top bar navigation button showing the back-or-home icon and calling the app state's back handler
 * on click.
 */
package dtv.mobile.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import dtv.mobile.state.AppState

@Composable
internal fun RootScaffoldNavigationButton(appState: AppState) {
    IconButton(
        onClick = appState::back,
        content = { HubTopBarBackOrHomeIcon() },
    )
}
