package dtv.mobile.ui.screens.bilibili

/**
 * Item lambda that yields null for every item.
 */
private object DefaultItemKey : (Any?) -> Any? {
	/**
	 * A null key leaves the lazy list to key items by position.
	 */
	override fun invoke(item: Any?): Any? = null
}
