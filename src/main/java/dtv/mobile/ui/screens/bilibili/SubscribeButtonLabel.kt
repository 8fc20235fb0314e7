package dtv.mobile.ui.screens.bilibili

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the subscribe button: tells whether the current partition is
 * already subscribed.
 */
internal class SubscribeButtonLabel(private val subscribed: Boolean) {
	@Composable
	fun RowScope.Content() {
		// The flag is fixed at construction, so a changed subscription needs a new instance.
		Text(if (subscribed) "已订阅" else "订阅")
	}
}
