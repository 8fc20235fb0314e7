/*
 * Maps a lazy-list index to the content type computed for items at that index.
 */
package dtv.mobile.ui.screens

private class ItemContentTypeAccessor(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
