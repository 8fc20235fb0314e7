/*
 * Wraps a per-item key function so that it can be looked up by list index.
 */
package dtv.mobile.ui.screens.douyin

private class ItemKeyFor(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
