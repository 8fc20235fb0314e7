/*
 * Adapts AppState.selectPlatform into a (Platform) -> Unit callback that forwards each platform
 * unchanged.
 */
package dtv.mobile.ui

import dtv.mobile.model.Platform
import dtv.mobile.state.AppState

internal class RootScaffoldSelectPlatform(
    private val appState: AppState,
) : (Platform) -> Unit {
    override fun invoke(platform: Platform) {
        appState.selectPlatform(platform)
    }
}
