/*
 * Acts as a click action that selects a first-level category and resets the second-level selection
 * to that category's first entry.
 */
package dtv.mobile.ui.screens.douyu

import androidx.compose.runtime.MutableState
import dtv.mobile.repo.DouyuCate1
import dtv.mobile.repo.DouyuCate2

/**
 * 选择一级分类时同时选中第一个二级分类
 */
internal class SelectCate1Action(
    private val cate1: DouyuCate1,
    private val selectedCate1: MutableState<DouyuCate1?>,
    private val selectedCate2: MutableState<DouyuCate2?>
) : () -> Unit {
    override fun invoke() {
        selectedCate1.value = cate1
        // An empty cate2List leaves this null, so no choice from the previous category survives.
        selectedCate2.value = cate1.cate2List.firstOrNull()
    }
}
