/*
 * Holds three composable lambdas in a singleton object so the same instances are reused: a sheet
 * header, an overflow icon and a loading placeholder cell.
 */
package dtv.mobile.ui.screens.douyin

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
 * This file contains singleton implementations for Compose lambdas in the [DouyinHomeScreen].
 */
internal object DouyinHomeScreenParts {

    /**
     * Typed with a LazyItemScope receiver so it can be passed as lazy list item content; the 10 dp
     * bottom padding separates the header from what follows.
     */
    internal val cate2SheetTitle: @Composable LazyItemScope.() -> Unit =
        @Composable { -> Text(text = "选择分类", modifier = Modifier.padding(bottom = 10.dp), style = MaterialTheme.typography.titleMedium) }

    /**
     * Takes no parameters; the content description gives accessibility services a label for the
     * icon.
     */
    internal val moreCategoriesIcon: @Composable () -> Unit =
        @Composable { -> Icon(imageVector = Icons.Default.MoreHoriz, contentDescription = "更多分类") }

    /**
     * Fits a lazy grid's indexed item content; the Int index is discarded, so each cell shows the
     * same skeleton card.
     */
    internal val skeletonItem: @Composable LazyGridItemScope.(Int) -> Unit =
        @Composable { _ -> StreamerCardSkeleton() }
}
