package dtv.mobile.ui.screens

object NullItemKey : Function1<Any?, Any?> {

    /**
     * Ignores its argument and returns null for every item, including null.
     */
    override fun invoke(item: Any?): Any? = null
}
