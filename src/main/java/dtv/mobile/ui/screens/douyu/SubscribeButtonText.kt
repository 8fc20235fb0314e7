package dtv.mobile.ui.screens.douyu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 订阅按钮文字
 */
internal class SubscribeButtonText(
    private val subscribed: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The flag is fixed per instance, so the label changes only when a new instance is built.
        Text(if (subscribed) "已订阅" else "订阅")
    }
}
