/*
 * Draws one third-level category chip from a lazy list index, marked selected when its id equals
 * the given selected id.
 */
package dtv.mobile.ui.screens.douyu

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dtv.mobile.repo.DouyuCate3
import dtv.mobile.ui.components.CategoryPill

/**
 * One Cate3 chip; clicking it always selects its category.
 */
internal class Cate3ChipsItem(
    private val items: List<DouyuCate3>,
    private val selectedId: String?,
    private val onSelect: Function1<DouyuCate3?, Unit>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        CategoryPill(
            item.name,
            item.id == selectedId,
            remember(onSelect, item) {
                {
                    // Passes the item even when it is already selected, so a click never clears
                    // the selection; clearing happens only through the all chip.
                    onSelect.invoke(item)
                }
            }
        )
    }
}
