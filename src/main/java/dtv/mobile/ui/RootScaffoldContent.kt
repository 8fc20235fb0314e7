/*
 * Picks the composable for each Screen value and gives every screen the same AppState plus the
 * stored scaffold padding. An instance is built once from the padding and state and then called
 * like a function with the current screen. The AnimatedContentScope argument is accepted but never
 * read in the body.
 */
package dtv.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import dtv.mobile.state.AppState
import dtv.mobile.state.Screen
import dtv.mobile.ui.screens.HomeScreen
import dtv.mobile.ui.screens.PlatformScreen
import dtv.mobile.ui.screens.PlayerScreen
import dtv.mobile.ui.screens.SearchScreen
import dtv.mobile.ui.screens.SyncScreen

internal class RootScaffoldContent(
    private val padding: PaddingValues,
    private val appState: AppState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, screen: Screen) {
        // Every branch applies Modifier.padding(padding), so all screens are inset by the same
        // amount.
        when (screen) {
            Screen.Home -> HomeScreen(
                appState = appState,
                modifier = Modifier.padding(padding),
            )

            Screen.Platform -> PlatformScreen(
                appState = appState,
                modifier = Modifier.padding(padding),
            )

            // Player is the only screen that also gets a streamer, read from
            // appState.currentStreamer each time this branch composes.
            Screen.Player -> PlayerScreen(
                appState = appState,
                streamer = appState.currentStreamer,
                modifier = Modifier.padding(padding),
            )

            Screen.Search -> SearchScreen(
                appState = appState,
                modifier = Modifier.padding(padding),
            )

            Screen.Sync -> SyncScreen(
                appState = appState,
                modifier = Modifier.padding(padding),
            )
        }
    }
}
