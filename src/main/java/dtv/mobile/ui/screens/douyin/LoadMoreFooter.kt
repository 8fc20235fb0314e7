/*
 * Draws the footer below the grid items. It shows a loading message, a hint to keep scrolling, or
 * blank space, chosen from the loadingMore and hasMore states.
 */
package dtv.mobile.ui.screens.douyin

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
private fun LazyGridItemScope.LoadMoreFooter(
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
) {
    Spacer(Modifier.height(4.dp))
    // loadingMore is checked first, so the loading text appears even while hasMore is true. When
    // both are false, only a taller spacer is drawn.
    when {
        readLoadingMore(loadingMore) -> Text(
            "加载更多…",
            style = MaterialTheme.typography.bodyMedium,
        )
        readHasMore(hasMore) -> Text(
            "继续滑动加载更多",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            style = MaterialTheme.typography.bodyMedium,
        )
        else -> Spacer(Modifier.height(12.dp))
    }
}
