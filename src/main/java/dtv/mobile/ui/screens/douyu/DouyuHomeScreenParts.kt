/*
 * Holds composable lambdas as top-level values: a category sheet title for lazy lists, a
 * more-categories icon, and a skeleton grid cell.
 */
package dtv.mobile.ui.screens.douyu

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dtv.mobile.ui.components.StreamerCardSkeleton

/**
 * The LazyItemScope receiver means it can only run as a lazy list item body; it adds 10dp below
 * the title.
 */
internal val cate2SheetTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "选择分类",
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(bottom = 10.dp),
    )
}

internal val moreCategoriesIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.MoreHoriz, contentDescription = "更多分类")
}

/**
 * The Int argument is ignored, so every placeholder cell renders the same skeleton.
 */
internal val skeletonItem: @Composable LazyGridItemScope.(Int) -> Unit = { StreamerCardSkeleton() }
