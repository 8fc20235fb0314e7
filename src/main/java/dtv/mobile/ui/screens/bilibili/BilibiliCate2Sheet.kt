/*
 * Lists the sub-categories of the currently chosen top-level category inside a bottom sheet, under
 * a title row. Each row is a text button whose label is tinted with the primary colour when it
 * matches the current sub-category selection. Tapping a row stores it in selectedCate2 and sets
 * showCate2Sheet to false, so the caller closes the sheet by watching that flag.
 */
package dtv.mobile.ui.screens.bilibili

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dtv.mobile.repo.BilibiliCate1
import dtv.mobile.repo.BilibiliCate2

@Composable
internal fun ColumnScope.BilibiliCate2Sheet(
    selectedCate1: MutableState<BilibiliCate1?>,
    selectedCate2: MutableState<BilibiliCate2?>,
    showCate2Sheet: MutableState<Boolean>
) {
    // When no top-level category is chosen, the list is empty and only the title row is shown.
    val cate2List = selectedCate1.value?.cate2List.orEmpty()
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        contentPadding = PaddingValues(bottom = 24.dp)
    ) {
        item {
            Text(
                "子分区",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(8.dp)
            )
        }
        // Each key joins parentAreaId and areaId, e.g. "9:371". LazyColumn needs distinct keys, so
        // each pair must occur at most once in the list.
        items(
            count = cate2List.size,
            key = { i ->
                cate2List[i].let { "${it.parentAreaId}:${it.areaId}" }
            }
        ) { i ->
            val cate2 = cate2List[i]
            // Selection is matched on both ids rather than object equality, so a stored selection
            // from another list instance still highlights. A null selection highlights nothing.
            val selected = selectedCate2.value?.let {
                cate2.parentAreaId == it.parentAreaId && cate2.areaId == it.areaId
            } ?: false
            // The selection is written before the sheet flag is cleared, so the caller sees the
            // new sub-category when the sheet closes.
            TextButton(
                onClick = {
                    selectedCate2.value = cate2
                    showCate2Sheet.value = false
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    cate2.name,
                    color = if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    }
                )
            }
        }
    }
}
