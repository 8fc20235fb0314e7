package dtv.mobile.ui.screens.douyu

import dtv.mobile.repo.DouyuCate2

/**
 * Maps an index of the Cate2 list to the key of the item at that index.
 */
private class Cate2ItemsKey(
    private val key: Function1<DouyuCate2, Any>,
    private val items: List<DouyuCate2>
) : Function1<Int, Any?> {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
