package dtv.mobile.ui.screens.bilibili

/**
 * Maps an index to the key of the item at that index.
 */
private class ItemKeyLookup(
	private val key: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	/**
	 * Reads items on each call, so the index must be within its bounds.
	 */
	override fun invoke(index: Int): Any? = key(items[index])
}
