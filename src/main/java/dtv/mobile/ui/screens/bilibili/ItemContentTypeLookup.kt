package dtv.mobile.ui.screens.bilibili

/**
 * Maps an index to the content type of the item at that index.
 */
private class ItemContentTypeLookup(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	/**
	 * Reads items on each call; an index past the end throws.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
