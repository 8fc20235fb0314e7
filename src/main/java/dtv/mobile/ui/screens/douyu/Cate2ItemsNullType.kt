package dtv.mobile.ui.screens.douyu

/**
 * Default content type of the Cate2 list: no item has one.
 */
private class Cate2ItemsNullType() : Function1<Any?, Void?> {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override operator fun invoke(item: Any?): Void? = null
}
