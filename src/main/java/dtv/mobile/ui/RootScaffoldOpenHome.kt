/*
 * Wraps AppState.openHome as a no-argument function value for callbacks.
 */
package dtv.mobile.ui

import dtv.mobile.state.AppState

private class RootScaffoldOpenHome(
    private val appState: AppState,
) : () -> Unit {
    override fun invoke() {
        appState.openHome()
    }
}
