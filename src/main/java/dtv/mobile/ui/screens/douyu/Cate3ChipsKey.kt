package dtv.mobile.ui.screens.douyu

import dtv.mobile.repo.DouyuCate3

/**
 * Maps an index of the Cate3 chips list to the key of the item at that index.
 */
private class Cate3ChipsKey(
    private val key: Function1<DouyuCate3, Any>,
    private val items: List<DouyuCate3>
) : Function1<Int, Any?> {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
