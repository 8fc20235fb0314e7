/*
 * Renders the body of a bottom sheet that lists the second-level categories of the currently
 * selected first-level category. A title item comes first, followed by one row per category. The
 * rows share the selection and sheet-visibility states through Cate2Item.
 */
package dtv.mobile.ui.screens.douyu

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dtv.mobile.repo.DouyuCate1
import dtv.mobile.repo.DouyuCate2

/**
 * 二级分类选择 Bottom Sheet 内容
 */
internal class Cate2SheetContent(
    private val selectedCate1: MutableState<DouyuCate1?>,
    private val selectedCate2: MutableState<DouyuCate2?>,
    private val showCate2Sheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // If no first-level category is selected, the list is empty, so the sheet shows only its
        // title.
        val cate2List = selectedCate1.value?.cate2List ?: emptyList()
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            item(content = cate2SheetTitle)
            // One Cate2Item is built each time the list content runs, and all rows share it; each
            // row picks its entry by index.
            val cate2Item = Cate2Item(cate2List, selectedCate2, showCate2Sheet)
            // Keys are category ids, so ids must be unique within the list, because duplicate keys
            // make LazyColumn throw.
            items(cate2List.size, key = { cate2List[it].id }) { index -> cate2Item(this, index) }
        }
    }
}
