/*
 * Turns player fullscreen off in AppState whenever the owning DisposableEffect leaves composition
 * or restarts.
 */
package dtv.mobile.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import dtv.mobile.state.AppState

class PlayerScreenFullscreenReset(
    private val appState: AppState,
) : DisposableEffectResult {
    override fun dispose() {
        appState.setPlayerFullscreen(false)
    }
}
