/*
 * Wraps a per-item content-type function so a lazy list can look it up by index.
 */
package dtv.mobile.ui.screens.huya

internal class HuyaContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
