/*
 * A key function that ignores its argument and always returns null.
 */
package dtv.mobile.ui.screens.douyin

private val DefaultItemKey: (Any?) -> Any? = { null }
