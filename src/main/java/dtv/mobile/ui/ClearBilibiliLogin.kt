/*
 * Clears the stored Bilibili cookie, then marks the shared login state as logged out.
 */
package dtv.mobile.ui

import androidx.compose.runtime.MutableState
import dtv.mobile.state.AppState

internal suspend fun clearBilibiliLogin(
    appState: AppState,
    bilibiliLoggedIn: MutableState<Boolean>,
) {
    appState.repo.clearBilibiliCookie()
    bilibiliLoggedIn.value = false
}
