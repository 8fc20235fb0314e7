/*
 * Lists the sub-categories of the currently selected top-level category inside a bottom sheet.
 * Tapping one writes it to selectedCate2 and closes the sheet by setting showCate2Sheet to false.
 * The highlight is derived by comparing gid values, not object identity.
 */
package dtv.mobile.ui.screens.huya

import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dtv.mobile.repo.HuyaCate1
import dtv.mobile.repo.HuyaCate2

// Bottom sheet content listing the sub-categories of the selected top-level category.
@Composable
internal fun ColumnScope.HuyaHomeSheetContent(
    selectedCate1: MutableState<HuyaCate1?>,
    selectedCate2: MutableState<HuyaCate2?>,
    showCate2Sheet: MutableState<Boolean>,
) {
    // With no top-level category selected, the list is empty and only the spacer item is shown.
    val cate2List = selectedCate1.value?.cate2List.orEmpty()
    LazyColumn(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Empty full-width box whose only effect is 8 dp of bottom padding above the entries.
        item {
            Box(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                contentAlignment = Alignment.Center,
            ) {}
        }
        // Keys by gid so item state follows the category when the list changes; duplicate gid
        // values in one list make LazyColumn throw.
        items(
            count = cate2List.size,
            key = { cate2List[it].gid },
        ) { index ->
            val cate2 = cate2List[index]
            // Because this compares by gid, a HuyaCate2 with the same gid from another list
            // instance still counts as selected.
            val isSelected = cate2.gid == selectedCate2.value?.gid
            TextButton(
                onClick = {
                    selectedCate2.value = cate2
                    showCate2Sheet.value = false
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = cate2.name,
                    color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}
