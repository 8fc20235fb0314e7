/*
 * Wraps a content-type function for items so that it can be looked up by list index.
 */
package dtv.mobile.ui.screens.douyin

private class ItemContentTypeFor(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
