/*
 * Forwards to AndroidX BackHandler, which catches system back presses only while enabled.
 */
package dtv.mobile.ui.system

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
actual fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}
