/*
 * Makes the hosting Activity's status and navigation bars transparent while this composable is
 * shown, and picks light or dark bar icons from the dark flag. It saves the previous bar colors
 * and icon appearance before changing them so that disposal can put them back.
 */
package dtv.mobile.ui.system

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
actual fun SystemBarsEffect(dark: Boolean) {
    val view = LocalView.current
    val context = LocalContext.current
    // Because dark is a key, a theme switch first disposes, which restores the saved state, and
    // then applies the new value.
    DisposableEffect(view, context, dark) {
        // If no Activity is found in the wrapper chain, nothing is changed and disposal does
        // nothing.
        val window = findActivity(context)?.window ?: return@DisposableEffect onDispose {}
        val insetsCtl = WindowCompat.getInsetsController(window, view)
        val prevLightStatusBars = insetsCtl.isAppearanceLightStatusBars
        val prevLightNavBars = insetsCtl.isAppearanceLightNavigationBars
        val prevStatus = window.statusBarColor
        val prevNav = window.navigationBarColor

        // 状态栏/导航栏透明,图标颜色随深色模式切换;离开时恢复原状态
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        // A light appearance means dark icons, so dark = true sets false and gives light icons
        // over dark content.
        insetsCtl.isAppearanceLightStatusBars = !dark
        insetsCtl.isAppearanceLightNavigationBars = !dark

        onDispose {
            window.statusBarColor = prevStatus
            window.navigationBarColor = prevNav
            insetsCtl.isAppearanceLightStatusBars = prevLightStatusBars
            insetsCtl.isAppearanceLightNavigationBars = prevLightNavBars
        }
    }
}

private fun findActivity(context: Context): Activity? {
    var ctx = context
    // Follows baseContext links until an Activity appears; a context that is not a ContextWrapper
    // ends the search with null.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
