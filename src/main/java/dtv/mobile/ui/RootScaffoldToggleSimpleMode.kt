/*
 * Function object that toggles simple mode for the selected platform on the app state.
 */
package dtv.mobile.ui

import dtv.mobile.state.AppState

internal class RootScaffoldToggleSimpleMode(
    private val appState: AppState,
) : () -> Unit {
    override fun invoke() {
        appState.toggleSimpleModeForSelectedPlatform()
    }
}
