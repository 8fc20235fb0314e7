/*
 * Draws the login button icon, a logout icon when logged in to Bilibili and an account icon
 * otherwise. The same label string serves as the accessibility description.
 */
package dtv.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun HubTopBarLoginIcon(bilibiliLoggedIn: Boolean) {
    val loginLabel = if (bilibiliLoggedIn) "退出登录" else "登录"
    Icon(
        imageVector = if (bilibiliLoggedIn) Icons.AutoMirrored.Filled.Logout else Icons.Default.AccountCircle,
        contentDescription = loginLabel,
        tint = if (bilibiliLoggedIn) {
            // Logged in uses a muted onSurface at 65% alpha, matching the light-mode tint of the
            // day/night icon.
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
        } else {
            MaterialTheme.colorScheme.primary
        },
    )
}
