/*
 * Click handler for a top-level category: selects it and resets the sub-category to its first
 * entry, or null when it has none.
 */
package dtv.mobile.ui.screens.huya

import androidx.compose.runtime.MutableState
import dtv.mobile.repo.HuyaCate1
import dtv.mobile.repo.HuyaCate2

internal class HuyaCate1ClickAction(
    private val cate: HuyaCate1,
    private val selectedCate1: MutableState<HuyaCate1?>,
    private val selectedCate2: MutableState<HuyaCate2?>,
) : () -> Unit {
    override fun invoke() {
        selectedCate1.value = cate
        selectedCate2.value = cate.cate2List.firstOrNull()
    }
}
