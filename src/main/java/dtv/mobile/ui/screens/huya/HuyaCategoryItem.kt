/*
 * Shows one first-level category from the list as a pill and marks it selected when its name
 * matches the current first-level selection. Clicking hands the category and both selection states
 * to HuyaCate1ClickAction.
 */
package dtv.mobile.ui.screens.huya

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dtv.mobile.repo.HuyaCate1
import dtv.mobile.repo.HuyaCate2
import dtv.mobile.ui.components.CategoryPill

@Composable
internal fun LazyItemScope.HuyaCategoryItem(
    items: List<HuyaCate1>,
    index: Int,
    selectedCate1: MutableState<HuyaCate1?>,
    selectedCate2: MutableState<HuyaCate2?>,
) {
    val cate = items[index]
    CategoryPill(
        label = cate.name,
        selected = cate.name == selectedCate1.value?.name,
        // Click handler is kept across recompositions until the category changes
        onClick = remember(cate) { HuyaCate1ClickAction(cate, selectedCate1, selectedCate2) },
    )
}
