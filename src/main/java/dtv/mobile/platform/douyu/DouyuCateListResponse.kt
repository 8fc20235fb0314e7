/*
 * Envelope around DouyuCateListData; absent fields deserialize to code -1, null msg and null data.
 */
package dtv.mobile.platform.douyu

import kotlinx.serialization.Serializable

@Serializable
data class DouyuCateListResponse(
    val code: Int = -1,
    val msg: String? = null,
    val data: DouyuCateListData? = null
)
