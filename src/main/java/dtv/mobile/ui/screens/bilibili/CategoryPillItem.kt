/*
 * Renders one top-level category pill in a lazy list, writing two shared selection states so that
 * picking a category also resets its sub-category.
 */
package dtv.mobile.ui.screens.bilibili

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dtv.mobile.repo.BilibiliCate1
import dtv.mobile.repo.BilibiliCate2
import dtv.mobile.ui.components.CategoryPill

/**
 * Pill for one top-level category; selecting it also selects its first
 * sub-category.
 */
internal class CategoryPillItem(
	private val items: List<BilibiliCate1>,
	private val selectedCate1: MutableState<BilibiliCate1?>,
	private val selectedCate2: MutableState<BilibiliCate2?>,
) {
	@Composable
	fun LazyItemScope.Item(index: Int) {
		// The index must lie within items, or this throws.
		val cate = items[index]
		// Selection is matched by parentAreaId, not by instance. A category with an empty
		// cate2List sets selectedCate2 to null.
		CategoryPill(
			label = cate.name,
			selected = selectedCate1.value?.parentAreaId == cate.parentAreaId,
			onClick = {
				selectedCate1.value = cate
				selectedCate2.value = cate.cate2List.firstOrNull()
			},
		)
	}
}
