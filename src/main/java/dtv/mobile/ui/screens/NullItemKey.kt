/*
 * Key function that ignores its item and always returns null.
 */
package dtv.mobile.ui.screens

object NullItemKey : Function1<Any?, Any?> {

    override fun invoke(item: Any?): Any? = null
}
