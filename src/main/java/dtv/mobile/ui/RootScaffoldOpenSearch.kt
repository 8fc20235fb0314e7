/*
 * Function object that opens search through the shared app state when invoked.
 */
package dtv.mobile.ui

import dtv.mobile.state.AppState

internal class RootScaffoldOpenSearch(
    private val appState: AppState,
) : () -> Unit {
    override fun invoke() {
        appState.openSearch()
    }
}
