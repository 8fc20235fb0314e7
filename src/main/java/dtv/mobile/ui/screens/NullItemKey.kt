package dtv.mobile.ui.screens

/**
 * Returns null for every item, so the lazy grid falls back to position-based keys.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
