/*
 * Draws one first-level category pill in a lazy list; tapping it updates both category selections.
 */
package dtv.mobile.ui.screens.douyin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dtv.mobile.repo.DouyinCate1
import dtv.mobile.repo.DouyinCate2
import dtv.mobile.ui.components.CategoryPill

@Composable
internal fun LazyItemScope.CategoryItem(
    index: Int,
    items: List<DouyinCate1>,
    selectedCate1: MutableState<DouyinCate1?>,
    selectedCate2: MutableState<DouyinCate2?>,
) {
    val cate = items[index]
    val name = cate.name
    // The pill counts as selected when its name matches the selected category's name, not when it
    // is the same object.
    val selected = name == readSelectedCate1(selectedCate1)?.name
    // A tap selects this category and resets the second-level choice to its first child, or to
    // null when it has none.
    CategoryPill(
        label = name,
        selected = selected,
        onClick = {
            setSelectedCate1(selectedCate1, cate)
            setSelectedCate2(selectedCate2, cate.cate2List.firstOrNull())
        },
    )
}
