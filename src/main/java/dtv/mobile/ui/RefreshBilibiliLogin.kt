/*
 * Merges a new cookie header into the stored Bilibili cookie, then sets the login flag from the
 * merged result.
 */
package dtv.mobile.ui

import androidx.compose.runtime.MutableState
import dtv.mobile.state.AppState

internal suspend fun refreshBilibiliLogin(
    appState: AppState,
    cookieHeader: String,
    bilibiliLoggedIn: MutableState<Boolean>,
) {
    appState.repo.mergeBilibiliCookie(cookieHeader)
    // A null or blank stored cookie counts as logged out.
    val hasCookie = appState.repo.getBilibiliCookie().isNullOrBlank().not()
    bilibiliLoggedIn.value = hasCookie
}
