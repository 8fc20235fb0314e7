/*
 * Builds the Compose UI: the activity makes one SubscriptionStore from the application context and
 * hands it to rememberAppState, and DtvApp draws everything from that AppState. DtvApp picks dark
 * or light from the theme mode and the system setting, then sets the system bars and the Material
 * colors to match. Back gestures and the top bar's back button both go to appState.back. The top
 * bar shows a title and actions for the current screen and is dropped while the player is
 * fullscreen, and the body animates between screens as appState.screen changes. A local flag holds
 * the Bilibili login state, read once from the repository's cookie, and decides whether the login
 * action clears the login or opens the dialog.
 */
package dtv.mobile.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dtv.mobile.state.AppState
import dtv.mobile.state.Screen
import dtv.mobile.state.SubscriptionStoreAndroid
import dtv.mobile.state.ThemeMode
import dtv.mobile.state.rememberAppState
import dtv.mobile.ui.BilibiliLoginDialog
import dtv.mobile.ui.PlatformChoiceRow
import dtv.mobile.ui.RootScaffoldCall
import dtv.mobile.ui.RootScaffoldContent
import dtv.mobile.ui.RootScaffoldOpenSearch
import dtv.mobile.ui.RootScaffoldOpenSync
import dtv.mobile.ui.RootScaffoldSelectPlatform
import dtv.mobile.ui.RootScaffoldToggleDayNight
import dtv.mobile.ui.RootScaffoldToggleSimpleMode
import dtv.mobile.ui.clearBilibiliLogin
import dtv.mobile.ui.system.PlatformBackHandler
import dtv.mobile.ui.system.SystemBarsEffect
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // remember keeps one store across recompositions; without it each recomposition would
            // build a new store and pass it to rememberAppState.
            val store = remember { SubscriptionStoreAndroid(applicationContext) }
            DtvApp(rememberAppState(store = store))
        }
    }
}

@Composable
private fun DtvApp(appState: AppState) {
    val systemDark = isSystemInDarkTheme()
    // SideEffect runs after each composition that commits, so appState.systemDark is written
    // outside composition rather than while this function is still running.
    SideEffect { appState.systemDark = systemDark }
    // Example: System mode with a dark system gives dark = true; Light gives false and Dark gives
    // true, whatever the system says.
    val dark = if (appState.themeMode == ThemeMode.System) systemDark else appState.themeMode == ThemeMode.Dark
    SystemBarsEffect(dark)
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        val scope = rememberCoroutineScope()
        // Read once from the stored cookie, where null or blank means logged out. Later changes
        // reach the UI only through this state, which clearBilibiliLogin and BilibiliLoginDialog
        // are given.
        val bilibiliLoggedIn = remember { mutableStateOf(!appState.repo.getBilibiliCookie().isNullOrBlank()) }
        val showLogin = remember { mutableStateOf(false) }
        val screen = appState.screen
        // On Home the handler is disabled, so the gesture is not sent to appState.back.
        PlatformBackHandler(enabled = screen != Screen.Home, onBack = appState::back)
        Scaffold(
            topBar = {
                // The player in fullscreen takes the whole window.
                if (!appState.playerFullscreen) {
                    Column {
                        RootScaffoldCall(
                            title = when (screen) {
                                Screen.Home -> stringResource(R.string.app_name)
                                Screen.Platform -> appState.selectedPlatform.title
                                // Until the current streamer is known, a fixed room title is
                                // shown.
                                Screen.Player -> appState.currentStreamer?.name ?: "直播间"
                                Screen.Search -> "搜索"
                                Screen.Sync -> "局域网同步"
                            },
                            onBack = appState::back,
                            onOpenSearch = remember(appState) { RootScaffoldOpenSearch(appState) },
                            showBack = screen != Screen.Home,
                            onOpenSync = remember(appState) { RootScaffoldOpenSync(appState) },
                            showSearch = screen == Screen.Home || screen == Screen.Platform,
                            showSync = screen == Screen.Home,
                            showSimpleMode = screen == Screen.Platform,
                            onToggleSimpleMode = remember(appState) { RootScaffoldToggleSimpleMode(appState) },
                            onToggleDayNight = remember(appState) { RootScaffoldToggleDayNight(appState) },
                            isDark = dark,
                            onBilibiliLogin = {
                                if (bilibiliLoggedIn.value) {
                                    // The clear runs in this composition's scope, so it is
                                    // cancelled if DtvApp leaves the composition. The branch is
                                    // chosen from bilibiliLoggedIn.value at the moment of the
                                    // click.
                                    scope.launch { clearBilibiliLogin(appState, bilibiliLoggedIn) }
                                } else {
                                    showLogin.value = true
                                }
                            },
                            bilibiliLoggedIn = bilibiliLoggedIn.value,
                            simpleModeEnabled = appState.simpleModeForSelectedPlatform,
                            modifier = Modifier,
                        ).invoke()
                        // On Home the row shows with no platform selected, because takeIf gives
                        // null; on Platform it marks the selected one.
                        if (screen == Screen.Home || screen == Screen.Platform) {
                            PlatformChoiceRow(
                                selected = appState.selectedPlatform.takeIf { screen == Screen.Platform },
                                onSelect = remember(appState) { RootScaffoldSelectPlatform(appState) },
                            )
                        }
                    }
                }
            },
        ) { padding ->
            AnimatedContent(targetState = screen, label = "screen") { target ->
                RootScaffoldContent(padding, appState)(this, target)
            }
        }
        // The dialog is drawn after the Scaffold, over it. Dismissing only resets showLogin; the
        // login result reaches the screen through the bilibiliLoggedIn state passed in.
        if (showLogin.value) {
            BilibiliLoginDialog(appState, bilibiliLoggedIn, onDismiss = { showLogin.value = false })
        }
    }
}
