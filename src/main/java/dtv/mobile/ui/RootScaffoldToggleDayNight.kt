/*
 * Function object that toggles day/night mode on the shared app state.
 */
package dtv.mobile.ui

import dtv.mobile.state.AppState

internal class RootScaffoldToggleDayNight(
    private val appState: AppState,
) : () -> Unit {
    override fun invoke() {
        appState.toggleDayNight()
    }
}
