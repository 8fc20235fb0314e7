/*
 * Fills one lazy grid cell with a streamer card skeleton placeholder.
 */
package dtv.mobile.ui.screens.huya

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import dtv.mobile.ui.components.StreamerCardSkeleton

@Composable internal fun LazyGridItemScope.HuyaStreamerSkeletonItem() {
    StreamerCardSkeleton()
}
