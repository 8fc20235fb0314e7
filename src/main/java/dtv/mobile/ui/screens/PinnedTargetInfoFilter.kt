package dtv.mobile.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import dtv.mobile.model.Streamer

/**
 * Filters grid items to only those that are valid drop targets.
 */
private class PinnedTargetInfoFilter(private val gridItems: List<Streamer>) : (LazyGridItemInfo) -> Boolean {
    override fun invoke(info: LazyGridItemInfo): Boolean {
        // With 3 grid items, indices 1 to 3 pass. Index 0 never passes, and nothing passes when
        // the list is empty.
        val maxIndex = gridItems.lastIndex + 1
        return info.index in 1..maxIndex
    }
}
