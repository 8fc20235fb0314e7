/*
 * Renders the streamer grid's footer cell from two flags: a loading line, a dimmed scroll hint, or
 * only extra blank space once nothing more remains.
 */
package dtv.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyGridItemScope.loadMoreFooter(
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
) {
    Spacer(modifier = Modifier.height(4.dp))
    // loadingMore is checked first, so the hint stays hidden while a load runs even if hasMore is
    // true.
    if (loadingMore.value) {
        Text("加载更多…", style = MaterialTheme.typography.bodyMedium)
    } else if (hasMore.value) {
        Text(
            "继续滑动加载更多",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
        )
    } else Spacer(modifier = Modifier.height(12.dp))
}
