package dtv.mobile.ui.screens.douyu

/**
 * Default content type of the Cate3 chips list: no item has one.
 */
private class Cate3ChipsNullType() : Function1<Any?, Void?> {
    /**
     * Returns null for every item, so all chips share one content type.
     */
    override operator fun invoke(item: Any?): Void? = null
}
