package dtv.mobile.platform.douyu

import kotlinx.serialization.Serializable

/**
 * Entry of DouyuCateListData.cate1Info; a missing shortName decodes to its default.
 */
@Serializable
data class DouyuCate1Raw(
    val cate1Id: Int,
    val cate1Name: String,
    val shortName: String = "",
)
