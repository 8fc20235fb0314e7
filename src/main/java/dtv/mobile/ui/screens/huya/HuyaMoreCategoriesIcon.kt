/*
 * Shows the Material horizontal-dots icon with a fixed content description for accessibility
 * services.
 */
package dtv.mobile.ui.screens.huya

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable internal fun HuyaMoreCategoriesIcon() {
    Icon(Icons.Default.MoreHoriz, "更多分类")
}
