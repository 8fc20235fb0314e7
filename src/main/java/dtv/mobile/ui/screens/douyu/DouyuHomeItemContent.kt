/*
 * Draws the top-level category pill for one list index, marked selected when its id equals the id
 * held in selectedCate1; clicking it runs SelectCate1Action with both selection states.
 */
package dtv.mobile.ui.screens.douyu

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dtv.mobile.repo.DouyuCate1
import dtv.mobile.repo.DouyuCate2
import dtv.mobile.ui.components.CategoryPill

/** Renders one top-level category pill, highlighted when it is the selected one. */
class DouyuHomeItemContent(
    private val items: List<DouyuCate1>,
    private val selectedCate1: MutableState<DouyuCate1?>,
    private val selectedCate2: MutableState<DouyuCate2?>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) = with(itemScope) {
        // An index outside items throws, so callers must pass only indices below its size.
        val cate = items[index]
        CategoryPill(
            cate.name,
            cate.id == selectedCate1.value?.id,
            onClick = remember(cate) { SelectCate1Action(cate, selectedCate1, selectedCate2) },
        )
    }
}
