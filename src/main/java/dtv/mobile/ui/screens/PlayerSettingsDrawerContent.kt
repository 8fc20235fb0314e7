/*
 * Wraps a composable lambda so callers can invoke the drawer content directly as a composable.
 */
package dtv.mobile.ui.screens

import androidx.compose.runtime.Composable

internal class PlayerSettingsDrawerContent(
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        content()
    }
}
