/*
 * Serializable entry where key, platform and cate2Name are required and the other fields default
 * to null when absent.
 */
package dtv.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class DesktopCustomCategoryEntry(
    val key: String,
    val platform: String,
    val cate2Name: String,
    val cate1Name: String? = null,
    val cate1Href: String? = null,
    val cate2Href: String? = null,
    val douyuId: String? = null,
)
