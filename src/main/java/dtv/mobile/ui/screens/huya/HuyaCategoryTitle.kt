/*
 * Shows a fixed category heading in a lazy list item, styled with the theme's medium title
 * typography.
 */
package dtv.mobile.ui.screens.huya

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable internal fun LazyItemScope.HuyaCategoryTitle() {
    // Adds 10dp of space below the heading.
    Text("选择分类", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 10.dp))
}
