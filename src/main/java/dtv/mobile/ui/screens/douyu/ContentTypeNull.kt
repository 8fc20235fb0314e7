package dtv.mobile.ui.screens.douyu

/**
 * 列表项的 contentType 始终为 null
 */
private object ContentTypeNull : (Any?) -> Any? {
    /**
     * A null type puts every item in the same default group, so any item may reuse another's
     * layout.
     */
    override fun invoke(item: Any?): Any? = null
}
