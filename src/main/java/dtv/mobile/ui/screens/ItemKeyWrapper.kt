package dtv.mobile.ui.screens

/**
 * Captures a key function and the items list; maps an index to the key of the item at that position.
 */
class ItemKeyWrapper(
    val key: Function1<Any?, Any?>,
    val items: List<*>,
) : Function1<Int, Any?> {

    /**
     * Throws IndexOutOfBoundsException for an index outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
