/*
 * Renders the sheet body that lists the sub-categories of the selected top-level category, below a
 * header row. Tapping an entry stores it in selectedCate2 and sets showCate2Sheet to false. The
 * entry that matches the current selection is drawn in the primary color.
 */
package dtv.mobile.ui.screens.douyin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dtv.mobile.repo.DouyinCate1
import dtv.mobile.repo.DouyinCate2

class DouyinHomeSheetContent(
    private val selectedCate1: MutableState<DouyinCate1?>,
    private val selectedCate2: MutableState<DouyinCate2?>,
    private val showCate2Sheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // If no top-level category is selected, the list is empty and only the header is shown.
        val cate2List: List<DouyinCate2> = selectedCate1.value?.cate2List ?: emptyList()
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item {
                Cate2SheetHeader()
            }
            // The key joins type and partition, so partitionType 1 with partition 5 gives "1:5".
            // Two entries with the same pair would give a duplicate key, which LazyColumn rejects
            // at runtime.
            items(cate2List, key = { "${it.partitionType}:${it.partition}" }) { c2 ->
                // A sub-category is selected when both partition and partition type match.
                val selected = c2.partition == selectedCate2.value?.partition &&
                    c2.partitionType == selectedCate2.value?.partitionType
                // The click first writes the new selection and then clears the sheet flag, and
                // both changes happen in the same handler.
                TextButton(
                    onClick = {
                        selectedCate2.value = c2
                        showCate2Sheet.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        c2.name,
                        color = if (selected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                    )
                }
            }
        }
    }
}
