/*
 * Draws the grid footer as a small fixed spacer followed by one of three things. It shows a
 * loading message while loadingMore is true, a dimmed hint to keep scrolling while hasMore is
 * true, and otherwise a taller blank spacer.
 */
package dtv.mobile.ui.screens.huya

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
internal fun LazyGridItemScope.HuyaLoadMoreFooter(
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
) {
    Spacer(Modifier.height(4.dp))
    // The loading check comes first, so when both flags are true only the loading message shows.
    when {
        loadingMore.value ->
            Text("加载更多…", style = MaterialTheme.typography.bodyMedium)
        // The 0.65 alpha on onSurface makes this hint fainter than the loading message.
        hasMore.value ->
            Text(
                "继续滑动加载更多",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            )
        else -> Spacer(Modifier.height(12.dp))
    }
}
