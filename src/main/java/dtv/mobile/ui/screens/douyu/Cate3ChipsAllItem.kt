package dtv.mobile.ui.screens.douyu

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dtv.mobile.repo.DouyuCate3
import dtv.mobile.ui.components.CategoryPill

/**
 * Leading "全部" chip of the Cate3 row: selected while no Cate3 is chosen,
 * clicking it clears the selection.
 */
internal class Cate3ChipsAllItem(
    private val selectedId: String?,
    private val onSelect: (DouyuCate3?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null selectedId means no Cate3 is chosen. The click lambda is remembered per onSelect,
        // so it is rebuilt only when onSelect changes.
        CategoryPill("全部", selectedId == null, remember(onSelect) { { onSelect(null) } })
    }
}
