package dtv.mobile.repo

/**
 * Entry of DouyuCate1.cate2List; its third-level categories are fetched on their own.
 */
data class DouyuCate2(
    val id: String,
    val name: String,
)
