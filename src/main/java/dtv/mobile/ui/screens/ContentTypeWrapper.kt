package dtv.mobile.ui.screens

/**
 * Captures a content type function and the items list; maps an index to the content type of the item at that position.
 */
class ContentTypeWrapper(
    val contentType: Function1<Any?, Any?>,
    val items: List<*>,
) : Function1<Int, Any?> {

    /**
     * Throws IndexOutOfBoundsException for an index outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
