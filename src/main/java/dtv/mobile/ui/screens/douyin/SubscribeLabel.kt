/*
 * Shows one of two button labels, depending on whether the partition is already subscribed.
 */
package dtv.mobile.ui.screens.douyin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SubscribeLabel(subscribed: Boolean) {
    Text(if (subscribed) "已订阅" else "订阅")
}
