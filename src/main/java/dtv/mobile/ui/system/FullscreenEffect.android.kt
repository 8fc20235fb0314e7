/*
 * Hides or shows the Android system bars and can fix the screen orientation while this composable
 * is in composition. It puts the earlier state back when the composable leaves. It walks the
 * context chain to find the hosting Activity. A DisposableEffect keyed on the view, the window and
 * all three flags then saves the current bar behavior and requested orientation, applies the new
 * state, and restores that state on dispose.
 */
package dtv.mobile.ui.system

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

@Composable
actual fun FullscreenEffect(
    fullscreen: Boolean,
    lockLandscape: Boolean,
    lockPortrait: Boolean
) {
    val view = LocalView.current
    val context = view.context
    // When no Activity wraps the view's context, the function returns early, so nothing is hidden
    // or locked.
    val activity = context.findActivity() ?: return
    val window = activity.window

    // A change to any key disposes the old effect first, which restores the saved state, and then
    // runs this block again with the new flags.
    DisposableEffect(view, window, fullscreen, lockLandscape, lockPortrait) {
        val controller = WindowCompat.getInsetsController(window, view)
        // These two values are read before anything changes, so onDispose can restore them.
        val previousBarsBehavior = controller.systemBarsBehavior
        val previousOrientation = activity.requestedOrientation

        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (fullscreen) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // Applied again on the view's next message loop pass.
            view.post { controller.hide(WindowInsetsCompat.Type.systemBars()) }
            if (lockLandscape) {
                activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
            view.post { controller.show(WindowInsetsCompat.Type.systemBars()) }
            when {
                // lockPortrait wins when both locks are set. With fullscreen false and only
                // lockLandscape true, the orientation is released to unspecified instead of being
                // pinned.
                lockPortrait -> {
                    activity.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }

                lockLandscape -> {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        }

        onDispose {
            controller.systemBarsBehavior = previousBarsBehavior
            // Bars are always shown on dispose, because only their behavior was saved, not whether
            // they were visible.
            controller.show(WindowInsetsCompat.Type.systemBars())
            activity.requestedOrientation = previousOrientation
        }
    }
}

private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        // A context that is not a ContextWrapper ends the walk, and the function returns null.
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
