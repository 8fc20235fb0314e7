/*
 * Draws the day/night toggle icon: the light-mode icon while dark, the dark-mode icon otherwise.
 */
package dtv.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun HubTopBarDarkModeIcon(isDark: Boolean) {
    Icon(
        imageVector = if (isDark) Icons.Default.LightMode else Icons.Default.DarkMode,
        contentDescription = "日夜模式",
        tint = if (isDark) {
            MaterialTheme.colorScheme.primary
        } else {
            // In light mode the icon is a muted onSurface at 65% alpha, while dark mode tints it
            // with the primary colour.
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
        },
    )
}
