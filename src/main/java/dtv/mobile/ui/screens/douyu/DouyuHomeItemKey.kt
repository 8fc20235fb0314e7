package dtv.mobile.ui.screens.douyu

import dtv.mobile.repo.DouyuCate1

/** Maps a list index to the item key of the category at that position. */
class DouyuHomeItemKey(
    private val key: (DouyuCate1) -> Any,
    private val items: List<DouyuCate1>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
