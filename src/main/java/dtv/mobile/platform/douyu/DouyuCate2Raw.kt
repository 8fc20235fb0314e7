/*
 * Serializable category entry; missing shortName or icon decode to empty string or null.
 */
package dtv.mobile.platform.douyu

import kotlinx.serialization.Serializable

@Serializable
data class DouyuCate2Raw(
    val cate1Id: Int,
    val cate2Id: Int,
    val cate2Name: String,
    val shortName: String = "",
    val icon: String? = null
)
