/*
 * Shows the grid footer's load-more status from two shared flags, with loadingMore taking priority
 * over hasMore.
 */
package dtv.mobile.ui.screens.douyu

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 加载更多提示
 */
internal class LoadMoreFooter(
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Spacer(Modifier.height(4.dp))
        // This is checked first, so the loading text appears while a page loads even when hasMore
        // is true.
        if (loadingMore.value) {
            Text("加载更多…", style = MaterialTheme.typography.bodyMedium)
        } else if (hasMore.value) {
            // This dimmed hint appears when nothing is loading and more pages remain.
            Text(
                "继续滑动加载更多",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
            )
        } else {
            // With no more pages, no text appears and only extra blank space ends the grid.
            Spacer(Modifier.height(12.dp))
        }
    }
}
