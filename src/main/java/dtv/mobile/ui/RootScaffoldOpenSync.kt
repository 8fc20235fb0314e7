/*
 * Function object that opens sync through the shared app state when invoked.
 */
package dtv.mobile.ui

import dtv.mobile.state.AppState

internal class RootScaffoldOpenSync(
    private val appState: AppState,
) : () -> Unit {
    override fun invoke() {
        appState.openSync()
    }
}
