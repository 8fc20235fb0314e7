/*
 * Bundles every RootScaffold argument into one object that is rendered by calling invoke from
 * composable code. The constructor captures all fifteen values, and invoke forwards each one by
 * name, so the constructor's parameter order does not have to match RootScaffold's.
 */
package dtv.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

public class RootScaffoldCall(
    private val title: String,
    private val onBack: () -> Unit,
    private val onOpenSearch: () -> Unit,
    private val showBack: Boolean,
    private val onOpenSync: () -> Unit,
    private val showSearch: Boolean,
    private val showSync: Boolean,
    private val showSimpleMode: Boolean,
    private val onToggleSimpleMode: () -> Unit,
    private val onToggleDayNight: () -> Unit,
    private val isDark: Boolean,
    private val onBilibiliLogin: () -> Unit,
    private val bilibiliLoggedIn: Boolean,
    private val simpleModeEnabled: Boolean,
    private val modifier: Modifier,
) {
    @Composable
    public fun invoke() {
        RootScaffold(
            title = title,
            onBack = onBack,
            onOpenSearch = onOpenSearch,
            showBack = showBack,
            onOpenSync = onOpenSync,
            showSearch = showSearch,
            showSync = showSync,
            showSimpleMode = showSimpleMode,
            onToggleSimpleMode = onToggleSimpleMode,
            onToggleDayNight = onToggleDayNight,
            isDark = isDark,
            onBilibiliLogin = onBilibiliLogin,
            bilibiliLoggedIn = bilibiliLoggedIn,
            simpleModeEnabled = simpleModeEnabled,
            modifier = modifier,
        )
    }
}
