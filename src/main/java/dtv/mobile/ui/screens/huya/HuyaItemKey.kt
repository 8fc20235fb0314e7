/*
 * Wraps a per-item key function so a lazy list can look it up by index.
 */
package dtv.mobile.ui.screens.huya

internal class HuyaItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
