/*
 * Maps a lazy-list index to the key computed for items at that index.
 */
package dtv.mobile.ui.screens

private class ItemKeyAccessor(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
