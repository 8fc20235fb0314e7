/*
 * Picks the subscribe button's label text: one text when subscribed and another when not.
 */
package dtv.mobile.ui.screens.huya

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.HuyaSubscribeLabel(subscribed: Boolean) {
    Text(if (subscribed) "已订阅" else "订阅")
}
