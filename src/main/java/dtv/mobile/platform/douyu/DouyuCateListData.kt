/*
 * Holds the two category lists from a response payload; either list missing from the input
 * deserializes as empty.
 */
package dtv.mobile.platform.douyu

import kotlinx.serialization.Serializable

@Serializable
data class DouyuCateListData(
    val cate1Info: List<DouyuCate1Raw> = emptyList(),
    val cate2Info: List<DouyuCate2Raw> = emptyList()
)
