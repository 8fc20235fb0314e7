/*
 * A key function that ignores its item and always returns null.
 */
package dtv.mobile.ui.screens.huya

internal fun HuyaDefaultKey(item: Any?): Nothing? = null
