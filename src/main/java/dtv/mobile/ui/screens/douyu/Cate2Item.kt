/*
 * Draws one second-level category row of a lazy list as a full-width text button, using the list
 * and two shared states held by the instance. Invoking it with an index colours the name primary
 * when its id matches the stored selection, and a click stores the item and sets the sheet flag to
 * false.
 */
package dtv.mobile.ui.screens.douyu

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import dtv.mobile.repo.DouyuCate2

/**
 * One row of the Cate2 sheet: selecting it stores the category and closes the sheet.
 */
internal class Cate2Item(
    private val items: List<DouyuCate2>,
    private val selectedCate2: MutableState<DouyuCate2?>,
    private val showCate2Sheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Matching is by id, so while the selection is null no row is highlighted.
        val selected = item.id == selectedCate2.value?.id
        TextButton(
            onClick = remember(item) {
                {
                    selectedCate2.value = item
                    showCate2Sheet.value = false
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                item.name,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
            )
        }
    }
}
