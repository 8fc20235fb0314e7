package dtv.mobile.ui.screens.bilibili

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
 * Footer of the room grid: shows the loading state of the next page, a
 * hint that more rooms can be loaded, or just some space at the end.
 */
internal class LoadMoreFooter(
	private val loadingMore: MutableState<Boolean>,
	private val hasMore: MutableState<Boolean>,
) {
	@Composable
	fun LazyGridItemScope.Footer() {
		Spacer(Modifier.height(4.dp))
		// Loading takes precedence over hasMore, so the hint stays hidden while a page is being
		// fetched.
		if (loadingMore.value) {
			Text("加载更多…", style = MaterialTheme.typography.bodyMedium)
		} else if (hasMore.value) {
			Text(
				"继续滑动加载更多",
				color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
				style = MaterialTheme.typography.bodyMedium,
			)
		} else {
			// With nothing more to load, only extra space is left below the last row.
			Spacer(Modifier.height(12.dp))
		}
	}
}
